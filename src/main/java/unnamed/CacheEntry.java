package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One saved page of the persistent page index (PageCacheIndex): the cache key group (owner),
 * the page URL (key) and the RMS store holding the page (group). Equal when the keys are equal.
 * Record: writeUTF(owner) writeUTF(key) writeUTF(group).
 */
public final class CacheEntry {
    public String owner;
    public String key;
    public String group;

    public CacheEntry(String owner, String key, String group) {
        this.owner = owner;
        this.key = key;
        this.group = group;
    }

    /** Reads one record; on a damaged record the fields stay null. */
    public CacheEntry(InputStream in) {
        try {
            DataInputStream data = new DataInputStream(in);
            this.owner = data.readUTF();
            this.key = data.readUTF();
            this.group = data.readUTF();
        } catch (Exception e) {
            // Only key is cleared; owner may keep a value read before the failure, so callers
            // should test key for null.
            this.key = null;
        }
    }

    public final void writeTo(OutputStream out) {
        try {
            DataOutputStream data = new DataOutputStream(out);
            // Null fields are written as empty strings, so an entry read back has "" where it had
            // null.
            data.writeUTF(StringUtils.nullToEmpty(this.owner));
            data.writeUTF(StringUtils.nullToEmpty(this.key));
            data.writeUTF(StringUtils.nullToEmpty(this.group));
            data.flush();
        } catch (Exception e) {
        }
    }

    /**
     * Only the key counts; owner and group are ignored, matching hashCode.
     */
    public final boolean equals(Object other) {
        return other instanceof CacheEntry && StringUtils.equalsCaseSensitive(this.key, ((CacheEntry) other).key);
    }

    public final int hashCode() {
        return this.key == null ? 0 : this.key.hashCode();
    }
}
