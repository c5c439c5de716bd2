/*
 * Pairs a path with its bytes and orders entries for listing: directories first, then
 * case-insensitive by path within each group.
 */
package unnamed;

public final class PathEntry implements Rankable {

    public String path;
    public byte[] data;

    public PathEntry(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    /**
     * For example, "b/" ranks before "a.txt" because it is a directory, and ".." counts as a
     * directory.
     */
    public final int rank(Rankable e) {
        PathEntry other = (PathEntry) e;
        if (isDirectoryName(path) == isDirectoryName(other.path)) {
            return StringUtils.compareIgnoreCase(path, other.path);
        } else if (isDirectoryName(path)) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * Empty or null paths are never directories.
     */
    private static boolean isDirectoryName(String p) {
        return (!StringUtils.isEmpty(p)) && (p.endsWith("/") || p.equals(".."));
    }

    public final boolean isDirectory() {
        return isDirectoryName(path);
    }
}
