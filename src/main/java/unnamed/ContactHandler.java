package unnamed;

import java.util.Vector;

public interface ContactHandler extends BaseHost
{
	public boolean isDone2();

	public void onContact(String name, String nickname, String phoneWork, 
					String email, Vector addresses, Object addressBook, boolean printable);

} // interface ContactHandler
