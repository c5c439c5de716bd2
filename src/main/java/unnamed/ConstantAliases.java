package unnamed;

// Common constant aliases
public final class ConstantAliases extends Icons
{
    public static Object uRef = uIcon;
    public static Object wRef = wIcon;
    public static Object xRef = xIcon;
    public static Object vRef = vIcon;
    public static Object yRef = yIcon;
    public static Object zRef = zIcon;
}
