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

	private void readFields(InputStream in) {
		byte[] data;
		try {
			this.putString((byte) 0, ArrayUtil.readString(in));
			this.putString((byte) 1, ArrayUtil.readString(in));
			
			data = ArrayUtil.readBytes(in);
			this.body = StringUtils.decodeUtf8(data);
		} catch (Exception e) {
			MORANGE.instance.console.log("EmailBody.fromBytes" + ": " + e);
		}
	}

	public static void writeEmpty(OutputStream out) {
		try {
			ArrayUtil.writeInt(out, 0);
			ArrayUtil.writeInt(out, 0);
			ArrayUtil.writeInt(out, 0);
		} catch (Exception e) {
			MORANGE.instance.console.log("EmailBody.emptyToBytes" + ": " + e);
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
			MORANGE.instance.console.log("EmailBody.toBytes" + ": " + e);
		}
	}

	public final byte isVisibleFlag() {
		return (byte) 2;
	}
}
