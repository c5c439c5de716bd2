package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface ResponseFactory {

	Message readValue(int keyValue, InputStream is) throws IOException;

	void putValue(String keyValue, Message value);

}
