/*
 * Holds one record's field values in five typed slot arrays, sized by the owning ItemState's
 * counts, with a bit mask per type that marks which slots were written. Setters store a value and
 * set its bit, and clearAll empties both values and masks. copyFrom takes everything from another
 * buffer, while mergeFrom takes only the slots that buffer marked, so partial updates can be
 * layered onto full ones. A lock counter, changed only in synchronized methods, tells the owner
 * when locking starts through lockAndNotify and when the count falls back to zero through unlock.
 */
package unnamed;

public final class FieldBuffer {
    public String[] strings;
    public int[] ints;
    public long[] longs;
    public byte[] bytes;
    public boolean[] bools;
    // Bit i of a mask is set once slot i of the matching array has been written
    public int stringMask;
    public int intMask;
    public int longMask;
    public int byteMask;
    public int boolMask;
    /**
     * Number of outstanding locks; unlock keeps it at zero or above.
     */
    public int lockCount;
    /**
     * Supplies the array sizes and receives the first-lock and last-unlock notifications.
     */
    private ItemState owner;
    
    public FieldBuffer(ItemState owner) {
        this.strings = new String[owner.getStringCount()];
        this.ints = new int[owner.getIntCount()];
        this.longs = new long[owner.getLongCount()];
        this.bytes = new byte[owner.getByteCount()];
        this.bools = new boolean[owner.getBoolCount()];
        this.clearAll();
        this.lockCount = 0;
        this.owner = owner;
    }
    
    /**
     * Counts a lock without notifying the owner, even when the count goes from 0 to 1.
     */
    public final synchronized void lock() {
        ++this.lockCount;
    }
    
    /**
     * Notifies the owner only on the 0 to 1 step, and nested calls just count. For example, two
     * calls give counts 1 and then 2 but only one onFirstLock.
     */
    public final synchronized void lockAndNotify() {
        ++this.lockCount;
        if (this.lockCount == 1) {
            this.owner.onFirstLock();
        }
    }
    
    /**
     * Calls onLastUnlock whenever the count ends at zero. That includes an unlock at zero, which
     * is clamped back to 0, and a count raised only by lock, which never sent onFirstLock. The
     * owner is called while this buffer's monitor is held.
     */
    public final synchronized void unlock() {
        --this.lockCount;
        if (this.lockCount < 0) {
            this.lockCount = 0;
        }
        if (this.lockCount == 0) {
            this.owner.onLastUnlock();
        }
    }
    
    /**
     * Resets every slot to null, 0 or false and clears all five masks, so merging this buffer into
     * another afterwards changes nothing. The loop indices are bytes, matching the byte slot
     * indices the accessors take.
     */
    public final void clearAll() {
        byte b = 0;
        while (true) {
            if (b >= this.strings.length) {
                break;
            }
            this.strings[b] = null;
            b = (byte)(b + 1);
        }
        byte b3 = 0;
        while (true) {
            if (b3 >= this.ints.length) {
                break;
            }
            this.ints[b3] = 0;
            b3 = (byte)(b3 + 1);
        }
        byte b5 = 0;
        while (true) {
            if (b5 >= this.longs.length) {
                break;
            }
            this.longs[b5] = 0L;
            b5 = (byte)(b5 + 1);
        }
        byte b7 = 0;
        while (true) {
            if (b7 >= this.bytes.length) {
                break;
            }
            this.bytes[b7] = 0;
            b7 = (byte)(b7 + 1);
        }
        byte b9 = 0;
        while (true) {
            if (b9 >= this.bools.length) {
                break;
            }
            this.bools[b9] = false;
            b9 = (byte)(b9 + 1);
        }
        this.boolMask = 0;
        this.byteMask = 0;
        this.longMask = 0;
        this.intMask = 0;
        this.stringMask = 0;
    }
    
    /**
     * Overwrites every slot and mask with the other buffer's, whether marked or not. The other
     * buffer's arrays must be at least as long as this one's, or an ArrayIndexOutOfBoundsException
     * is thrown. String references are shared, not duplicated.
     */
    public final void copyFrom(final FieldBuffer fieldBuffer) {
        byte b = 0;
        while (true) {
            if (b >= this.strings.length) {
                break;
            }
            this.strings[b] = fieldBuffer.strings[b];
            b = (byte)(b + 1);
        }
        byte b3 = 0;
        while (true) {
            if (b3 >= this.ints.length) {
                break;
            }
            this.ints[b3] = fieldBuffer.ints[b3];
            b3 = (byte)(b3 + 1);
        }
        byte b5 = 0;
        while (true) {
            if (b5 >= this.longs.length) {
                break;
            }
            this.longs[b5] = fieldBuffer.longs[b5];
            b5 = (byte)(b5 + 1);
        }
        byte b7 = 0;
        while (true) {
            if (b7 >= this.bytes.length) {
                break;
            }
            this.bytes[b7] = fieldBuffer.bytes[b7];
            b7 = (byte)(b7 + 1);
        }
        byte b9 = 0;
        while (true) {
            if (b9 >= this.bools.length) {
                break;
            }
            this.bools[b9] = fieldBuffer.bools[b9];
            b9 = (byte)(b9 + 1);
        }
        this.stringMask = fieldBuffer.stringMask;
        this.intMask = fieldBuffer.intMask;
        this.longMask = fieldBuffer.longMask;
        this.byteMask = fieldBuffer.byteMask;
        this.boolMask = fieldBuffer.boolMask;
    }
    
    /**
     * Copies only the slots whose bit is set in the other buffer, then ORs its masks into this
     * one's. For example, this ints {5, 6} with intMask 1, merged with other ints {7, 8} and
     * intMask 2, gives ints {5, 8} and intMask 3.
     */
    public final void mergeFrom(final FieldBuffer fieldBuffer) {
        byte b = 0;
        while (true) {
            if (b >= this.strings.length) {
                break;
            }
            if ((fieldBuffer.stringMask & 1 << b) != 0x0) {
                this.strings[b] = fieldBuffer.strings[b];
            }
            b = (byte)(b + 1);
        }
        byte b3 = 0;
        while (true) {
            if (b3 >= this.ints.length) {
                break;
            }
            if ((fieldBuffer.intMask & 1 << b3) != 0x0) {
                this.ints[b3] = fieldBuffer.ints[b3];
            }
            b3 = (byte)(b3 + 1);
        }
        byte b5 = 0;
        while (true) {
            if (b5 >= this.longs.length) {
                break;
            }
            if ((fieldBuffer.longMask & 1 << b5) != 0x0) {
                this.longs[b5] = fieldBuffer.longs[b5];
            }
            b5 = (byte)(b5 + 1);
        }
        byte b7 = 0;
        while (true) {
            if (b7 >= this.bytes.length) {
                break;
            }
            if ((fieldBuffer.byteMask & 1 << b7) != 0x0) {
                this.bytes[b7] = fieldBuffer.bytes[b7];
            }
            b7 = (byte)(b7 + 1);
        }
        byte b9 = 0;
        while (true) {
            if (b9 >= this.bools.length) {
                break;
            }
            if ((fieldBuffer.boolMask & 1 << b9) != 0x0) {
                this.bools[b9] = fieldBuffer.bools[b9];
            }
            b9 = (byte)(b9 + 1);
        }
        this.stringMask |= fieldBuffer.stringMask;
        this.intMask |= fieldBuffer.intMask;
        this.longMask |= fieldBuffer.longMask;
        this.byteMask |= fieldBuffer.byteMask;
        this.boolMask |= fieldBuffer.boolMask;
    }
    
    /**
     * Reads without checking the mask; a slot that was never set, or was cleared, comes back
     * through StringUtils.nullToEmpty rather than as the stored null.
     */
    public final String getString(final byte b) {
        return StringUtils.nullToEmpty(this.strings[b]);
    }
    
    /**
     * Stores the normalized string and marks slot b; b must be below strings.length, or the array
     * access throws before the bit is set.
     */
    public final void setString(final byte b, final String s) {
        this.strings[b] = StringUtils.nullToEmpty(s);
        this.stringMask |= 1 << b;
    }
    
    public final int getInt(final byte b) {
        return this.ints[b];
    }
    
    /**
     * The other setters follow the same pattern: store the value, then mark the slot's bit so
     * mergeFrom will copy it.
     */
    public final void setInt(final byte b, final int n) {
        this.ints[b] = n;
        this.intMask |= 1 << b;
    }
    
    public final long getLong(final byte b) {
        return this.longs[b];
    }
    
    public final void setLong(final byte b, final long n) {
        this.longs[b] = n;
        this.longMask |= 1 << b;
    }
    
    public final byte getByte(final byte b) {
        return this.bytes[b];
    }
    
    public final void setByte(final byte b, final byte b2) {
        this.bytes[b] = b2;
        this.byteMask |= 1 << b;
    }
    
    public final boolean getBool(final byte b) {
        return this.bools[b];
    }
    
    public final void setBool(final byte b, final boolean b2) {
        this.bools[b] = b2;
        this.boolMask |= 1 << b;
    }
}
