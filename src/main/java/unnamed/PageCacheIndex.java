/*
 * Keeps one lazily created index of cache entries, each with a key, an owner and a group. The
 * index is stored as a single record in a store named "PCache" plus the suffix passed to reset.
 * Changes, save and load all lock on the entries vector. load parses the stored bytes into
 * entries, registers each complete entry with RecordStoreCache and then trims two groups. save
 * writes every entry back in vector order.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class PageCacheIndex implements Persistable {
    private static PageCacheIndex instance;
    private String prefix;
    public Vector entries;

    /**
     * Publishes itself as the instance and registers with the application as a listener.
     * getInstance relies on this assignment rather than on the result of the new expression.
     */
    private PageCacheIndex() {
        this.prefix = "";
        this.entries = new Vector();
        PageCacheIndex.instance = this;
        MORANGE.instance.addListener(this);
    }

    public static synchronized PageCacheIndex getInstance() {
        if (PageCacheIndex.instance == null) {
            new PageCacheIndex();
        }
        return PageCacheIndex.instance;
    }

    /**
     * Clears the entries in memory and changes the store name that save and load use. Stored data
     * is not touched here.
     */
    public final void reset(final String suffix) {
        synchronized (this.entries) {
            this.entries.removeAllElements();
        }
        this.prefix = String.valueOf(new StringBuffer().append("PCache").append(suffix));
    }

    /**
     * Removes every entry whose group matches exactly. The i-- after a removal re-checks the
     * element that shifted into index i, so runs of matching entries next to each other are all
     * removed.
     */
    public final void removeEntries(final String group) {
        synchronized (this.entries) {
            for (int i = 0; i < this.entries.size(); ++i) {
                final CacheEntry entry;
                if (StringUtils.equalsCaseSensitive((entry = (CacheEntry) this.entries.elementAt(i)).group, group)) {
                    this.entries.removeElementAt(i--);
                }
            }
        }
    }

    /**
     * Entries with an empty key or group are ignored. An entry already present, found by indexOf
     * and so by CacheEntry equality, is not added again; the existing entry takes the new group
     * instead.
     */
    public final void addEntry(final CacheEntry entry) {
        if (StringUtils.isEmpty(entry.key) || StringUtils.isEmpty(entry.group)) {
            return;
        }
        synchronized (this.entries) {
            int id;
            CacheEntry existing = null;
            if ((id = this.entries.indexOf(entry)) >= 0) {
                existing = (CacheEntry) this.entries.elementAt(id);
            }
            if (existing == null) {
                this.entries.addElement(entry);
            } else {
                // the old group's store is dropped when the entry moves to another group
                if (!StringUtils.isEmpty(existing.group) && !existing.group.equals(entry.group)) {
                    RecordStoreWrapper.open(existing.group).delete();
                }
                existing.group = entry.group;
            }
        }
    }

    /**
     * Joins the serialized form of every entry in order and stores the result under the current
     * prefix through replaceAll.
     */
    public final void save() {
        synchronized (this.entries) {
            final ByteArrayOutputStream indexOut = new ByteArrayOutputStream();
            for (int i = 0; i < this.entries.size(); ++i) {
                ((CacheEntry) this.entries.elementAt(i)).writeTo(indexOut);
            }
            RecordStoreWrapper.replaceAll(this.prefix, indexOut.toByteArray());
        }
    }

    /**
     * Entries are appended to whatever the vector already holds.
     */
    public final void load() {
        synchronized (this.entries) {
            final long time = System.currentTimeMillis();
            byte[] indexBytes;
            // A missing or empty record leaves the index unchanged and skips both the trimming and
            // the timing log.
            if ((indexBytes = RecordStoreWrapper.readFirstRecord(this.prefix)) == null || indexBytes.length <= 0) {
                return;
            }
            final ByteArrayInputStream in = new ByteArrayInputStream(indexBytes);
            while (in.available() > 0) {
                final CacheEntry entry;
                // Each entry is parsed, which moves the stream past it. Entries missing a key, an
                // owner or a group are then dropped.
                if (!StringUtils.isEmpty((entry = new CacheEntry(in)).key) && !StringUtils.isEmpty(entry.owner) && !StringUtils.isEmpty(entry.group)) {
                    this.entries.addElement(entry);
                    RecordStoreCache.addEntry(entry.owner, entry.key, entry.group);
                }
            }
            // Trimming runs once, after every entry has been registered.
            RecordStoreCache.trimGroup("0");
            RecordStoreCache.trimGroup("1");
            final long loadMillis = System.currentTimeMillis() - time;
            MORANGE.instance.console.logLine(String.valueOf(new StringBuffer().append("PBFS: ").append(loadMillis)));
        }
    }
}
