/*
 * Access group entity, a named holder of access rules linked to the roles that receive them.
 * Ordering is by name, while equality and hash code use only the id.
 */
package de.evbenia.admin.access.entities;

import de.evbenia.core.utils.ThreadsafeList;

public class AccessGroup implements Comparable<AccessGroup> {

    public int id = -1;
    
    public String name = "";
    
    public final ThreadsafeList<AccessRule> rules = new ThreadsafeList<AccessRule>() {};

    public final ThreadsafeList<Role> roles = new ThreadsafeList<Role>() {};

    public AccessGroup() {
    }

    @Override
    public int compareTo(AccessGroup o) {
        return name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        // A group with a negative id equals only itself, so unsaved groups never match each other.
        // hashCode returns the id, which changes once the store assigns one.
        if (!(obj instanceof AccessGroup) || id < 0) return false;
        return id == ((AccessGroup)obj).id;

    }

    public boolean equalsFields(AccessGroup o) {
        return (id == o.id && name.equals(o.name));
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Group(");
        sb.append(id).append(") '").append(name).append("'");
        return sb.toString();
    }    
}
