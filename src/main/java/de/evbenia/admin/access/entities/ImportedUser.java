/*
 * Import and export form of a user. It has no numeric id and holds a nested list for carrying
 * several users.
 */
package de.evbenia.admin.access.entities;

import java.util.ArrayList;
import java.util.List;

public class ImportedUser {

    public List<ImportedUser> usersList = new ArrayList<ImportedUser>();
    
    public String netId = "";

    public String name = "";
    
    public String firstName = "";
    
    public String businessUnit = "";
   
    public String adminNotice = "";
    
    public boolean admin;
    
    public boolean sessionAdmin;
    
    public boolean imEnabled;
    
    public boolean noPersonal;
    
    public long lastLogin;
    
    public List<Role> roles = new ArrayList<Role>();
    
    public ImportedUser() {
    }
    
    /**
     * Copies the user's fields. roles refers to the user's own role list rather than a copy, and
     * the admin, sessionAdmin and imEnabled flags stay false.
     */
    public ImportedUser(User user) {
        netId = user.netId;
        name = user.name;
        firstName = user.firstName;
        businessUnit = user.businessUnit;
        adminNotice = user.adminNotice;
        noPersonal = user.noPersonal;
        lastLogin = user.lastLogin;
        roles = user.roles;
    }
    
}
