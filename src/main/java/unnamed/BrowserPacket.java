/*
 * Encodes outgoing browser requests and decodes server replies, choosing the field layout by a
 * leading type byte. write serializes the payload vector for request types 1, 2, 3, 5, 7, 9, 10
 * and 50, taking screen size, page size and image quality from shared settings. readFrom fills
 * headers from reply types 1, 2, 5, 7, 9, 10 and 50. A type-9 reply whose store name was queued in
 * pendingStores is also copied into a RecordCache while it is decoded.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class BrowserPacket extends Message {
  /**
   * Read from the BSI property as a base-16 string with "1d" as the default; a non-hex value makes
   * class initialization fail.
   */
  public static final int SERVICE_ID = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("BSI", "1d"), 16);

  /**
   * Store names whose next type-9 reply should be written to the record cache; the first matching
   * reply consumes each name.
   */
  public static Vector pendingStores = new Vector();

  public final Message readFrom(InputStream inputStream) throws IOException {
    type = (byte) inputStream.read();
    headers = new Vector();
    
    // Unlisted types leave headers empty. At end of stream read() gives -1, which becomes type -1
    // and matches no case.
    switch (type) {
      case 5: {
        headers.addElement(StringUtils.decodeUtf8(ArrayUtil.readBytes(inputStream)));
        headers.addElement(StringUtils.decodeUtf8(ArrayUtil.readBytes(inputStream)));
        headers.addElement(ArrayUtil.readBytes(inputStream));
        break;
      }
      case 10: {
        headers.addElement(StringUtils.decodeUtf8(ArrayUtil.readBytes(inputStream)));
        headers.addElement(StringUtils.decodeUtf8(ArrayUtil.readBytes(inputStream)));
        headers.addElement(StringUtils.decodeUtf8(ArrayUtil.readBytes(inputStream)));
        headers.addElement(ArrayUtil.readBytes(inputStream));
        break;
      }
      case 50: {
        headers.addElement(new MessageEntry(inputStream));
        break;
      }
      case 1:
      case 2:
      case 7: {
        // Types 1, 2 and 7 carry one raw body, sized from what available() reports at this moment,
        // limited by clampLength, and read with a single call.
        byte[] value = new byte[ArrayUtil.clampLength(inputStream.available())];
        inputStream.read(value);
        headers.addElement(value);
        break;
      }
      case 9: {
        String storeName = StringUtils.decodeUtf8(ArrayUtil.readBytes(inputStream));
        headers.addElement(storeName);
        RecordCache writeStore = null;
        // removeElement returns true only when the name was queued, so a second reply for the same
        // name is decoded but not stored.
        boolean writeRecords = pendingStores.removeElement(storeName);
        if (writeRecords) {
          writeStore = RecordCache.forName(storeName);
          writeStore.open();
        }
        if (inputStream.available() > MORANGE.instance.freeMemory) {
          System.gc();
        }
        int recordCount = ArrayUtil.readInt(inputStream);
        InputStream recordStream = ArrayUtil.buffered(inputStream);
        long processingStart = System.currentTimeMillis();
        // Each record is a name and then image bytes; headers gains name, image pairs in stream
        // order, and the cache receives the same pair as two records.
        for (int i = 0; i < recordCount; ++i) {
          String recordName = StringUtils.decodeUtf8(ArrayUtil.readBytes(recordStream));
          byte[] imageData = ArrayUtil.readBytes(recordStream);
          try {
            if (writeRecords) {
              writeStore.appendRecord(recordName, imageData);
            }
            headers.addElement(recordName);
            headers.addElement(WebPageCanvas.loadImage(recordName, imageData, !writeRecords));
          } catch (OutOfMemoryError e) {
            System.gc();
            MORANGE.logMessage("OI: " + e);
          }
        }
        if (writeStore != null) {
          writeStore.close();
          MORANGE.logMessage("IC: " + (System.currentTimeMillis() - processingStart));
        }
        break;
      }
    }

    return this;
  }

  public final void write(OutputStream outputStream) throws IOException {
    outputStream.write(type);

    switch (type) {
      // Type 2 lets the first payload element, a WebPageCanvas, write its own request body.
      case 2: {
        ((WebPageCanvas) payload.elementAt(0)).writeRequest(outputStream);
        break;
      }
      case 3: {
        ArrayUtil.writeBytes(outputStream, StringUtils.encodeUtf8((String) payload.firstElement()));
        break;
      }
      case 9: {
        // Type 9 sends four fifths of the viewport width (240 gives 192), the quality code, a
        // name, a flag byte, then the ListEntry items from payload index 2 on.
        ArrayUtil.writeInt(outputStream, (4 * ItemListScreen.getViewportWidth()) / 5);
        outputStream.write(BrowserScreen.qualityCodes[BrowserScreen.imageQuality]);
        ArrayUtil.writeBytes(outputStream, StringUtils.encodeUtf8((String) payload.elementAt(0)));
        outputStream.write(((Byte) payload.elementAt(1)).byteValue());
        ArrayUtil.writeInt(outputStream, payload.size() - 2);
        // All names go out before all packed ids, so the receiver pairs them by position.
        for (int i = 2; i < payload.size(); ++i) {
          ArrayUtil.writeBytes(outputStream, StringUtils.encodeUtf8(((ListEntry) payload.elementAt(i)).name));
        }
        for (int i = 2; i < payload.size(); ++i) {
          ArrayUtil.writeInt(outputStream, ((ListEntry) payload.elementAt(i)).packedId);
        }
        break;
      }
      case 5: {
        ArrayUtil.writeInt(outputStream, MORANGE.instance.pageSize);
        outputStream.write(BrowserScreen.qualityCodes[BrowserScreen.imageQuality]);
        ArrayUtil.writeBytes(outputStream, StringUtils.encodeUtf8((String) payload.elementAt(0)));
        ArrayUtil.writeBytes(outputStream, StringUtils.encodeUtf8((String) payload.elementAt(1)));
        break;
      }
      case 10: {
        ArrayUtil.writeBytes(outputStream, StringUtils.encodeUtf8((String) payload.elementAt(0)));
        ArrayUtil.writeBytes(outputStream, StringUtils.encodeUtf8((String) payload.elementAt(1)));
        break;
      }
      case 50: {
        ArrayUtil.writeBytes(outputStream, StringUtils.encodeUtf8((String) payload.elementAt(0)));
        outputStream.write(((Byte) payload.elementAt(1)).byteValue());
        break;
      }
      // Type 1 sends the address, then a count of tagged fields and each tag with its value; the
      // count is 7, or 8 when the optional tag-1 text in element 1 is non-empty.
      case 1: {
        ArrayUtil.writeBytes(outputStream, StringUtils.encodeUtf8((String) payload.firstElement()));
        String captchaPresent = (String) payload.elementAt(1);
        boolean hasCaptcha = !StringUtils.isEmpty(captchaPresent);
        outputStream.write(7 + (hasCaptcha ? 1 : 0));
        if (hasCaptcha) {
          outputStream.write(1);
          ArrayUtil.writeBytes(outputStream, StringUtils.encodeUtf8(captchaPresent));
        }
        outputStream.write(2);
        // Width is the smaller of page size and four fifths of the viewport, e.g. 150 and 240 give
        // min(150, 192) = 150, narrowed to a short.
        ArrayUtil.writeBytes(outputStream, ArrayUtil.shortBytes((short) (Math.min(MORANGE.instance.pageSize, (4 * ItemListScreen.getViewportWidth()) / 5))));
        outputStream.write(3);
        ArrayUtil.writeBytes(outputStream, new byte[] {BrowserScreen.qualityCodes[BrowserScreen.imageQuality]});
        outputStream.write(4);
        ArrayUtil.writeBytes(outputStream, new byte[] {((Byte) payload.elementAt(2)).byteValue()});
        outputStream.write(8);
        ArrayUtil.writeBytes(outputStream, ArrayUtil.shortBytes((short) ItemListScreen.getViewportWidth()));
        outputStream.write(9);
        ArrayUtil.writeBytes(outputStream, StringUtils.encodeUtf8(MORANGE.instance.platformInfo));
        outputStream.write(10);
        ArrayUtil.writeBytes(outputStream, ArrayUtil.shortBytes((short) ItemListScreen.getViewportHeight()));
        outputStream.write(11);
        ArrayUtil.writeBytes(outputStream, (byte[]) payload.elementAt(3));
        break;
      }
      case 7: {
        ArrayUtil.writeInt(outputStream, ((Integer) payload.firstElement()).intValue());
        break;
      }
    }
  }

}
