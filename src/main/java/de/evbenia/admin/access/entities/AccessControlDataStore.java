/*
 * Holds the in-memory access-control model of users, roles and access groups. Each kind is kept
 * both in a public list and in a private id-keyed map, and the add and remove methods keep the two
 * in step. The constructor creates two fixed roles with ids 1 and 2 and a fixed group with id 0,
 * and clear re-adds them, so they survive resets. The set methods replace a whole collection,
 * relate and unrelate maintain two-sided links, and initCurrentUser picks the user for a login.
 */
package de.evbenia.admin.access.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AccessControlDataStore {
    
    public final List<User> users = new ArrayList<User>();

    private final Map<Integer, User> userMap = new HashMap<Integer, User>();
    
    public final List<Role> roles = new ArrayList<Role>();
    
    private final Map<Integer, Role> roleMap = new HashMap<Integer, Role>();

    public final List<AccessGroup> groups = new ArrayList<AccessGroup>();
    
    private final Map<Integer, AccessGroup> groupMap = new HashMap<Integer, AccessGroup>();

    /**
     * Fixed role with id 1. Randomly assigned role ids start at 20, so they never take this id or
     * the import role's id 2.
     */
    public final Role adminRole;
    
    public final Role importRole;
    
    /**
     * Fixed group with id 0. getGroup(0) returns it without the map, and random group ids skip 0.
     */
    public final AccessGroup noReadGroup;
    
    public AccessControlDataStore() {
        super();
        adminRole = new Role();
        adminRole.id = 1;
        adminRole.name = "Administrator";
        add(adminRole);
        importRole = new Role();
        importRole.id = 2;
        importRole.name = "Import Manager";
        add(importRole);
        noReadGroup = new AccessGroup();
        noReadGroup.name = "PROTECTED";
        noReadGroup.id = 0;
        add(noReadGroup);
    }

    /**
     * Empties every collection, then re-adds the fixed roles and group with their members and
     * rules cleared, so the final fields still point at the stored entries.
     */
    public void clear() {
        users.clear();
        userMap.clear();
        roles.clear();
        roleMap.clear();
        groups.clear();
        groupMap.clear();
        adminRole.users.clear();
        add(adminRole);
        importRole.users.clear();
        add(importRole);
        noReadGroup.rules.clear();
        add(noReadGroup);
    }

    /**
     * Searches by net id ignoring case, so 'ABC' finds a stored 'abc', and netId must not be null.
     * A new user gets the current time as activeSince and is stored unless its net id is exactly
     * 'guest'. A guest object is therefore never kept, and a later call builds another one.
     */
    public User findOrCreateUser(String netId) {
        User user = null;
        String lowerNetId = netId.toLowerCase();
        for (User aUser : users) {
            if (aUser == null) continue;
            if (aUser.netId.toLowerCase().equals(lowerNetId)) {
                user = aUser;
                break;
            }
        }                
        if (user == null) {
            user = new User();
            user.netId = netId;
            user.activeSince = new Date().getTime(); 
            if (!"guest".equals(netId)) add(user);
        }
        return user;
    }

    public User getUser(String netId) {
        if (netId != null) {
            netId = netId.toLowerCase();
            for (User aUser : users) {
                if (aUser == null) continue;
                if (aUser.netId.toLowerCase().equals(netId)) {
                    return aUser;
                }
            }
        }
        return null;
    }
 
    public List<User> getUsers() {
        List<User> list = new ArrayList<User>(); 
        for (User user : users) {
            if (user != null) list.add(user);
        }
        return list;
    }

    /**
     * An unknown id creates and stores a user with exactly that id and an empty net id.
     */
    public User findOrCreateUser(int id) {
        User user = userMap.get(id);
        if (user == null) {
            user = new User();
            user.id = id;
            add(user);
        }
        return user;
    }

    public User getUser(int id) {
        return userMap.get(id);
    }

    /**
     * Adds each new user through add, so ids are assigned and mapped. Old users that equal none of
     * the new ones by id are then removed, which also unlinks them from their roles, and are
     * returned.
     */
    public List<User> setUsers(List<User> list) {
        List<User> existing = new ArrayList<User>();
        existing.addAll(users);
        users.clear();
        for (User nUser : list) {
            add(nUser);
            for (Iterator<User> it = existing.iterator(); it.hasNext();) {
                User user = it.next();
                if (user.equals(nUser)) {
                    it.remove();
                    break;
                }
            }
        }
        for (User user : existing) {
            remove(user);
        }
        return existing;
    }

    /**
     * A non-negative id is mapped as given and replaces any user already under it. A negative id
     * is replaced by random draws from 0 to 9999 until a free one is found. The user is appended
     * to the list either way, even if it is already present.
     */
    public void add(User user) {
        if (user.id >= 0) {
            userMap.put(user.id, user);
        }
        while (user.id < 0) {
            int id = (int) (Math.random()*10000);
            if (!userMap.containsKey(id)) {
                userMap.put(user.id= id, user);
            }
        }
        users.add(user);
    }

    public void remove(User user) {
        users.remove(user);
        userMap.remove(user.id);
        for (Role role : user.roles) {
            if (role == null) continue;
            role.users.remove(user);
        }
    }

    public int getUserCount() {
        return users.size();
    }

    /**
     * An unknown net id on a store with no users becomes the first user and gets both the
     * administrator and import roles. When users exist, an unknown id gets an unstored guest
     * object.
     */
    public User initCurrentUser(String userId) {
        User currentUser = getUser(userId);
        if (currentUser == null) {
            if (users.isEmpty()) {
                currentUser = findOrCreateUser(userId);
                relateUserAndRole(adminRole, currentUser);
                relateUserAndRole(importRole, currentUser);
            } else {
                currentUser = findOrCreateUser("guest");
            }
        }
        return currentUser;
    }

    public List<Role> getRoles() {
        List<Role> list = new ArrayList<Role>();
        for (Role role : roles) {
            if (role != null) list.add(role);
        }
        return list;
    }

    public Role getRole(int id) {
        return roleMap.get(id);
    }

    /**
     * Same replacement as setUsers, but dropped roles are unlinked from their users and groups and
     * nothing is returned.
     */
    public void setRoles(List<Role> list) {
        List<Role> existing = new ArrayList<Role>();
        existing.addAll(roles);
        roles.clear();
        for (Role nRole : list) {
            add(nRole);
            for (Iterator<Role> it = existing.iterator(); it.hasNext();) {
                Role role = it.next();
                if (role.equals(nRole)) {
                    it.remove();
                    break;
                }
            }
        }
        for (Role role : existing) {
            remove(role);
        }
    }

    /**
     * Random role ids fall between 20 and 9999, so a draw of 7 is skipped and 0 to 19 are never
     * generated.
     */
    public void add(Role role) {
        if (role.id >= 0) {
            roleMap.put(role.id, role);
        }
        while (role.id < 0) {
            int id = (int) (Math.random()*10000);
            if (id < 20) continue;
            if (!roleMap.containsKey(id)) {
                roleMap.put(role.id= id, role);
            }
        }
        roles.add(role);
    }

    public void remove(Role role) {
        roles.remove(role);
        roleMap.remove(role.id);
        for (User user : role.users) {
            if (user == null) continue;
            user.roles.remove(role);
        }
        for (AccessGroup group : role.groups) {
            if (group == null) continue;
            group.roles.remove(role);
        }
    }

    public int getRoleCount() {
        return roles.size();
    }

    /**
     * The administrator and import roles are taken out, the rest is sorted by name, and the two
     * are put back at positions 0 and 1.
     */
    public void sortRoles() {
        roles.remove(adminRole);
        roles.remove(importRole);
        Collections.sort(roles);
        roles.add(0, importRole);
        roles.add(0, adminRole);
    }

    public List<AccessGroup> getGroups() {
        List<AccessGroup> list = new ArrayList<AccessGroup>();
        for (AccessGroup group : groups) {
            if (group != null) list.add(group);
        }
        return list;
    }

    public AccessGroup getGroup(int id) {
        if (id == 0) return noReadGroup;
        return groupMap.get(id);
    }

    /**
     * Works like setRoles, except that dropped groups whose name ends in _personal are re-added
     * instead of removed. Such groups therefore survive a replacement that does not list them.
     */
    public void setGroups(List<AccessGroup> list) {
        List<AccessGroup> existing = new ArrayList<AccessGroup>();
        existing.addAll(groups);
        groups.clear();
        for (AccessGroup nGroup : list) {
            add(nGroup);
            for (Iterator<AccessGroup> it = existing.iterator(); it.hasNext();) {
                AccessGroup group = it.next();
                if (group.equals(nGroup)) {
                    it.remove();
                    break;
                }
            }
        }
        for (Iterator<AccessGroup> it = existing.iterator(); it.hasNext();) {
            AccessGroup group = it.next();
            if (group.name.endsWith("_personal")) {
                add(group);
                it.remove();
            }
        }
        for (AccessGroup group : existing) {
            remove(group);
        }
    }

    /**
     * When the map already holds a different object with this id, that stored object is kept. Its
     * rules are replaced by the passed group's non-null rules, and it is put back in the list if
     * absent, while the passed object itself is not stored. Otherwise the group is mapped, getting
     * a random id first if it has none, and appended.
     */
    public void add(AccessGroup group) {
        AccessGroup old = groupMap.get(group.id);
        if (old != null && old != group) {
            old.rules.clear();
            for (AccessRule rule : group.rules) {
                if (rule != null) old.rules.add(rule);
            }
            if (!groups.contains(old)) groups.add(old);
            return;
        }
        if (group.id >= 0) {
            groupMap.put(group.id, group);
        } else {
            adaptGroupId(group);
        }
        groups.add(group);
    }

    /**
     * Draws ids from 1 to 9999 until a free one turns up, skipping 0 because it belongs to the
     * fixed protected group.
     */
    private void adaptGroupId(AccessGroup group) {
        while (group.id < 0) {
            int id = (int) (Math.random()*10000);
            if (id == 0 || groupMap.containsKey(id)) continue;
            groupMap.put(group.id= id, group);
        }
    }

    public void remove(AccessGroup group) {
        groups.remove(group);
        groupMap.remove(group.id);
        for (Role role : group.roles) {
            if (role == null) continue;
            role.groups.remove(group);
        }
    }

    public int getGroupCount() {
        return groups.size();
    }

    public void sortGroups() {
        Collections.sort(groups);
    }
    
    
    
    /**
     * Links both sides of the relation and adds each entry only once, so relating the same pair
     * twice leaves single entries. A null argument makes it do nothing.
     */
    public void relateUserAndRole(Role role, User user) {
        if (role == null || user == null) return;
        if (!role.users.contains(user)) {
            role.users.add(user);
        }
        if (!user.roles.contains(role)) {
            user.roles.add(role);
        }
    }

    public void unrelateUserAndRole(Role role, User user) {
        if (role == null || user == null) return;
        role.users.remove(user);
        user.roles.remove(role);
    }

    public void relateRoleAndGroup(Role role, AccessGroup group) {
        if (group == null || role == null) return;
        if (!group.roles.contains(role)) {
            group.roles.add(role);
        }
        if (!role.groups.contains(group)) {
            role.groups.add(group);
        }
    }

    public void unrelateRoleAndGroup(Role role, AccessGroup group) {
        if (role == null || group == null) return;
        role.groups.remove(group);
        group.roles.remove(role);
    }
    
}
