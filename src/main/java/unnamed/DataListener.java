package unnamed;

public interface DataListener extends BaseHost {

	public void onCreate(Object item);

	public void onCreateNamed(Object item, String name);

	public void onData(Object item, byte[] data);

	public void onRemove(Object item);

	public void onRemoveNamed(Object item, String caption);

}
