// Stand-in for JSR-75 PIM (javax.microedition.pim), which MicroEmulator lacks: the phone's one address book,
// kept in memory for the life of the emulator. It keeps the contacts the app writes and gives them back when read.
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;
	public static final int WRITE_ONLY = 2;
	public static final int READ_WRITE = 3;

	private static final PIM instance = new PIM() {
	};

	/** The committed contacts of the address book. */
	static final Vector book = new Vector();

	public static PIM getInstance() {
		return instance;
	}

	public PIMList openPIMList(int pimListType, int mode) throws PIMException {
		if (pimListType != CONTACT_LIST)
			throw new PIMException("list type not supported: " + pimListType);
		return new AddressBook(mode);
	}

	static final class AddressBook implements ContactList {
		private final int mode;
		private boolean closed;

		AddressBook(int mode) {
			this.mode = mode;
		}

		private void check(int need) throws PIMException {
			if (closed)
				throw new PIMException("list closed");
			if ((mode & need) == 0)
				throw new PIMException("list not opened for this");
		}

		public Enumeration items() throws PIMException {
			check(READ_ONLY);
			synchronized (book) {
				Vector copy = new Vector();
				for (int i = 0; i < book.size(); i++)
					copy.addElement(book.elementAt(i));
				return copy.elements();
			}
		}

		public void close() throws PIMException {
			if (closed)
				throw new PIMException("list closed");
			closed = true;
		}

		public boolean isSupportedField(int field) {
			return field == Contact.EMAIL || field == Contact.FORMATTED_NAME || field == Contact.NAME
					|| field == Contact.TEL;
		}

		public boolean isSupportedAttribute(int field, int attribute) {
			return field == Contact.TEL && (attribute == Contact.ATTR_HOME || attribute == Contact.ATTR_MOBILE
					|| attribute == Contact.ATTR_WORK);
		}

		public boolean isSupportedArrayElement(int field, int element) {
			return field == Contact.NAME && (element == Contact.NAME_FAMILY || element == Contact.NAME_GIVEN);
		}

		public int stringArraySize(int field) {
			if (field != Contact.NAME)
				throw new IllegalArgumentException("not a string array field: " + field);
			return 2;
		}

		public Contact createContact() {
			return new Entry(this);
		}
	}

	/** A contact: for each field, its values in order, each with its attributes. */
	static final class Entry implements Contact {
		private final AddressBook list;
		private final Hashtable fields = new Hashtable();

		Entry(AddressBook list) {
			this.list = list;
		}

		private Vector values(int field, boolean create) {
			Integer key = new Integer(field);
			Vector v = (Vector) fields.get(key);
			if (v == null && create)
				fields.put(key, v = new Vector());
			return v;
		}

		private Object[] value(int field, int index) {
			Vector v = values(field, false);
			if (v == null || index < 0 || index >= v.size())
				throw new IndexOutOfBoundsException("no value " + index + " in field " + field);
			return (Object[]) v.elementAt(index);
		}

		public int countValues(int field) {
			Vector v = values(field, false);
			return v == null ? 0 : v.size();
		}

		public String getString(int field, int index) {
			return (String) value(field, index)[0];
		}

		public String[] getStringArray(int field, int index) {
			return (String[]) value(field, index)[0];
		}

		public int getAttributes(int field, int index) {
			return ((Integer) value(field, index)[1]).intValue();
		}

		public void addString(int field, int attributes, String value) {
			values(field, true).addElement(new Object[] { value, new Integer(attributes) });
		}

		public void addStringArray(int field, int attributes, String[] value) {
			values(field, true).addElement(new Object[] { value, new Integer(attributes) });
		}

		public void commit() throws PIMException {
			list.check(WRITE_ONLY);
			synchronized (book) {
				if (!book.contains(this))
					book.addElement(this);
			}
		}
	}
}
