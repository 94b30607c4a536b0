// Stand-in for the host framework's class of this name.
package de.evbenia.persistence.process.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Named byte entries with their modification times, in insertion order; written as one zip archive. */
public class ZipPersistor {

	private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
	private final Map<String, Long> times = new HashMap<String, Long>();

	public void setEntry(String name, byte[] data) {
		entries.put(name, data);
		times.put(name, System.currentTimeMillis());
	}

	public byte[] getBytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				ZipEntry zipEntry = new ZipEntry(entry.getKey());
				zipEntry.setTime(times.get(entry.getKey()));
				out.putNextEntry(zipEntry);
				out.write(entry.getValue());
				out.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	public void populate(ZipInputStream in) throws IOException {
		byte[] buffer = new byte[8192];
		for (ZipEntry zipEntry; (zipEntry = in.getNextEntry()) != null;) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (int n; (n = in.read(buffer)) != -1;)
				data.write(buffer, 0, n);
			entries.put(zipEntry.getName(), data.toByteArray());
			times.put(zipEntry.getName(), zipEntry.getTime());
		}
	}

	public String[] getEntryNames() {
		return entries.keySet().toArray(new String[entries.size()]);
	}

	/** The entry's bytes, exactly. */
	public InputStream getAsInputStream(String name) throws IOException {
		byte[] data = entries.get(name);
		if (data == null)
			throw new IOException("no entry found: " + name);
		return new ByteArrayInputStream(data);
	}

	/** The entry's modification time; 0 when there is no such entry. */
	public long getModificationDate(String name) {
		Long time = times.get(name);
		return time == null ? 0 : time;
	}
}
