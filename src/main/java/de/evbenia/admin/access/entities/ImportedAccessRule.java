/*
 * Name-based form of an access rule. It keeps type and privilege but replaces the numeric key with
 * the target's name.
 */
package de.evbenia.admin.access.entities;

import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.entities.TableDescription;

public class ImportedAccessRule {
    
    public String name = "";
    
    public int type;
    
    public int privilege;
    
    public ImportedAccessRule() {
    }
    
    public ImportedAccessRule(AccessRule rule) {
        type = rule.type;
        privilege = rule.privilege;
        // The unit must be of the class that matches the type, or the cast throws. An unknown type
        // leaves the name empty.
        switch (rule.type) {
            case AccessRule.TABLEDESC:
                name = ((TableDescription)rule.unit).name;
                break;
            case AccessRule.TYPE:
                name = ((TypeDefinition)rule.unit).getName();
                break;
            case AccessRule.PROPERTY:
                name = ((PropertyDefinition)rule.unit).getPropName();
                break;
        }
    }
    
}
