/*
 * Message type whose body layout depends on the leading type byte. readFrom decodes incoming
 * bodies into headers, and write encodes outgoing bodies from payload; the two directions use
 * different layouts for the same type numbers.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class MessagePacket extends Message {

  /**
   * Type 1 holds a sender and a recipient contact plus length-prefixed UTF-8 text. Types 2, 3, 6
   * and 7 hold contacts until the stream is empty. Type 4 holds a contact and a byte; type 10
   * holds an account built from a contact, plus a byte. Types 12 and 13 discard the rest of the
   * stream, and other types leave headers empty. At end of stream, read returns -1, which becomes
   * type byte -1.
   */
  public Message readFrom(InputStream in) throws IOException {
    type = (byte) in.read();
    headers = new Vector();
    
    Byte b;
    
    switch (type) {
    case 1:
      headers.addElement(new ChatContact(in));
      headers.addElement(new ChatContact(in));
      
      String str = StringUtils.decodeUtf8(
        ArrayUtil.readBytes(in));
      
      headers.addElement(str);
      break;
    case 2:
    case 3:
    case 6:
    case 7:
      while (in.available() > 0) {
        headers.addElement(new ChatContact(in));
      }
      break;
    case 4:
      headers.addElement(new ChatContact(in));
      headers.addElement(new Byte((byte) in.read()));
      break;
    case 10:
      ChatAccount droppedAccount = new ChatAccount(
        new ChatContact(in));
  
      int idx = in.read();
      b = new Byte((byte) idx);
  
      headers.addElement(droppedAccount);
      headers.addElement(b);
      break;
    case 12:
    case 13:
      in.skip(in.available());
      break;
    }
    
    return this;
  }

  /**
   * Type 6 and any unlisted type write only the type byte. Types 2-5 and 11 write the account
   * details. Type 1 writes two contacts and length-prefixed UTF-8 text; types 12 and 13 write the
   * account details plus a length-prefixed UTF-8 id.
   */
  public void write(OutputStream out) throws IOException {
    out.write(type);

    switch (type) {
    case 6:
      break;
    case 2:
    case 3:
    case 4:
    case 5:
    case 11:
      ChatAccount contact = (ChatAccount) payload.elementAt(0);
      contact.details.writeTo(out, null);
      break;
    case 1:
      ChatContact fromContact = (ChatContact) payload.elementAt(0);
      fromContact.writeTo(out, null);

      ChatContact toContact = (ChatContact) payload.elementAt(1);
      toContact.writeTo(out, null);

      String msg = (String) payload.elementAt(2);
      byte[] msgBytes = StringUtils.encodeUtf8(msg);
      ArrayUtil.writeBytes(out, msgBytes);
      break;
    case 13:
    case 12:
      ChatAccount friendAccount = (ChatAccount) payload.elementAt(0);
      friendAccount.details.writeTo(out, null);

      String friendId = (String) payload.elementAt(1);
      byte[] friendIdBytes = StringUtils.encodeUtf8(friendId);
      ArrayUtil.writeBytes(out, friendIdBytes);
      break;
    }
  }
}
