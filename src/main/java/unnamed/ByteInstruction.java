/*
 * Holds an instruction's operands as signed bytes and renders the instruction as bracketed text.
 * Operand 1 of type 16 is shown as a name looked up from a caller-supplied array, and every other
 * operand is shown as a number.
 */
package unnamed;

public final class ByteInstruction extends Instruction {

    public byte[] values;

    /**
     * Each int is narrowed to its low 8 bits, so 200 is stored as -56 and 300 is stored as 44.
     */
    public ByteInstruction(byte operation, int[] values) {
        super(operation);
        this.values = new byte[values.length];
        for (int i = 0; i < this.values.length; i++) {
            this.values[i] = (byte) values[i];
        }
    }
    
    public final byte getByteAt(int index) { return values[index]; }
    /**
     * The stored byte is sign-extended, so a stored -56 comes back as -56 and not as 200.
     */
    public final int getIntAt(int index)   { return values[index]; }
    
    public final String format(String[] opcodes) {
        StringBuffer sb = new StringBuffer();

        // The output has the form "[name 1 2]", with each operand preceded by one space.
        sb.append("[").append(OPCODES[type]);

        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                sb.append(" ");

                // operand 1 of instruction type 16 is an index into the given names
                if (type == 16 && i == 1) {
                    sb.append(opcodes[values[i]]);
                } else {
                    sb.append(values[i]);
                }
            }
        }

        sb.append("]");

        return sb.toString();
    }
}
