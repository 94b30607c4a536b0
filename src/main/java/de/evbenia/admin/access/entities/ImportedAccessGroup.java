/*
 * Name-based form of an access group for import and export. The constructor copies the name and
 * the non-null roles, and turns each rule that has a unit into an ImportedAccessRule; rules
 * without a unit are left out.
 */
package de.evbenia.admin.access.entities;

import java.util.ArrayList;
import java.util.List;

public class ImportedAccessGroup {
    
    public List<ImportedAccessGroup> groupList = new ArrayList<ImportedAccessGroup>();
    
    public String name = "";
    
    public List<Role> roles = new ArrayList<Role>();
    
    public List<ImportedAccessRule> rules = new ArrayList<ImportedAccessRule>(); 
    
    public ImportedAccessGroup() {
    }
    
    public ImportedAccessGroup(AccessGroup group) {
        name = group.name;
        for (Role role : group.roles) {
            if (role != null) roles.add(role);
        }
        for (AccessRule rule : group.rules) {
            if (rule != null && rule.unit != null) rules.add(new ImportedAccessRule(rule));
        }
    }
    
}
