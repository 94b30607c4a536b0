/*
 * User entity with identity data, a password digest and the roles it holds. Equality and hash code
 * go by id, while equalsFields compares the stored data.
 */
package de.evbenia.admin.access.entities;

import de.evbenia.core.utils.ThreadsafeList;

import java.util.Arrays;

public class User {
    
    public int id = -1;
    
    public String netId = "";
    
    public String name = "";

    public String firstName = "";
 
    public String businessUnit = "";

    public String adminNotice = "";
    
    public boolean noPersonal;
    
    public long activeSince;

    public byte[] password;
    
    public long lastLogin;
    
    public final ThreadsafeList<Role> roles = new ThreadsafeList<Role>() {};

    public User() {
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("User(");
        sb.append(id).append(") ").append(netId).append(" ").append(firstName).append(" ").append(name);
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        // An unstored user, one with a negative id, equals only itself.
        if (!(obj instanceof User) || id < 0) return false;
        return id == ((User)obj).id;
    }

    /**
     * Compares id, the strings, activeSince, noPersonal and the password bytes, but not roles.
     * With simple set to true lastLogin is ignored, so users differing only in login time still
     * count as the same.
     */
    public boolean equalsFields(User o, boolean simple) {
        boolean same = id == o.id && netId.equals(o.netId) && 
            name.equals(o.name) && firstName.equals(o.firstName) && businessUnit.equals(o.businessUnit) && 
            adminNotice.equals(o.adminNotice) && activeSince == o.activeSince && noPersonal == o.noPersonal &&
            Arrays.equals(password, o.password);
        if (!simple) same &= lastLogin == o.lastLogin;
        return same;
    }

    
    @Override
    public int hashCode() {
        return id;
    }
    
}
