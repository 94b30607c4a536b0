/*
 * Holds one access-control change: the marshalled user, role and group tables plus the admin
 * history records that describe it. The saver fills the three byte arrays and adds records.
 * History code reads them back as a de-duplicated list or as plain text.
 */
package de.evbenia.admin.persistence.access;

import de.evbenia.admin.history.process.AdminDataRecord;
import de.evbenia.core.accessControl.IAdminChangeItem;
import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.persistence.changeRecords.IChangeItem;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AccessControlChangeItem implements IChangeItem, IAdminChangeItem {

	public static final byte USER = 1;
	public static final byte DESCRIPTION = 2;
	
	public byte[] users;
	public byte[] roles;
	public byte[] groups;
	
	private List<AdminDataRecord> records;
	
	@Override
	public byte getType() {
		return 3;
	}

	/**
	 * Adds up the signed byte values of all three tables, so every array must be set; for example
	 * the two header bytes 127 and 11 alone contribute 138.
	 */
	public int getCheckSum() {
		int result = 0;
		for ( byte b: users )
			result += b;
		for ( byte b: roles )
			result += b;
		for ( byte b: groups )
			result += b;
		return result;
	}

	@Override
	public List<IAdminHistoryDataRecord> getDataRecords() {
		List<IAdminHistoryDataRecord> records = new ArrayList<IAdminHistoryDataRecord>();
		if ( this.records != null ) {
			Set<AdminDataRecord> sequenceItems = new HashSet<AdminDataRecord>();
			for ( AdminDataRecord record: this.records ) {
				if ( record == null )
					continue;
				// Each sequence change is kept once, with duplicates found through the record's
				// equals and hashCode. All other records pass through, and list order is kept.
				if ( record.isSequenceChange() ) {
					if ( !sequenceItems.contains(record) ) {
						records.add(record);
						sequenceItems.add(record);
					}
				} else
					records.add(record);
			}
			return records;
		} else
			return records;
	}

	public void addDataRecords(List<AdminDataRecord> records) {
		if ( this.records == null )
			this.records = new ArrayList<AdminDataRecord>();
		this.records.addAll(records);
	}

	public boolean hasHistoryRecords() {
		if ( records != null && !records.isEmpty() )
			return true;
		else
			return false;
		
	}
	
	public String getTextRepresentation() {
		StringBuilder content = new StringBuilder();
		try {
			if ( records != null ) {
				for ( IAdminHistoryDataRecord record: records ) {
					if ( record == null )
						continue;
					content.append(record.toString());
					content.append(StringUtil.CRLF);
				}
			} else
				content.append("Access control change. No records.");
		} catch ( Exception e ) {
			// A failure while rendering the records is turned into its stack trace text, so the
			// caller still gets a string.
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			content.append(writer.getBuffer().toString());
			content.append(StringUtil.CRLF);
		}
		return content.toString();
	}	
	

	
	
	
		
}
