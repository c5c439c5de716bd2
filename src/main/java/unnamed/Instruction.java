/*
 * Decodes one bytecode instruction from a stream and prints its mnemonic: an opcode byte, an
 * operand count byte, then that many values, with the size of the operands picking the class.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class Instruction {
	/**
	 * Indexed by opcode, so an opcode byte of 4 prints as [ADD].
	 */
	public static final String[] OPCODES = new String[] {
		"END", "PUSH", "POP", "POPCONT", "ADD", "SUB", "MUL", "DIV",
		"MOD", "LSH", "RSH", "AND", "OR",	"XOR", "NOT", "MOVINT",
		"MOVSTR", "SWAPINT", "SWAPSTR", "COPYINT", "COPYSTR", "LOADINTVAR",
		"SAVEINTVAR", "LOADSTRVAR", "SAVESTRVAR", "LOADINTID", "SAVEINTID", "LOADSTRID",
		"SAVESTRID", "LOADINTIDX", "SAVEINTIDX", "LOADSTRIDX", "SAVESTRIDX", "JE",
		"JNE", "JL", "JLE", "JG", "JGE", "JMP",
		"SLEEP", "CALL", "RET", "CALLNATIVE", "TOSTR", "TOINT",
		"STRLEN", "STRCMP", "SUBSTR", "STRCAT", "STRREPLACE", "WAIT",
		"OPENTHREAD", "LBLTOINT"
	};

	public byte type;
	
	public Instruction(byte type) {
		this.type = type;
	}
	
	public static Instruction read(InputStream is) throws IOException {
		byte type = (byte) is.read();
		Instruction instruction;
		int length;
		if ((length = is.read()) == 0) {
			instruction = new Instruction(type);
		} else {
			int[] value = new int[length];
			boolean flag = false;
			for (int i = 0; i < length; i++) {
				value[i] = ArrayUtil.readValue(is);
				// Any operand above 0x7F selects the int form: operands 5 and 200 give an
				// IntInstruction, while 5 and 100 give a ByteInstruction.
				if (value[i] > 0x7F) {
					flag = true;
				}
			}
			if (flag) {
				instruction = new IntInstruction(type, value);
			} else {
				instruction = new ByteInstruction(type, value);
			}
		}
		return instruction;
	}
	
	public String format(String[] imports) {
		StringBuffer b = new StringBuffer();
		b.append("[").append(OPCODES[type]).append("]");
		return b.toString();
	}
	
	/**
	 * The base class carries no operands and reports 0 for every index.
	 */
	public byte getByteAt(int index) {
		return 0;
	}
	
	public int getIntAt(int index) {
		return 0;
	}

}
