package unnamed;

/**
 * CLDC replacement of java.util.StringTokenizer: any character of the delimiter
 * string separates tokens; empty tokens are skipped. A null string has no tokens.
 */
public class Tokenizer
{
    private final String text;
    private final String delimiters;
    private int pos;

    public Tokenizer(String s, String delimiters)
    {
        this.text = s == null ? "" : s;
        this.delimiters = delimiters == null ? " \t\n\r" : delimiters;
        this.pos = 0;
    }

    public Tokenizer(String s)
    {
        this(s, null);
    }

    private boolean isDelimiter(char c)
    {
        return delimiters.indexOf(c) >= 0;
    }

    private void skipDelimiters()
    {
        while (pos < text.length() && isDelimiter(text.charAt(pos))) {
            pos++;
        }
    }

    public boolean hasMoreTokens()
    {
        skipDelimiters();
        return pos < text.length();
    }

    public String nextToken()
    {
        skipDelimiters();
        if (pos >= text.length()) {
            throw new java.util.NoSuchElementException();
        }
        int start = pos;
        while (pos < text.length() && !isDelimiter(text.charAt(pos))) {
            pos++;
        }
        return text.substring(start, pos);
    }

    public int countTokens()
    {
        int count = 0;
        int p = pos;
        int n = text.length();
        while (true) {
            while (p < n && isDelimiter(text.charAt(p))) {
                p++;
            }
            if (p >= n) {
                break;
            }
            count++;
            while (p < n && !isDelimiter(text.charAt(p))) {
                p++;
            }
        }
        return count;
    }
}
