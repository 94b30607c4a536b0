/*
 * Records one login session: a user id, a creation time and a counter that tells apart parallel
 * sessions of the same user. It converts to and from the file-name form 'userId' or
 * 'userId_counter'.
 */
package de.evbenia.admin.access.entities;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Session {
    
    public String userId;
    
    public final long creationTime;
    
    public final int counter;

    /**
     * Splitting 'u17_2' gives user u17 and counter 2, and 'u17' gives counter 0. Only the text
     * before the first underscore becomes the user id, and a non-numeric second part throws
     * NumberFormatException.
     */
    public Session(String fileRepresentation, long time) {
        String[] parts = fileRepresentation.split("_");
        this.userId = parts[0];
        this.creationTime = time;
        this.counter = parts.length > 1 ? new Integer(parts[1]) : 0;
    }

    public Session(String userId, long time, int counter) {
        this.userId = userId;
        this.creationTime = time;
        this.counter = counter;
    }
    
    public String getFileRepresentation() {
        return userId+(counter != 0 ? "_"+counter : "");
    }
    
    /**
     * For user u17 with counter 0, 'u17.x' matches but 'u17_2.x' does not.
     */
    public boolean isFileRepresentation(String name) {
        return name.startsWith(getFileRepresentation() + ".");
    }

    public boolean equalsUser(String id) {
        return userId.equals(id);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Session)) return false;
        Session other = (Session)o;
        return userId.equals(other.userId) && creationTime == other.creationTime && counter == other.counter;
    }

    @Override
    public int hashCode() {
        return (int)(userId.hashCode()+creationTime+counter);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("User ");
        sb.append(userId).append(counter != 0 ? "("+counter+")" : "").append(" online since ");
        sb.append(SimpleDateFormat.getDateTimeInstance().format(new Date(creationTime)));
        return sb.toString();
    }
    
}
