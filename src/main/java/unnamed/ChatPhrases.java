package unnamed;

import java.util.Vector;

public final class ChatPhrases extends TextItem {
    private static Vector phrases;
    
    static {
        phrases = null;
        phrases = StreamUtil.loadLines("/chatCommonPhrases.txt");
    }
    
    public static boolean hasPhrases() {
        return phrases != null && !phrases.isEmpty();
    }
    
    public static void showPhrases(PickListener localizable) {
        Vector items = new Vector();
        
        for (int i = 0; i < phrases.size(); ++i) {
            items.addElement(new ChatPhrases((String) phrases.elementAt(i)));
        }
        (new SearchScreen(localizable, Strings.get("Select a Phrase"), items, false, false)).show();
    }
    
    private ChatPhrases(String text) {
        super(text, Icons.placeholder, 0, 0, 0, 0);
    }
}
