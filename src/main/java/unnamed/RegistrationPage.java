package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Shown instead of the automatic registration when the JAD has RegInfo: a page with the registration
 * information (how to get an account).
 */
public final class RegistrationPage extends ItemListScreen {

    public RegistrationPage(String title, Image icon) {
        super(title, icon, false);
    }

    /** Shows the registration information on this page and opens it. */
    public final void setRegistrationInfo(String info) {
        addTextItem(info);
        show();
    }
}
