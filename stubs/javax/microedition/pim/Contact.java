// Stand-in for JSR-75 PIM (javax.microedition.pim), which MicroEmulator lacks: one contact of the address book.
package javax.microedition.pim;

public interface Contact extends PIMItem {
	int EMAIL = 103;
	int FORMATTED_NAME = 105;
	int NAME = 106;
	int TEL = 115;
	int NAME_FAMILY = 0;
	int NAME_GIVEN = 1;
	int ATTR_HOME = 8;
	int ATTR_MOBILE = 16;
	int ATTR_WORK = 512;
}
