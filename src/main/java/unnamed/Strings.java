/*
 * Supplies translated UI text and brand values read from the app's properties. loadStrings must
 * run before get can return translations. It parses "/lang.txt" and then "/langext.txt" into one
 * table, so the second file wins on repeated keys, and then builds the day and month names. get
 * falls back to the key itself. When the app's name or website differs from the defaults, get
 * rewrites the default brand or site in the text and caches the result.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public final class Strings
{
    public static final String
      defaultDomain = StringUtils.defaultIfEmpty(MORANGE.instance.getAppProperty("DefaultDomain"),
           "@brightleaf.example");
    public static String midletName = MORANGE.instance.getAppProperty("MIDlet-Name");
    public static String midletVersion = MORANGE.instance.getAppProperty("MIDlet-Version");
    public static String version;
    static {
        String subVersionText = MORANGE.instance.getPropertyOrDefault("SubV", "");
        // For example, version "1.2" with SubV "7" gives "1.2.7", and an empty SubV leaves "1.2".
        version = midletVersion + (subVersionText.equals("") ? "" : '.' + subVersionText);
    }
    public static String website =
      MORANGE.instance.getPropertyOrDefault("Website", "www.brightleaf.example");
    /**
     * These flags are true when the name or website property differs from the built-in default,
     * which turns on rewriting in translate.
     */
    private static boolean brandReplaced = !"Brightleaf".equals(midletName),
      websiteReplaced = !"www.brightleaf.example".equals(website);
    private static Hashtable translations = new Hashtable();
    public static void loadStrings() {
        loadFile("/lang.txt", translations, null);
        loadFile("/langext.txt", translations, null);
        loadDateNames();
    }
    /**
     * Each line has the form key=value. A '#' at the start of a line marks a comment, a backslash
     * escapes n, \ or =, and '\r' is skipped. When keys is not null, it collects the keys in file
     * order. A missing resource is silently skipped.
     */
    private static void loadFile(String path, Hashtable strings, Vector keys)
    {
        Object vendor = MORANGE.instance;
        InputStream in = vendor.getClass().getResourceAsStream(path);
        if (in == null)
            return;
        InputStreamReader reader;
        try {
            // If UTF-8 is not supported, the reader falls back to the platform's default encoding.
            reader = new InputStreamReader(in, "UTF-8");
        } catch (Exception e) {
            reader = new InputStreamReader(in);
        }
        try {
            StringBuffer buffer = new StringBuffer();
            char character;
            String key = null;
            // read() returns -1 at end of stream, and cast to char that becomes 0xFFFF, the stop
            // value.
            while ((character = (char) reader.read()) != 0xFFFF) {
                // '#' counts only at the start of a line before any key, so "a=#1" keeps "#1" as
                // the value.
                if (character == '#' && buffer.length() == 0 && key == null) {
                    while (character != '\n' && character != 0xFFFF)
                        character = (char) reader.read();
                    continue;
                }
                // Only the first '=' splits the line, so "a=b=c" gives key "a" and value "b=c".
                if (character == '=' && key == null) {
                    key = buffer.toString();
                    buffer.delete(0, buffer.length());
                    continue;
                }
                // An unknown escape such as "\t" drops both the backslash and the letter.
                if (character == '\\') {
                    character = (char) reader.read();
                    if (character == 'n')
                        buffer.append('\n');
                    else if (character == '\\')
                        buffer.append('\\');
                    else if (character == '=')
                        buffer.append('=');
                    continue;
                }
                if (character == '\n') {
                    // A line with no '=' or with an empty key is discarded.
                    if (!StringUtils.isEmpty(key)) {
                        strings.put(key, buffer.toString());
                        if (keys != null)
                            keys.addElement(key);
                    }
                    buffer.delete(0, buffer.length());
                    key = null;
                    continue;
                }
                if (character == '\r')
                    continue;
                buffer.append(character);
            }
            if (!StringUtils.isEmpty(key)) { // the last line, with no newline after it
                strings.put(key, buffer.toString());
                if (keys != null)
                    keys.addElement(key);
            }
        } catch (Exception ignored) { }
        try {
            reader.close();
        } catch (Exception ignored) { }
    }
    public static String get(String key) {
        return translate(translations, key);
    }
    private static String translate(Hashtable strings, String key) {
        // A missing or empty translation falls back to the key text.
        String translation = StringUtils.defaultIfEmpty((String) strings.get(key), key);
        // For example, with the app named "Foo", the key "About Brightleaf" becomes "About Foo".
        // The result is stored under that key, so later calls find "Foo" and skip the rewrite.
        if (brandReplaced && key.indexOf("Brightleaf") >= 0 &&
          translation.indexOf(midletName) < 0)
        {
            String brand = null;
            if (translation.indexOf("Brightleaf") >= 0)
                brand = "Brightleaf";
            else if (translation.indexOf("\u4eae\u53f6") >= 0)
                brand = "\u4eae\u53f6";
            if (!StringUtils.isEmpty(brand)) {
                translation = StringUtils.replaceAll(translation, brand, midletName);
                strings.put(key, translation);
            }
        }
        // The default website is replaced with the configured one by the same rules as the brand.
        if (websiteReplaced && key.indexOf("www.brightleaf.example") >= 0 &&
          translation.indexOf(website) < 0)
        {
            String site = null;
            if (translation.indexOf("www.brightleaf.example") >= 0)
                site = "www.brightleaf.example";
            else if (translation.indexOf("cn.www.brightleaf.example") >= 0)
                site = "cn.www.brightleaf.example";
            if (!StringUtils.isEmpty(site)) {
                translation = StringUtils.replaceAll(translation, site, website);
                strings.put(key, translation);
            }
        }
        return translation;
    }
    public static String[] dayNames, monthNames;
    /**
     * These names are read through get, so this must run after both files are loaded. Index 0 is
     * Sunday for days and January for months.
     */
    private static void loadDateNames() {
        dayNames = new String[] { Strings.get("Sun"), Strings.get("Mon"), Strings.get("Tue"),
          Strings.get("Wed"), Strings.get("Thu"), Strings.get("Fri"), Strings.get("Sat") };
        monthNames = new String[] { Strings.get("Jan"), Strings.get("Feb"),
          Strings.get("Mar"), Strings.get("Apr"), Strings.get("May"), Strings.get("Jun"),
          Strings.get("Jul"), Strings.get("Aug"), Strings.get("Sep"), Strings.get("Oct"),
          Strings.get("Nov"), Strings.get("Dec") };
    }
}
