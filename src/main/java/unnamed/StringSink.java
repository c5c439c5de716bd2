/*
 * Accepts a string along with a rollover icon string.
 */
package unnamed;

public interface StringSink {

	void write(String s, String rolloverIcon);

}
