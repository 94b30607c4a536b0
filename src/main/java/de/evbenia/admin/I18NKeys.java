/*
 * Enumerates the message keys that the admin code passes to the localisation layer. Each constant
 * carries a resource key string, and getKey returns it so that the constant can be used wherever
 * an II18nMsg is expected.
 */
package de.evbenia.admin;

import de.evbenia.core.logging.II18nMsg;

public enum I18NKeys implements II18nMsg {
    adminRole("AccessControlManager.adminRole.Text"), 
    importRole("AccessControlManager.importRole.Text"), 
    protectedGroup("AccessControlManager.protectedGroup.Text"),
    badLockString("SessionManager.badLockString.Text"),
    lockString("SessionManager.lockString.Text"),
    doubleLoginDecision("SessionManager.doubleLoginDecision.Task"),
    isLocked("SessionManager.isLocked.Msg"),
    problemMaintenanceLock("SessionManager.problemMaintenanceLock.Msg"),
    expired("SessionManager.sessionExpired.Msg"),
    errorReadingSessions("SessionManager.errorReadingSessions.Msg"),
    inUse("SessionManager.inUse.Msg"),
    otherUserNotAllowed("CurrentUserManager.otherUserNotAllowed.Msg"),
    userNotFound("CurrentUserManager.userNotFound.Msg"),
    passwordNotMatch("CurrentUserManager.passwordNotMatch.Msg"),
    ruleNoRead("AccessRule.noRead.Text"),
    ruleReadOnly("AccessRule.readOnly.Text"),
    ruleReadWrite("AccessRule.readWrite.Text"),
    ruleDelete("AccessRule.delete.Text"),
    loadTask("AccessControlLoader.loading.Task"),
    saveDesc("AccessControlSaver.desc.Tooltip"),
    histLoadTask("AdminHistoryLoader.loadTask.Task"),
    histInitTask("AdminHistoryLoader.initTask.Task");
    
    /**
     * Resource key supplied by each constant. It is public, so callers can read it directly as
     * well as through getKey.
     */
    public final String name;

    private I18NKeys(String name) {
        this.name = name;
    }

    @Override
    public String getKey() {
        return name;
    }
}
