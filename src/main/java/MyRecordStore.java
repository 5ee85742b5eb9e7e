/*
 * Keeps a key/value table in a MIDP RecordStore. open must come before put and close: it loads
 * every record into the static values table and notes each key's record id, so put can rewrite
 * that key's record instead of adding a second one. The static get and getInt read only that
 * in-memory table, never the store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Key/value store over a RecordStore: one record per key, holding the key and the value as UTF
 * strings. get and getInt read the store opened last.
 */
public final class MyRecordStore {
	/**
	 * Static and replaced on each open, so get and getInt see the values of the store opened last;
	 * before any open it is empty and get returns null.
	 */
	private static Hashtable values = new Hashtable();

	// Key -> record id, so put can replace a record
	private Hashtable recordIds;

	private RecordStore store;

	public final void open(String name) throws Exception {
		store = RecordStore.openRecordStore(name, true);
		values = new Hashtable();
		recordIds = new Hashtable();

		// If one key appears in several records, the record enumerated last wins in both tables.
		RecordEnumeration records = store.enumerateRecords(null, null, false);

		while (records.hasNextElement()) {
			int id = records.nextRecordId();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store
					.getRecord(id)));
			String key = in.readUTF();

			values.put(key, in.readUTF());
			recordIds.put(key, new Integer(id));
		}
	}

	public final void put(String key, String value) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		out.writeUTF(key);
		out.writeUTF(value);

		byte[] data = bytes.toByteArray();
		Integer id = (Integer) recordIds.get(key);

		// A known key has its record overwritten in place; a new key gets a new record, and its id
		// is remembered so the next put of that key replaces it.
		if (id != null) {
			store.setRecord(id.intValue(), data, 0, data.length);
		} else {
			recordIds.put(key, new Integer(store.addRecord(data, 0, data.length)));
		}

		values.put(key, value);
	}

	public final void close() throws Exception {
		store.closeRecordStore();
	}

	public static String get(String key) {
		return (String) values.get(key);
	}

	public static int getInt(String key, int defaultValue) {
		String value = get(key);

		if (value == null) {
			return defaultValue;
		}

		// A stored "12" gives 12. A missing key gives defaultValue, while a stored value that is
		// not a number makes parseInt throw.
		return Integer.parseInt(value);
	}
}
