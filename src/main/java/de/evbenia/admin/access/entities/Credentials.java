/*
 * Holds login input: an id, a message, the stored password digest and an optional new password
 * digest. Text passwords are turned into MD5 digests by encrypt, and checks compare digests byte
 * for byte.
 */
package de.evbenia.admin.access.entities;

import de.evbenia.core.logging.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class Credentials {
    
    private String message = "";
    
    private String id = "";
    
    private byte[] password = new byte[0];
    
    private byte[] newPW;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message != null ? message.trim() : "";
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id != null ? id.trim() : "";
    }

    public byte[] getPassword() {
        return password;
    }
    
    /**
     * Returns false and keeps the current digest when the trimmed text is all asterisks, as in '
     * ***' from a masked field. Null or blank text clears the password to an empty array, and any
     * other text is stored as the digest of its trimmed form.
     */
    public boolean setPassword(String text) {
        if (text != null) {
            text = text.trim();
            boolean isStarsOnly = !"".equals(text);
            for (char chr : text.toCharArray()) {
                isStarsOnly &= chr == '*';
                if (!isStarsOnly) break;
            }
            if (isStarsOnly) return false;
            if (!"".equals(text)) {
                password = encrypt(text);
                return true;
            }
        }
        password = new byte[0];
        return true;
    }
    
    public void setPassword(byte[] password) {
        if (password == null) {
            password = new byte[0];
        }
        this.password = password;
    }

    public boolean checkPassword(String text) {
        return checkPassword(encrypt(text));
    }
    
    public boolean checkPassword(byte[] password) {
        return Arrays.equals(this.password, password);
    }

    public byte[] getNewPW() {
        return newPW;
    }

    public void setNewPW(String text) {
        newPW = !"".equals(text.trim()) ? encrypt(text) : new byte[0];
    }

    
    
    
    /**
     * Digests the text's bytes in the platform default charset. If MD5 is unavailable, it logs and
     * returns a fixed four-byte array.
     */
    public static byte[] encrypt(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(text.getBytes());
            return md5.digest();
        } catch (NoSuchAlgorithmException e) {
            Logger.logInternalError(Credentials.class, "No MD5 security algorithm available. Check your Java installation.", null);
            return new byte[]{1,37,20,55};
        }
    }
    
}
