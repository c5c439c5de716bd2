/*
 * Packet body holding a type byte, a payload Vector and a headers Vector; write sends nothing for
 * this base type. Two shared instances are ready-made messages for callers that need one.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class Message
implements PacketBody
{ public byte type;
  public Vector payload;
  public Vector headers;
  public static final Message SHARED_EMPTY = new Message();
  public static final Message SHARED_NULL = new Message();

  public Message()
  {
    type = 0;
  }

  /**
   * Returns this so calls can be chained.
   */
  public final Message setTypeAndPayload(byte type, Vector payload)
  {
    this.type = type;
    this.payload = payload;
    return this;
  }

  public void write(OutputStream out)
   throws IOException
  {
  }
}
