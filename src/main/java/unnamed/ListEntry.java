package unnamed;

import java.util.Vector;

public final class ListEntry {
    public String name;
    public int packedId;

    public ListEntry(String str, int high, int low) {
        name = str;
        // high fills the upper 16 bits, so high 2 and low 5 give 0x20005.
        packedId = high << 16 | low;
    }

    /**
     * Elements that are not ListEntry are skipped. Names are compared case-sensitively.
     */
    public static boolean containsName(Vector vector, String str) {
        for (int i = 0; i < vector.size(); i++) {
            if (vector.elementAt(i) instanceof ListEntry
                && StringUtils.equalsCaseSensitive(str, ((ListEntry) vector.elementAt(i)).name)) {
                return true;
            }
        }

        return false;
    }
}
