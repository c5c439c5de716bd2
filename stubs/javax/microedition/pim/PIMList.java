// Stand-in for JSR-75 PIM (javax.microedition.pim), which MicroEmulator lacks: an opened list of the address book.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
	Enumeration items() throws PIMException;

	void close() throws PIMException;

	boolean isSupportedField(int field);

	boolean isSupportedAttribute(int field, int attribute);

	boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

	int stringArraySize(int stringArrayField);
}
