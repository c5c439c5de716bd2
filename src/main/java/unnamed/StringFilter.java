/*
 * Tests a single string against a match condition.
 */
package unnamed;

public interface StringFilter
{
	public boolean matches(String text);

} // interface StringFilter
