/*
 * Holds a role's name, groups and users in public lists, built either empty or from a Role;
 * rolesList can hold further ImportedRole objects.
 */
package de.evbenia.admin.access.entities;

import java.util.ArrayList;
import java.util.List;

public class ImportedRole {

    public List<ImportedRole> rolesList = new ArrayList<ImportedRole>();

    public String name = "";

    public List<AccessGroup> groups = new ArrayList<AccessGroup>();

    public List<User> users = new ArrayList<User>();

    public ImportedRole() {
    }

    public ImportedRole(Role role) {
        name = role.name;
        for (AccessGroup group : role.groups) {
            // Null entries in the role's lists are dropped; the remaining entries are the same
            // objects, not copies.
            if (group != null) groups.add(group);
        }
        for (User user : role.users) {
            if (user != null) users.add(user);
        }
    }

}
