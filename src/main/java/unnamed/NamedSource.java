/*
 * Declares two queries: whether something is a direct action, and which method name it carries.
 */
package unnamed;

public interface NamedSource {
    public boolean isDirectAction();

    public String getMethod();
}
