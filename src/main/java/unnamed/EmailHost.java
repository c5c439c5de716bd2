package unnamed;

import java.util.Vector;

/**
 * Contract of the email component for other screens; EmailHooks implements it.
 */
public interface EmailHost extends BaseHost
{
	public boolean canSend();

	public void composeEmail(String to, String greeting, String subject, 
					String body, Vector attachments, Object unused, boolean showProgress);

} // interface EmailHost
