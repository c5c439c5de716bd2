/*
 * Lists all record stores, wakes waiters on this object, then passes the list to
 * RecordStoreCache.deleteStores.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordStoreLister implements Runnable {
	
	public final void run() {
		synchronized (this) {
			String[] allStores = RecordStore.listRecordStores();
			this.notifyAll();
			RecordStoreCache.deleteStores(allStores, true);
		}
	}
}
