package unnamed;

public interface LongCallback {
	public abstract void onTime(long value);
}
