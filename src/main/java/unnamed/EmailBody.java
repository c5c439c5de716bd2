/*
 * Serializes an email as the PreferenceBase int slots 0 and 1 followed by the UTF-8 body bytes
 * written through ArrayUtil; errors are logged to the console instead of thrown.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;

public final class EmailBody extends PreferenceBase {

	public String body;

	public EmailBody() {
	}

	public EmailBody(InputStream in) {
		this.readFields(in);
	}

	/**
	 * A failure midway leaves the slots read so far set and body null.
	 */
	private void readFields(InputStream in) {
		byte[] data;
		try {
			this.putInt((byte) 0, ArrayUtil.readInt(in));
			this.putInt((byte) 1, ArrayUtil.readInt(in));
			
			data = ArrayUtil.readBytes(in);
			this.body = StringUtils.decodeUtf8(data);
		} catch (Exception e) {
			MORANGE.instance.console.logLine("EmailBody.fromBytes" + ": " + e);
		}
	}

	/**
	 * Writes three zero ints in place of a full record.
	 */
	public static void writeEmpty(OutputStream out) {
		try {
			ArrayUtil.writeInt(out, 0);
			ArrayUtil.writeInt(out, 0);
			ArrayUtil.writeInt(out, 0);
		} catch (Exception e) {
			MORANGE.instance.console.logLine("EmailBody.emptyToBytes" + ": " + e);
		}
	}

	public final void writeTo(OutputStream out) {
		byte[] data;
		try {
			ArrayUtil.writeInt(out, this.getInt((byte) 0));
			ArrayUtil.writeInt(out, this.getInt((byte) 1));
			data = StringUtils.encodeUtf8(this.body);
			ArrayUtil.writeBytes(out, data);
		} catch (Exception e) {
			MORANGE.instance.console.logLine("EmailBody.toBytes" + ": " + e);
		}
	}

	/**
	 * Matches the two int slots, 0 and 1, that this class reads and writes.
	 */
	public final byte getIntCount() {
		return (byte) 2;
	}
}
