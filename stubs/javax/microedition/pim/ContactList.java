// Stand-in for JSR-75 PIM (javax.microedition.pim), which MicroEmulator lacks: the contact list.
package javax.microedition.pim;

public interface ContactList extends PIMList {
	Contact createContact();
}
