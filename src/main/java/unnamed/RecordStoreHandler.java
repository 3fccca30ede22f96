/*
 * Wraps one MIDP RecordStore: open creates the named store if needed, records are added and read
 * as writeUTF strings or raw bytes, and delete removes a store by name. open must come first; if
 * it fails the store stays null and later calls fail inside their catch blocks.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class RecordStoreHandler {
	private RecordStore store;

	private String storeName;

	/**
	 * Errors such as an unknown name are printed, not thrown.
	 */
	public static void delete(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception e) {
			System.out.println(name +" - "+e.getMessage());
		}
	}

	public void open(String name) {
		this.storeName = name;
		try {
			store = RecordStore.openRecordStore(storeName, true);
		}
		catch (Exception e) {
			System.out.println("open "+storeName+" error:"+e.getMessage());
		}
	}

	public void close() {
		try {
			store.closeRecordStore();
		}
		catch (Exception e) {
			System.out.println("close "+storeName+" error:"+e.getMessage());
		}
	}

	public int count() {
		int result = 0;
		try {
			result = store.getNumRecords();
		}
		catch (Exception e) {
		}
		return result;
	}

	/**
	 * The string carries writeUTF's two-byte length prefix, so readString reads it back; the
	 * record ID is returned, or 0 on failure.
	 */
	public int addString(String data) {
		int result = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeUTF(data);
			byte[] bytes = baos.toByteArray();
			result = store.addRecord(bytes, 0, bytes.length);
		} catch (Exception re) {
			System.out.println("Engine Error:addRecord");
		}
		return result;
	}

	public int addBytes(byte[] bytes) {
		int result = 0;
		try {
			result = store.addRecord(bytes, 0, bytes.length);
		} catch (Exception re) {
			System.out.println("Engine Error:addRecord");
		}
		return result;
	}

	/**
	 * Returns null when the record is absent or not in writeUTF form.
	 */
	public String readString(int id) {
		String result = null;
		try {
			byte[] data = store.getRecord(id);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			result = dis.readUTF();
		}
		catch (Exception e) {
		}
		return result;
	}

	public byte[] readBytes(int id) {
		byte[] result = null;
		try {
			result = store.getRecord(id);
		}
		catch (Exception e) {
		}
		return result;
	}
}
