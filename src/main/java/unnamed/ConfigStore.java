/*
 * Stores string settings as records of the form key=value in one RMS record store, and finds a
 * setting by scanning for records that start with the bytes of key=. Each save or load opens the
 * store, walks it with a record enumeration, frees the enumeration and closes the store. The
 * public store calls run under the class lock, since loadConfig delegates to a synchronized
 * method.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

public final class ConfigStore {
    private static RecordStoreWrapper store;

    static {
        ConfigStore.store = new RecordStoreWrapper("mOrangeConfigStore");
    }

    private ConfigStore() {
    }

    public static synchronized void keepOpen() {
        ConfigStore.store.ensureOpen();
    }

    public static synchronized void closeStore() {
        ConfigStore.store.close();
    }

    /**
     * Overwrites the first record that starts with key=, or appends a new record when none
     * matches. Returns false if any step throws. Because "=" is part of the prefix, key "a" does
     * not match a record "ab=1".
     */
    public static synchronized boolean saveConfig(final String key, final String value) {
        boolean saved = true;
        ConfigStore.store.ensureOpen();
        try {
            final byte[] matchPrefix = StringUtils.encodeUtf8(new StringBuffer().append(key).append("=").toString());
            final byte[] valueBytes = StringUtils.encodeUtf8(new StringBuffer().append(key).append("=").append(value).toString());
            boolean hit = false;
            final RecordEnumeration it;
            // A null enumeration is turned into an exception, so it takes the same logged,
            // return-false path as other store errors.
            if ((it = ConfigStore.store.enumerate()) == null) {
                throw new RecordStoreException();
            }
            while (it.hasNextElement()) {
                final int id;
                final byte[] have = ConfigStore.store.getRecord(id = it.nextRecordId());
                if (StringUtils.bytesStartWith(have, matchPrefix)) {
                    // Only the first matching record is rewritten; any later records with the same
                    // prefix stay as they are.
                    ConfigStore.store.setRecord(id, valueBytes);
                    hit = true;
                    break;
                }
            }
            it.destroy();
            if (!hit) {
                ConfigStore.store.addRecord(valueBytes);
            }
        } catch (Exception saveCfg) {
            MORANGE.instance.console.logLine(String.valueOf(new StringBuffer().append("SaveCfg: ").append(saveCfg)));
            saved = false;
        }
        // Runs after both success and a caught failure, so the store is closed between calls.
        ConfigStore.store.close();
        return saved;
    }

    public static String loadConfig(final String key) {
        return loadConfigWithDefault(key, "");
    }

    /**
     * Returns the text after "key=" in the first matching record. When nothing matches or an error
     * is caught, it returns the given default. For example, key "lang" with the record "lang=en"
     * yields "en".
     */
    public static synchronized String loadConfigWithDefault(final String key, final String value) {
        String config = value;
        ConfigStore.store.ensureOpen();
        try {
            final byte[] matchPrefix = StringUtils.encodeUtf8(new StringBuffer().append(key).append("=").toString());
            final RecordEnumeration it;
            if ((it = ConfigStore.store.enumerate()) == null) {
                throw new RecordStoreException();
            }
            while (it.hasNextElement()) {
                final byte[] have;
                if (StringUtils.bytesStartWith(have = it.nextRecord(), matchPrefix)) {
                    final String p = StringUtils.decodeUtf8(have);
                    // String.valueOf turns a null key into "null", the same text
                    // StringBuffer.append wrote into the prefix. The +1 skips the "=".
                    config = p.substring(String.valueOf(key).length() + 1);
                    break;
                }
            }
            it.destroy();
        } catch (Exception loadCfg) {
            MORANGE.instance.console.logLine(String.valueOf(new StringBuffer().append("LoadCfg: ").append(loadCfg)));
        }
        ConfigStore.store.close();
        return config;
    }
}
