/*
 * Wraps one MIDP RecordStore, found by name, with a reference count so that nested operations
 * share one open handle. Every public operation pairs ensureOpen with close, and the store closes
 * for real only when the count drops back to 0. Most failures are logged and answered with null,
 * false or -1. A store that cannot be opened or enumerated is deleted and recreated, which drops
 * its records. setRecord and addRecord pass RecordStoreFullException on to the caller.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class RecordStoreWrapper {
	private RecordStore recordStore;
	private String storeName;
	/**
	 * Number of outstanding opens; it rises on every open, even when the store is already open.
	 */
	private int openCount;

	public RecordStoreWrapper(String storeName) {
		this.storeName = storeName;
		this.openCount = 0;
	}

	
	public static RecordStoreWrapper open(String name) {
		return new RecordStoreWrapper(name);
	}

	
	/**
	 * Clears the store and writes data as its only record; failures are swallowed.
	 */
	public static void replaceAll(String name, byte[] data) {
		RecordStoreWrapper store = open(name);
		store.delete();
		try {
			store.addRecord(data);
		} catch (Exception ex) {
		}
	}

	
	/**
	 * Holds its own open count while enumerating, so the store stays open after enumerate releases
	 * its count and nextRecord can still read. Returns null for an empty store or on an error.
	 */
	public static byte[] readFirstRecord(String name) {
		RecordStoreWrapper store = open(name);
		byte[] result = null;
		store.ensureOpen();
		RecordEnumeration enumeration = store.enumerate();
		if (enumeration == null) {
			store.close();
			return null;
		}
		if (enumeration.hasNextElement()) {
			try {
				result = enumeration.nextRecord();
			} catch (Exception ex) {
			}
		}
		enumeration.destroy();
		store.close();
		return result;
	}

	
	/**
	 * Counts the open first and takes the count back if opening fails; the argument true creates
	 * the store when it is missing.
	 */
	private boolean openStore() throws Exception {
		this.openCount++;
		if (isOpen()) {
			return true;
		}
		try {
			this.recordStore = RecordStore.openRecordStore(storeName, true);
			return true;
		} catch (Exception ex) {
			this.openCount--;
			logError(ex, "openStore", storeName);
			throw ex;
		}
	}

	/**
	 * A failed open deletes the store and retries once, so a store that cannot open is recreated
	 * empty; false means even the fresh store could not open.
	 */
	public final synchronized boolean ensureOpen() {
		try {
			return openStore();
		} catch (Exception ex) {
			// On failure, delete the store and try again
			delete();
			try {
				return openStore();
			} catch (Exception retryEx) {
				return false;
			}
		}
	}

	
	public final synchronized boolean isOpen() {
		return (recordStore != null);
	}

	
	/**
	 * Example: after two opens, the first close only lowers the count to 1, and the second reaches
	 * 0 and closes the handle. With the count at 0 and no handle, the method returns at once.
	 */
	public final synchronized void close() {
		if (openCount == 0 && !isOpen()) {
			return;
		}
		openCount--;
		if (openCount > 0) {
			return;
		}
		if (openCount < 0) {
			openCount = 0;
		}
		if (!isOpen()) {
			return;
		}
		try {
			recordStore.closeRecordStore();
			this.recordStore = null;
		} catch (Exception ex) {
			logError(ex, "closeStore", storeName);
		}
	}

	
	private static void logError(Throwable ex, String function, String info) {
		MORANGE.logMessage(function + ": " + ex + " " + info);
	}

	
	/**
	 * Tries up to four times, deleting and reopening the store after each failure. Its own close
	 * runs before it returns, so callers must hold their own open count to keep the enumeration
	 * usable.
	 */
	public final RecordEnumeration enumerate() {
		if (!ensureOpen()) {
			return null;
		}
		RecordEnumeration enumeration = null;

		for (int attempt = 0; attempt < 4; attempt++) {
			try {
				enumeration = recordStore.enumerateRecords(null, null, false);
				break;
			} catch (Exception ex) {
				// On failure, delete the store and retry
				logError(ex, "enumerateRecords", storeName);
				delete();
				ensureOpen();
			}
		}
		close();
		return enumeration;
	}

	
	/**
	 * Closes repeatedly until the handle is gone, since deleteRecordStore fails on an open store;
	 * returns this so calls can be chained.
	 */
	public final RecordStoreWrapper delete() {
		while (isOpen()) {
			close();
		}
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception ex) {
		}
		return this;
	}

	
	/**
	 * Example: "cache" with suffix "en" becomes "cache_en"; a name longer than 32 characters is
	 * cut to its first 31.
	 */
	public final void appendSuffix(String suffix) {
		storeName += "_" + suffix;
		if (storeName.length() > 32) {
			storeName = storeName.substring(0, 31);
		}
	}

	
	/** True when the store holds at least one record. */
	public final boolean hasData() {
		int[] ids = getAllRecordIds();
		return ids != null && ids.length > 0;
	}

	/**
	 * The array is sized from numRecords before iterating; if iteration fails, the remaining slots
	 * stay 0.
	 */
	public final synchronized int[] getAllRecordIds() {
		if (!ensureOpen()) {
			return null;
		}
		RecordEnumeration enumeration = enumerate();
		if (enumeration == null) {
			return null;
		}
		int[] ids = new int[enumeration.numRecords()];
		int index = 0;
		try {
			while (enumeration.hasNextElement()) {
				int recordId = enumeration.nextRecordId();
				ids[index++] = recordId;
			}
			enumeration.destroy();
		} catch (Exception ex) {
			logError(ex, "getAllRecordIds", storeName);
		}
		close();
		return ids;
	}

	
	public final synchronized boolean deleteRecord(int recordId) {
		if (!ensureOpen()) {
			return false;
		}
		boolean success = false;
		try {
			recordStore.deleteRecord(recordId);
			success = true;
		} catch (Exception ex) {
			logError(ex, "delRecord", storeName);
			close();
			ensureOpen();
		}
		close();
		return success;
	}

	
	/**
	 * Returns null for an empty record, a missing id or an allocation that yields null; on an
	 * error the store is closed and reopened.
	 */
	public final synchronized byte[] getRecord(int recordId) {
		if (!ensureOpen()) {
			return null;
		}
		byte[] result = null;
		try {
			int recordSize;
			if ((recordSize = recordStore.getRecordSize(recordId)) > 0) {
				if ((result = ArrayUtil.allocBytes(recordSize)) != null) {
					recordStore.getRecord(recordId, result, 0);
				}
			}
		} catch (Throwable ex) {
			logError(ex, "getRecord", "id=" + recordId + ", " + storeName);
			close();
			ensureOpen();
		}
		close();
		return result;
	}

	
	/**
	 * Replaces the record's bytes. A full store is rethrown, and any other error is logged and
	 * gives false; close runs in every case.
	 */
	public final synchronized boolean setRecord(int recordId, byte[] data) throws RecordStoreFullException {
		if (!ensureOpen()) {
			return false;
		}
		boolean success = false;
		try {
			recordStore.setRecord(recordId, data, 0, data.length);
			success = true;
		} catch (RecordStoreFullException ex) {
			throw ex;
		} catch (Exception ex) {
			logError(ex, "setRecord", storeName);
			close();
			ensureOpen();
		} finally {
			close();
		}
		return success;
	}

	
	public final synchronized int addRecord(byte[] data) throws RecordStoreFullException {
		return addRecordAt(data, 0, data.length);
	}

	
	/**
	 * Returns the new record id, or -1 when the store cannot open or the add fails.
	 */
	public final synchronized int addRecordAt(byte[] data, int offset, int length) throws RecordStoreFullException {
		if (!ensureOpen()) {
			return -1;
		}
		int recordId = -1;
		try {
			recordId = recordStore.addRecord(data, offset, length);
		} catch (RecordStoreFullException ex) {
			MORANGE.logMessage("addRecord: " + ex + " " + storeName);
			throw ex;
		} catch (Exception ex) {
			logError(ex, "addRecord", storeName);
			close();
			ensureOpen();
		} finally {
			close();
		}
		return recordId;
	}

	
	/**
	 * Returns the bytes the store occupies, or -1 if it cannot open; an error from getSize itself
	 * propagates to the caller.
	 */
	public final synchronized int getSize() throws Exception {
		if (!ensureOpen()) {
			return -1;
		}
		int size = recordStore.getSize();
		close();
		return size;
	}
}
