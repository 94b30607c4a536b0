/*
 * Describes one access rule: a privilege from NO_READ to DELETE applied to a view description, a
 * type or a property. The target is identified by an integer key and, optionally, by the resolved
 * unit object. The matches methods test the key against a candidate of the rule's own kind, and
 * getKey prefers the unit's live ids. Equality compares privilege, kind and key, but not the unit.
 */
package de.evbenia.admin.access.entities;

import de.evbenia.admin.I18NKeys;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.entities.IViewDescription;

public class AccessRule {

    public static final int NO_READ = 1;
    public static final int READ_ONLY = 2;
    public static final int READ_WRITE = 3;
    public static final int DELETE = 4;
    
    public static final int TABLEDESC = 1;
    public static final int TYPE = 2;
    public static final int PROPERTY = 3;
    
    public int privilege = READ_ONLY;
    
    public int type;
    
    public int key;
    
    /**
     * Resolved target object, which getKey casts according to type. Being transient, it is skipped
     * by Java serialization.
     */
    public transient Object unit;
    
    
    public AccessRule() {
    }
    
    public AccessRule getCopy() {
        AccessRule newRule = new AccessRule();
        newRule.key = key ;
        newRule.type = type;
        newRule.privilege = privilege;
        newRule.unit = unit;
        return newRule;
    }
    
    public boolean matches(IViewDescription table) {
        if (type == TABLEDESC && table.getID() == key) {
            return true;
        } else return false;
    }
    
    public boolean matches(TypeDefinition td) {
        if (type == TYPE && td.id == key) {
            return true;
        } else return false;
    }

    public boolean matches(PropertyDefinition pd) {
        if (type != PROPERTY) return false;
        // property keys hold the owner type id above the low 8 bits and the property id in them
        int tKey = key >> 8;
        int pKey = key & 0xFF;
        if (pd.getOwner().id == tKey && pd.id == pKey) {
            return true;
        } else return false;
    }

    /**
     * Packs the owner type id and the property id, so 5 and 3 give 5*256+3 = 1283, which matches
     * decodes back to 5 and 3. The pair is recovered only while the property id stays within
     * 0..255.
     */
    public void setPropertyKey(int tKey, int pKey) {
        key = (tKey << 8) + pKey;
    }

    /**
     * Once a unit is set, the key is computed from it with the same packing as setPropertyKey, so
     * it follows the unit's current ids. Without a unit, or for an unknown type, the stored key is
     * returned.
     */
    public int getKey() {
        if (unit != null) {
            switch (type) {
                case TABLEDESC: 
                    return ((IViewDescription)unit).getID();
                case TYPE:
                    return ((TypeDefinition)unit).id;
                case PROPERTY:
                    PropertyDefinition pd = (PropertyDefinition)unit;
                    return (pd.getOwner().id << 8) + pd.id;
            }
        }
        return key;
    }
    
    /**
     * Matches by identity. A property definition also matches when the rule's unit is that
     * property's reverse.
     */
    public boolean matchUnit(Object obj) {
        if (unit == obj) return true;
        if (obj instanceof PropertyDefinition && unit == ((PropertyDefinition)obj).reverse) return true;
        else return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AccessRule)) return false;
        AccessRule o = (AccessRule)obj;
        return (privilege == o.privilege && type == o.type && key == o.key);
    }

    /**
     * Sum of the three fields that equals compares, so equal rules always hash alike.
     */
    @Override
    public int hashCode() {
        return privilege+type+key;
    }
    
    /**
     * Unknown privilege values get a wrapped plain text instead of a key.
     */
    public II18nMsg getPrivilegeMsg() {
        switch (privilege) {
            case NO_READ:
                return I18NKeys.ruleNoRead;
            case READ_ONLY:
                return I18NKeys.ruleReadOnly;
            case READ_WRITE:
                return I18NKeys.ruleReadWrite;
            case DELETE:
                return I18NKeys.ruleDelete;
            default:
                return new I18NWrapper("no valid privilege");
        }
    }

    @Override
    public String toString() {
        String ts = "no valid type";
        switch (type) {
            case TABLEDESC:
                ts = "View description";
                break;
            case TYPE:
                ts = "Type";
                break;
            case PROPERTY:
                ts = "Property";
                break;
        }
        String priv = I18NMessages.getMessage(getPrivilegeMsg());
        StringBuilder sb = new StringBuilder("Rule: ");
        sb.append(ts).append(" ").append(priv).append(" for ").append(key).append("(").append(unit != null ? unit : "NO UNIT").append(")");
        return sb.toString();
    }
    
}
