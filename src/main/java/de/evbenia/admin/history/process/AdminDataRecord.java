/*
 * Stores one administration history entry (a role, user, group or access-rule change) and converts
 * it to and from the binary history stream. marshal always writes the VERSION2 marker and the key
 * ordinal, then a payload whose shape depends on the key. load reverses this, or maps older
 * marker-less numbering through adaptRecord. Both switches must list the same fields in the same
 * order, or later records in the stream are misread. toString turns the entry into a localized
 * message from the key name plus its parameters or rule.
 */
package de.evbenia.admin.history.process;

import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AdminDataRecord implements IAdminHistoryDataRecord {
	public static final int TYPE = 1;
	/**
	 * Written in front of every key ordinal by marshal; a first byte other than this marks an
	 * entry in the older key numbering.
	 */
	private static final int VERSION2 = 0x81;
	
	/**
	 * Static and shared by all loads: when set, a marked index of 13 or more is shifted up by one
	 * before lookup, so a stored 13 resolves to the constant with ordinal 14.
	 */
	public static boolean bugfix;
	
	private AdminDataRecordKey key;
	
	/**
	 * Which of param0, param1 and bool carry data depends on the key, following the payload cases
	 * in marshal.
	 */
	private String param0, param1;
	/**
	 * Set by the loader to a deleted element's name; toString uses it when the rule has no unit.
	 */
	public String elementName;
	private boolean bool;
	
	public AccessRule rule;
	

	
	public AdminDataRecord (AdminDataRecordKey token, String param) {
		this.key = token;
		param0 = param;
	}
	public AdminDataRecord (AdminDataRecordKey token, String param0, String param1) {
		this.key = token;
		this.param0 = param0;
		this.param1 = param1;
	}
	public AdminDataRecord (AdminDataRecordKey token, boolean bool) {
		this.key = token;
		this.bool = bool;
	}
	public AdminDataRecord (AdminDataRecordKey token, boolean bool, String param0) {
		this.key = token;
		this.bool = bool;
		this.param0 = param0;
	}

	public AdminDataRecord (AdminDataRecordKey key, AccessRule rule) {
		this.key = key;
		this.rule = rule;
	}

	public AdminDataRecord (AdminDataRecordKey key, AccessRule rule, String param) {
		this.key = key;
		this.rule = rule;
		this.param0 = param;
	}

	/**
	 * Reads a type-specific payload after the key; the caller has already consumed the record type
	 * byte written by the saver.
	 */
	public static AdminDataRecord load (DataInputStream in) throws IOException {
		// readByte is signed, so the marker 0x81 comes back as -127; that is why the comparison
		// casts VERSION2 to byte.
		int index = in.readByte();
		AdminDataRecordKey token = null;
		
		// records without the version marker use the old key numbering
		if (index != (byte) VERSION2) token = adaptRecord(index);
		else {
			index = in.readByte();
			if (bugfix && index >= 13) index++;
			// Marked records store the enum ordinal, so the constant order of AdminDataRecordKey
			// must never change or stored files decode to other keys.
			token = AdminDataRecordKey.values()[index];
		}
		
		AdminDataRecord record;
		switch (token) {
		case roleSequence: 
		case userSequence: 
		case groupSequence: return token.createRecord();
		case roleNew: 
		case roleRemoved: 
		case userNew: 
		case userDataChange: 
		case userRemoved: 
		case groupNew: 
		case groupRemoved: return token.createRecord(in.readUTF());
		case roleNameChange:
		case groupNameChange: 
		case assignedUserRole: 
		case removedUserRole: 
		case assignedGroupRole: 
		case removedGroupRole: return token.createRecord(in.readUTF(), in.readUTF());
		// Java evaluates arguments left to right, so the string is read before the boolean,
		// matching the write order in marshal.
		case userDataChangeWpers: return token.createRecord(in.readUTF(), in.readBoolean());
		case ruleNew: 
		case ruleRemoved:
			record = token.createRecord(in.readUTF());
			// The rule bytes follow the string, as marshal writes them after param0 by falling
			// through.
			record.rule = readAccessRule(in);
			return record;
		case rulePrivilegeSet:
			record = token.createRecord();
			record.rule = readAccessRule(in);
			return record;
		}
		
		return null;
	}
	
	@Override
	public void marshal(DataOutputStream out) throws IOException {
		out.writeByte(VERSION2);
		// Fits in one byte only while the enum has fewer than 256 constants.
		out.writeByte(key.ordinal());
		
		switch (key) {
		case roleSequence:
		case userSequence:
		case groupSequence: break;
		case roleNew: 
		case roleRemoved: 
		case userNew: 
		case userDataChange: 
		case userRemoved: 
		case groupNew: 
		case groupRemoved:
			out.writeUTF(param0);
			break;
		case roleNameChange:
		case groupNameChange: 
		case assignedUserRole: 
		case removedUserRole: 
		case assignedGroupRole: 
		case removedGroupRole:
			out.writeUTF(param0);
			out.writeUTF(param1);
			break;
		case userDataChangeWpers:
			out.writeUTF(param0);
			out.writeBoolean(bool);
			break;
		case ruleNew: 
		case ruleRemoved:
			out.writeUTF(param0);
			// falls through to write the rule
		case rulePrivilegeSet:
			writeAccessRule(out);
			break;
		}
	}
	
	private static AccessRule readAccessRule (DataInputStream in) throws IOException {
		AccessRule rule = new AccessRule();
		
		rule.key = in.readShort();
		// Restores the unsigned value: a stored 0xFFFF reads as -1 and becomes 65535.
		if (rule.key < 0) rule.key += (1 << 16);
		rule.type = in.readByte();
		rule.privilege = in.readByte();
		
		return rule;
	}
	
	private void writeAccessRule (DataOutputStream out) throws IOException {
		// writeShort keeps only the low 16 bits, so keys above 65535 would not survive a round
		// trip.
		out.writeShort(rule.getKey());
		out.writeByte(rule.type);
		out.writeByte(rule.privilege);
	}
	
	@Override
	public int getType() {
		return TYPE;
	}

	@Override
	public boolean isPublic() {
		return true;
	}
	
	/**
	 * The three sequence keys are exactly the ones that carry no payload.
	 */
	public boolean isSequenceChange() {
		switch (key) {
		case roleSequence: 
		case userSequence: 
		case groupSequence: return true;
		default: return false;
		}
	}

	@Override
	public String toString() {
		// For example, key roleNew looks up "UserAdminAdminHistory.roleNew.Text".
		String keyStr = "UserAdminAdminHistory." + key.name() + ".Text";
		II18nMsg msg = new I18NContributedKey(keyStr);
		
		if (rule != null) {
			// Prefers the resolved rule unit, then the name recorded for a deleted element, then a
			// fixed placeholder.
			String unit = (rule.unit != null ? rule.unit.toString() : (elementName != null ? elementName : "NO UNIT"));
			if (key == AdminDataRecordKey.rulePrivilegeSet) return I18NMessages.getMessage(msg, unit, rule.getPrivilegeMsg());
			else if (key == AdminDataRecordKey.ruleNew) return I18NMessages.getMessage(msg, unit, param0, rule.getPrivilegeMsg());
			else return I18NMessages.getMessage(msg, unit, param0);
		}
			
		if (key == AdminDataRecordKey.userDataChangeWpers) return I18NMessages.getMessage(msg, param0, bool);
		else return I18NMessages.getMessage(msg, param0, param1);
	}
	
	/**
	 * Maps the old 1-based numbering to keys; 14 and any value outside 1 to 21 yield null.
	 */
	private static AdminDataRecordKey adaptRecord (int key) {
		switch (key) {
		case 1: return AdminDataRecordKey.roleSequence;
		case 2: return AdminDataRecordKey.roleNew;
		case 3: return AdminDataRecordKey.roleNameChange;
		case 4: return AdminDataRecordKey.roleRemoved;
		case 5: return AdminDataRecordKey.userSequence;
		case 6: return AdminDataRecordKey.userNew;
		case 7: return AdminDataRecordKey.userDataChange;
		case 8: return AdminDataRecordKey.userDataChangeWpers;
		case 9: return AdminDataRecordKey.userRemoved;
		case 10: return AdminDataRecordKey.groupSequence;
		case 11: return AdminDataRecordKey.groupNew;
		case 12: return AdminDataRecordKey.groupNameChange;
		case 13: return AdminDataRecordKey.groupRemoved;
		case 14: return null;
		case 15: return AdminDataRecordKey.ruleNew;
		case 16: return AdminDataRecordKey.rulePrivilegeSet;
		case 17: return AdminDataRecordKey.ruleRemoved;
		case 18: return AdminDataRecordKey.assignedUserRole;
		case 19: return AdminDataRecordKey.removedUserRole;
		case 20: return AdminDataRecordKey.assignedGroupRole;
		case 21: return AdminDataRecordKey.removedGroupRole;
		}
		return null;
		
	}
}
