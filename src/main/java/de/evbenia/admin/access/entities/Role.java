/*
 * Role entity linking users to access groups through two lists that the data store keeps in step.
 * Ordering is by name, while equality and hash code use the id.
 */
package de.evbenia.admin.access.entities;

import de.evbenia.core.utils.ThreadsafeList;

public class Role implements Comparable<Role> {
    
    public int id = -1;
    
    public String name = "";
    
    public final ThreadsafeList<User> users = new ThreadsafeList<User>() {};
    
    public final ThreadsafeList<AccessGroup> groups = new ThreadsafeList<AccessGroup>() {};

    public Role() {
    }
    

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        // A role with a negative id, one not yet stored, equals only itself.
        if (!(obj instanceof Role) || id < 0) return false;
        return id == ((Role)obj).id;
    }

    /**
     * Compares id and name only, not the member lists.
     */
    public boolean equalsFields(Role o) {
        return (id == o.id && name.equals(o.name));
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public int compareTo(Role o) {
        return name.compareTo(o.name);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Role(");
        sb.append(id).append(") '").append(name).append("'");
        return sb.toString();
    }
    
}
