package de.evbenia.admin.history.process;

import de.evbenia.admin.access.entities.AccessRule;

/**
 * The kinds of administration history records. The ordinals are written into saved records, so
 * the constants keep the order of {@link AdminDataRecord}'s old key numbers.
 */
public enum AdminDataRecordKey {
	roleSequence, roleNew, roleNameChange, roleRemoved,
	userSequence, userNew, userDataChange, userDataChangeWpers, userRemoved,
	groupSequence, groupNew, groupNameChange, groupRemoved,
	ruleNew, rulePrivilegeSet, ruleRemoved,
	assignedUserRole, removedUserRole, assignedGroupRole, removedGroupRole;

	public AdminDataRecord createRecord() {
		return new AdminDataRecord(this, (String) null);
	}

	public AdminDataRecord createRecord(String param) {
		return new AdminDataRecord(this, param);
	}

	public AdminDataRecord createRecord(String param0, String param1) {
		return new AdminDataRecord(this, param0, param1);
	}

	public AdminDataRecord createRecord(String param, boolean bool) {
		return new AdminDataRecord(this, bool, param);
	}

	public AdminDataRecord createRecord(AccessRule rule, String param) {
		return new AdminDataRecord(this, rule, param);
	}
}
