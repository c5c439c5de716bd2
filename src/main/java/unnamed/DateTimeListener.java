/*
 * Callback that receives a single long time value through onTime.
 */
package unnamed;

public interface DateTimeListener {
	public abstract void onTime(long value);
}
