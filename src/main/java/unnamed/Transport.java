package unnamed;

import java.io.InputStream;

public interface Transport
{
    public void showError(String msg, int errorType);    
    public boolean readStream(InputStream stream, String uploadName, int streamDataLen);
    public boolean writeStream(InputStream stream, String filename, int dataLen);
    public void close();
    public boolean isReady();
    public void open();
    public void reset();
    public void cancelTransfer();
    public void setDataCallback(DataCallback callback);
}
