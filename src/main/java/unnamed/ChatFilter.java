/*
 * Holds list filter criteria and matches names against the text pattern, ignoring case.
 */
package unnamed;

public final class ChatFilter {

    public Object value = null;
    private long timeStamp = -1;
    private String text = null;
    public String pattern = null;

    public final void setValue(Object value) {
        this.text = null;
        this.timeStamp = -1;
        this.value = value;
    }

    public static boolean isEmpty(ChatFilter filter) {
        return filter == null || StringUtils.isEmpty(filter.pattern) && filter.value == null && filter.timeStamp == -1 && StringUtils.isEmpty(filter.text);
    }

    /**
     * An empty filter matches everything. With atBoundary, a hit must start the name or follow a
     * space, unless the pattern itself starts with a space: "an" in "Joan Anders" skips position 2
     * and matches at 5.
     */
    public static boolean matches(ChatFilter filter, String name, boolean atBoundary) {
        if (ChatFilter.isEmpty(filter)) {
            return true;
        }
        int pos = -1;
        String p = filter.pattern;
        while ((pos = StringUtils.indexOfIgnoreCase(name, p, pos + 1)) >= 0) {
            if (pos == 0) {
                return true;
            }
            if (!atBoundary || p.startsWith(" ") || name.charAt(pos - 1) == ' ') {
                return true;
            }
            if (pos < 0) break;
        }
        return false;
    }
}
