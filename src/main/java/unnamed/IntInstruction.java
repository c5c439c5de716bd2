/*
 * Instruction whose operands are an int array, with typed accessors and a bracketed text form: the
 * opcode name from OPCODES followed by each operand, space separated.
 */
package unnamed;

public final class IntInstruction extends Instruction {
	public int[] values;

	public IntInstruction(byte type, int[] values) {
		super(type);
		this.values = values;
	}

	public final int getIntAt(int index) {
		return this.values[index];
	}

	/**
	 * The cast keeps only the low 8 bits, so 300 gives 44.
	 */
	public final byte getByteAt(int index) {
		return (byte) this.values[index];
	}

	// For type 16 the second value is an index into the given string table
	public final String format(String[] strings) {
		StringBuffer buffer;
		(buffer = new StringBuffer())
				.append("[").append(Instruction.OPCODES[this.type]);
		// A null operand array prints just the opcode, for example "[NAME]".
		if (this.values != null)
			for (int i = 0; i < this.values.length; i++) {
				buffer.append(" ");
				if ((this.type == 16) && (i == 1))
					buffer.append(strings[this.values[i]]);
				else
					buffer.append(this.values[i]);
			}
		buffer.append("]");
		return buffer.toString();
	}
}
