package unnamed;

/** Marker of widgets that take no room in the list flow (hidden values, the tab strip overlay). */
public interface FloatingItem
{
}
