package unnamed;

import Main.MORANGE;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final public class WmaSmsTransport implements SmsTransport {

   public final boolean sendSms(String recipient, String sms) {
	  boolean ret = false;
	  MessageConnection mc = null;
	  
	  try {
		  mc = (MessageConnection) Connector.open("sms://" + recipient);
		  TextMessage tmsg = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
		  tmsg.setPayloadText(sms);
		  mc.send(tmsg);
		  ret = true;
	  } catch (Exception e) {
		  MORANGE.instance.console.logLine("sendSms: " + e);
	  } finally {
		  try {
			  // Errors while closing are ignored, so they cannot change the result already
			  // computed.
			  if (mc != null) mc.close();
		  } catch (Exception e) { }
	  }
	  return ret;
   }
}
