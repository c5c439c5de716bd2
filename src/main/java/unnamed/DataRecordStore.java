package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.rms.RecordStoreFullException;

// Two companion RecordStores (header + data) managed as a pair.
public final class DataRecordStore
{
	/**
	 * Each header record stores the id of its body in dataStore; callers hold only header ids.
	 */
	private RecordStoreWrapper headerStore;
	private RecordStoreWrapper dataStore;

	// Opens/creates the two backing stores with the given base name and suffix.
	public DataRecordStore(String namePrefix, String nameSuffix)
	{
		headerStore = new RecordStoreWrapper(namePrefix + "hdr");
		dataStore   = new RecordStoreWrapper(namePrefix + "dat");
		headerStore.appendSuffix(nameSuffix);
		dataStore.appendSuffix(nameSuffix);
	} // DataRecordStore()

	// Replaces an existing record's header in place.
	public synchronized boolean updateRecordHeader(StoredRecord record)
	{
		boolean result = false;
		openHeader();
		try {
			byte[] headerData = record.getHeaderBytes();
			headerStore.setRecord(record.getHeaderId(), headerData);
			result = true;
		} catch (Exception e) {
			MORANGE.logMessage("updateRecordHeader: " + e);
		}
		commitHeader();
		return result;
	} // updateRecordHeader()

	// Rewrites an existing record -- replaces in place if the new body fits, otherwise
	// re-adds it. If running out of space, tries to free up space.
	public synchronized int updateRecord(StoredRecord record, Vector vector)
	{
		// An id of 0 or less means the record was never stored, so it is added instead.
		if (record.getHeaderId() <= 0) 
			return addRecord(record, vector);

		byte[] headerData = record.getHeaderBytes();
		byte[] bodyData = record.readAll();

		try {
			// Replace the body, or add a new one of the new size.
			if (!dataStore.setRecord(record.getDataId(), bodyData)) {
				record.setDataId(dataStore.addRecord(bodyData));
				headerData = record.getHeaderBytes();
			}

			// Replace the header
			headerStore.setRecord(record.getHeaderId(), headerData);
			
		} catch (RecordStoreFullException rsfe) {
			MORANGE.logMessage("updateRecord: " + rsfe + " (" + bodyData.length + " bytes)");
			// Remove both old parts first so their space counts toward the retry, which may also
			// evict other records.
			deleteRecord(record);
			return retryAddRecord(record, bodyData, vector);
		}
		
		return record.getHeaderId();
	} // updateRecord()

	public synchronized int[] getRecordIds()
	{
		return headerStore.getAllRecordIds();
	}

	// Tries to free up space by deleting an older record.
	// The StoredRecord which we're trying to store, passed so that we don't delete it.
	private boolean freeUpSpace(Vector vector, StoredRecord record)
	{
		if (vector == null || vector.isEmpty()) return false;

		// Don't free up our own records!
		if (vector.size() == 1 && vector.elementAt(0) == record) return false;
		// Search from the tail toward index 0, skipping empty slots and the record being stored.
		int index = vector.size() - 1;
		StoredRecord s;
		for (; ((s = (StoredRecord) vector.elementAt(index)) == null || s == record) && index != 0; --index) {
		}
		// Reaching index 0 with no candidate means nothing can be evicted.
		if (s == null || s == record) return false;
		try {
			MORANGE.logMessage("freeUpSpace before: " + dataStore.getSize());
		} catch (Exception e) { }
		deleteRecord(s);
		try {
			MORANGE.logMessage("freeUpSpace after: " + dataStore.getSize());
		} catch (Exception e) { }
		// Keep the caller's list in step with the stores.
		vector.removeElementAt(index);
		MORANGE.logMessage("Deleted record at " + s.getHeaderId() + " to free up space.");
		return true;
	}

	private int retryAddRecord(StoredRecord record, byte[] bodyData, Vector vector)
	{
		// Ids are reset so a failed store leaves a header id of -1 for the caller.
		record.setDataId(-1);
		record.setHeaderId(-1);

		for (;;) {
			try {
				record.setDataId(dataStore.addRecord(bodyData));
				// Header bytes are taken after setDataId so they point at the new body.
				record.setHeaderId(headerStore.addRecord(record.getHeaderBytes())); // with the new data id
			} catch (RecordStoreFullException rsfe) {
				MORANGE.logMessage("addRecord: " + rsfe + " (" + bodyData.length + " bytes)");
				if (freeUpSpace(vector, record))
					continue;
				// Nothing left to evict: tell the user and return the header id, -1 if the header
				// was not added.
				Screen.display.currentScreen.showWithFlags(Strings.get("No more storage space. Please delete some old data."), 1);
			}
			return record.getHeaderId();
		}
	}

	public synchronized int addRecord(StoredRecord record, Vector vector)
	{
		byte[] bodyData = record.readAll();
		
		record.setDataId(-1);
		record.setHeaderId(-1);
		
		// Each full-store failure evicts one record and retries until the add succeeds or nothing
		// is left.
		for (;;) {
			try {
				record.setDataId(dataStore.addRecord(bodyData));
				record.setHeaderId(headerStore.addRecord(record.getHeaderBytes()));
			} catch (RecordStoreFullException rsfe) {
				MORANGE.logMessage("addRecord: " + rsfe + " (" + bodyData.length + " bytes)");
				if (freeUpSpace(vector, record))
					continue;
				Screen.display.currentScreen.showWithFlags(Strings.get("No more storage space. Please delete some old data."),
						1);
			}
			return record.getHeaderId();
		}
	} // addRecord()

	// Reads the record header from the header store.
	public synchronized boolean loadRecordHeader(StoredRecord record)
	{
		if (record.getHeaderId() <= 0) return false;
		boolean result = false;
		openHeader();
		try {
			record.setData(headerStore.getRecord(record.getHeaderId()));
			result = true;
		} catch (Exception e) {
			MORANGE.logMessage("DataRecordStore.loadRecordHeader: " + e);
		}
		commitHeader();
		return result;
	} // loadRecordHeader()

	// Reads the record body from the data store.
	public synchronized boolean loadRecordData(StoredRecord record)
	{
		if (record.getDataId() <= 0) return false;
		boolean result = false;
		openData();
		try {
			record.appendData(dataStore.getRecord(record.getDataId()));
			result = true;
		} catch (Exception e) {
			MORANGE.logMessage("DataRecordStore.loadRecordData: " + e);
		}
		commitData();
		return result;
	} // loadRecordData()

	public synchronized boolean deleteRecord(StoredRecord record)
	{
		boolean result = false;
		if (record.getHeaderId() > 0)
			result = headerStore.deleteRecord(record.getHeaderId());
		if (record.getDataId() > 0)
			result = dataStore.deleteRecord(record.getDataId()) && result;

		return result;
	} // deleteRecord()


	public final void commitHeader()
	{
		// Closing the store is what commits it; the next open reopens it.
		headerStore.close();
	}

	public final void openHeader()
	{
		headerStore.ensureOpen();
	}

	private void openData()
	{
		dataStore.ensureOpen();
	}

	private void commitData()
	{
		dataStore.close();
	}

	public synchronized void openStores()
	{
		openHeader();
		openData();
	}

	public synchronized void commitStores()
	{
		commitHeader();
		commitData();
	}

} // class DataRecordStore
