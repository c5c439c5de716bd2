// Stand-in for JSR-75 PIM (javax.microedition.pim), which MicroEmulator lacks: one entry of a list.
package javax.microedition.pim;

public interface PIMItem {
	int ATTR_NONE = 0;

	int countValues(int field);

	String getString(int field, int index);

	String[] getStringArray(int field, int index);

	int getAttributes(int field, int index);

	void addString(int field, int attributes, String value);

	void addStringArray(int field, int attributes, String[] value);

	void commit() throws PIMException;
}
