/*
 * File-server command. In the outgoing form it writes the command name and then each string
 * parameter as length-prefixed UTF-8. In the incoming form it reads the command name echoed back
 * and parses the rest according to that command. The reply fills headers with FileItem entries, a
 * data block or quota numbers, and sets resultCode when there is one. getResultText turns
 * resultCode into a message.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class FileCommand
extends Message {

	private byte[] rawPayload;

	public static final String[] resultMessages = {
			Strings.get("Done"),
			Strings.get("Invalid file."),
			Strings.get("Not found."),
			Strings.get("Denied."),
			Strings.get("Failed."),
			Strings.get("Quota exceeded.")
	};

	public byte serverType;
	public byte resultCode;
	public String command;

	public FileCommand(byte serverType, String command, Vector parameters) {
		this.serverType = serverType;
		this.command = command;
		this.payload = parameters;
	}

	public FileCommand(int server_type, InputStream is)
	throws IOException {
		// Server type 6 maps to 1; every other value maps to 0.
		serverType = (server_type == 6) ? (byte) 1 : (byte) 0;
		readResponse(is);
	}

	public String getResultText() {
		return ArrayUtil.getString(resultMessages, resultCode);
	}

	private Message readResponse(InputStream is)
	throws IOException {
		command = StringUtils.decodeUtf8(ArrayUtil.readBytes(is));
		headers = new Vector();
		if (StringUtils.equalsIgnoreCase(command, "ls -root")) {
			final InputStream ms = ArrayUtil.readSection(is);
			String alias, computer, user;
			while (ms.available() > 0) {
				// Each root entry holds alias, user, computer and root name. Null root-name bytes
				// mark bool 0 and take a localized default name.
				alias = StringUtils.decodeUtf8(ArrayUtil.readBytes(ms));
				user = StringUtils.decodeUtf8(ArrayUtil.readBytes(ms));
				computer = StringUtils.decodeUtf8(ArrayUtil.readBytes(ms));

				String rootName = "";
				FileItem fi = new FileItem();
				final byte[] rootNameBytes = ArrayUtil.readBytes(ms);
				if (rootNameBytes == null) {
					rootName = Strings.get("MoSpace");
					fi.setBool((byte) 0, true);
				} else {
					rootName = StringUtils.decodeUtf8(rootNameBytes);
				}

				if (serverType == 2) {
					user = MORANGE.instance.currentUser;
				}

				// Order matters: computer copies user before user may become ".". So if user
				// equals the current user and computer is empty, computer gets the real name and
				// user becomes ".".
				if (StringUtils.isEmpty(computer)) {
					computer = user;
				}

				if (StringUtils.equalsIgnoreCase(user, MORANGE.instance.currentUser)) {
					user = ".";
				}

				if (StringUtils.isEmpty(alias)) {
					alias = rootName;
				}

				fi.setString((byte) 0, alias);
				fi.setString((byte) 1, rootName);
				fi.setByte((byte) 0, (byte) 1);
				fi.setString((byte) 3, user);
				fi.setString((byte) 4, computer);

				headers.addElement(fi);
			}
		} else if (StringUtils.equalsIgnoreCase(command, "ls")) {
			final InputStream ms = ArrayUtil.readSection(is);
			FileItem fi;
			while (ms.available() > 0) {
				fi = new FileItem();
				fi.readFields(ms);
				headers.addElement(fi);
			}
		} else if (StringUtils.equalsIgnoreCase(command, "getPartial")
				|| StringUtils.equalsIgnoreCase(command, "getPartial -c")
				|| StringUtils.equalsIgnoreCase(command, "get -c")) {

			resultCode = (byte) is.read();
			// A non-zero result means no data block follows, so headers stays empty.
			if (resultCode != 0) { /* failed */ return this; }
			headers.addElement(ArrayUtil.readBytes(is));
		} else if (StringUtils.equalsIgnoreCase(command, "ln")) {

			resultCode = (byte) is.read();
			return this;

		} else if (StringUtils.equalsIgnoreCase(command, "quota")) {

			// The quota reply is four ints in a row, stored in order as Integers.
			headers.addElement(new Integer(ArrayUtil.readInt(is)));
			headers.addElement(new Integer(ArrayUtil.readInt(is)));
			headers.addElement(new Integer(ArrayUtil.readInt(is)));
			headers.addElement(new Integer(ArrayUtil.readInt(is)));

		}
		return this;
	}

	public void write(OutputStream os)
	throws IOException {
		ArrayUtil.writeBytes(os, StringUtils.encodeUtf8(command));
		if (payload != null) {
			// Every parameter must be a String; each is written length-prefixed after the command
			// name.
			for (int n = 0; n < payload.size(); ++n) {
				ArrayUtil.writeBytes(os, StringUtils.encodeUtf8(
							(String) payload.elementAt(n)));
			}
		}
		if (rawPayload != null) { os.write(rawPayload); }
	}
}
