package unnamed;

// The icons of the contact form's entries
public final class ContactIcons extends Icons
{
    /**
     * Each alias takes the inherited icon's value once, at class initialisation; later
     * reassignments of that icon are not followed.
     */
    public static Object emailRef = emailIcon;
    public static Object mobileRef = mobileIcon;
    public static Object smsRef = smsIcon;
    public static Object officeRef = officeIcon;
    public static Object phoneRef = phoneIcon;
    public static Object editRef = editIcon;
}
