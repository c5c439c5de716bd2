/*
 * Caches decoded images in persistent record stores, one per name, and caps how many such stores
 * exist. forName maps a name to an I_ store name built from Md5Digest's digest of it. open
 * recreates that store empty, appendRecord adds name and data as two records, and close releases
 * it. readRecords reopens the store to load requested images back. openStores, seeded by
 * loadStoreNames with existing I_ stores, lists names oldest first so trimming removes the
 * earliest.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class  RecordCache {
  /**
   * Shared map from a caller's name to its I_ store name; only forName adds entries and nothing
   * removes them.
   */
  private static final Hashtable recordNames = new Hashtable();
  private String recordName;
  private RecordStore store;

  /**
   * Known cached store names in insertion order, guarded by synchronizing on the vector itself.
   */
  private static final Vector openStores = new Vector();

  private RecordCache() {}

  public static void loadStoreNames() {
    String[] names = RecordStore.listRecordStores();
    synchronized (openStores) {
      for (int i = 0; i < names.length; ++i) {
        if (names[i].startsWith("I_")) {
          openStores.addElement(names[i]);
        }
      }
    }
  }

  // Deletes the oldest cached stores until the count drops to 100; a failed deletion still counts.
  private static void trimOldStores() {
    synchronized (openStores) {
      int openCount = openStores.size();
      while (openCount > 100) {
        try {
          RecordStore.deleteRecordStore((String) openStores.firstElement());
          openStores.removeElementAt(0);
          --openCount;
        } catch (Exception e) {
          MORANGE.logMessage("IC.CE: " + e);
          --openCount;
        }
      }
    }
  }

  /**
   * Returns null for an empty name. Each digest byte becomes one character, so a name always maps
   * to the same store name, which is reused through the map.
   */
  public static RecordCache forName(String name) {
    if (StringUtils.isEmpty(name)) return null;
    RecordCache cache = new RecordCache();
    cache.recordName = name;
    String baseName = (String) recordNames.get(name);
    if (!StringUtils.isEmpty(baseName)) {
      return cache;
    }
    byte[] mask = new Md5Digest().digestText(name);
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < mask.length; ++i) {
      sb.append((char) mask[i]);
    }
    baseName = "I_" + sb.toString();
    recordNames.put(name, baseName);
    return cache;
  }

  public final synchronized void open() {
    if (this.store != null) return;
    // The size check outside the lock only decides whether to trim; trimming itself holds the
    // lock.
    if (openStores.size() > 100) {
      trimOldStores();
    }
    try {
      String storeName = (String) recordNames.get(recordName);
      // Deleting first makes each open start with no records, so record ids restart at 1; a
      // missing store only logs.
      try {
        RecordStore.deleteRecordStore(storeName);
      } catch (Exception e) {
        MORANGE.logMessage("IC.d: " + e);
      }
      store = RecordStore.openRecordStore(storeName, true);
      synchronized (openStores) {
        // A reopened name keeps its old place, so trimming order follows first creation rather
        // than last use.
        if (!openStores.contains(storeName)) {
          openStores.addElement(storeName);
        }
      }
    } catch (Exception e) {
      MORANGE.logMessage("IC.o: " + e);
    }
  }

  public final synchronized void close() {
    if (this.store == null) return;
    try {
      this.store.closeRecordStore();
    } catch (Exception e) {
      MORANGE.logMessage("IC.c: " + e);
    } finally {
      this.store = null;
    }
  }

  /**
   * Requires open to have succeeded; otherwise the exception from the null store is caught and
   * only logged.
   */
  public final void appendRecord(String recordName, byte[] recordData) {
    try {
      byte[] nameData = StringUtils.encodeUtf8(recordName);
      this.store.addRecord(nameData, 0, nameData.length);
      this.store.addRecord(recordData, 0, recordData.length);
    } catch (Exception e) {
      String v = "";
      try {
        v = this.store.getName();
      } catch (Exception notOpen) {}
      MORANGE.logMessage("IC.ai: " + e + " " + v);
    }
  }

  /**
   * Walks records as name, data pairs on odd and even ids, adding name then image to resultPairs
   * for each requested name not yet there; a store that cannot be opened leaves resultPairs
   * unchanged.
   */
  public final void readRecords(Vector requestedNames, Vector resultPairs) {
    try {
      RecordStore storeHandle = null;
      try {
        storeHandle = RecordStore.openRecordStore((String) recordNames.get(this.recordName), false);
      } catch (Exception e) {
        return;
      }
      int totalRecords = storeHandle.getNumRecords();
      for (int i = 1; i <= totalRecords; i += 2) {
        byte[] nameData = storeHandle.getRecord(i);
        String currentName = StringUtils.decodeUtf8(nameData);
        // resultPairs interleaves names and images, so a match here means that name is already
        // loaded.
        if (resultPairs.contains(currentName)) {
          continue;
        }
        byte[] imageData = null;
        try {
          imageData = storeHandle.getRecord(i + 1);
        } catch (OutOfMemoryError e) {
          System.gc();
          MORANGE.logMessage("IC.GI: " + e);
          continue;
        }
        if (requestedNames.contains(currentName)) {
          resultPairs.addElement(currentName);
          resultPairs.addElement(WebPageCanvas.loadImage(currentName, imageData, false));
        }
      }
      storeHandle.closeRecordStore();
    } catch (Exception e) {
      MORANGE.logMessage("IC.gi: " + e);
    }
  }

}
