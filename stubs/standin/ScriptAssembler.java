// Stand-in for the Morange server's page-script compiler: turns the assembler lines a page carries in
// <script type="text/x-morange"> into the script bytes that PageScript reads (sent as page widget 109,
// ScriptBlock, tag 1). One instruction a line, "; comment" lines and "name:" labels between them:
//   OPCODE operand...   OPCODE: a name of Instruction.OPCODES; operand: rN / sN = register N (int / string),
//                       "text" = an entry of the string table (MOVSTR), a number, or a label name (its index)
// e.g.  MOVSTR s0 "Loaded" / MOVSTR s1 "status" / MOVSTR s2 "text" / SAVESTRID s0 s1 s2 / MOVINT r0 1 /
//       LBLTOINT r1 onkey / MOVSTR s3 "setListener" / CALLNATIVE s3 / END / onkey: ...
// Bytes: u16 n, n x UTF (string table); u16 m, m x u16 (label -> instruction index; label 0 = the first line,
// where PageScript.run starts); u16 k, k x instruction
// (Instruction.read: opcode byte, operand count byte, one byte an operand; MOVINT's constant as big-endian bytes).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.Instruction;

public final class ScriptAssembler {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private ScriptAssembler() {
    }

    public static byte[] assemble(String source) throws IOException {
        List<String> strings = new ArrayList<String>(), labels = new ArrayList<String>();
        List<Integer> at = new ArrayList<Integer>(Arrays.asList(0)); // label 0: the start, run on load
        labels.add("");
        List<List<Integer>> code = new ArrayList<List<Integer>>();
        for (String line : source.split("\r?\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith(";")) {
                continue;
            }
            if (line.endsWith(":")) {
                at.set(index(labels, at, line.substring(0, line.length() - 1)), code.size());
                continue;
            }
            Matcher m = TOKEN.matcher(line);
            m.find();
            int op = Arrays.asList(Instruction.OPCODES).indexOf(m.group(2).toUpperCase());
            if (op < 0) {
                throw new IOException("unknown opcode: " + line);
            }
            List<Integer> in = new ArrayList<Integer>();
            in.add(op);
            while (m.find()) {
                String t = m.group(2);
                if (t == null) {
                    in.add(strings.contains(m.group(1)) ? strings.indexOf(m.group(1)) : strings.size());
                    if (!strings.contains(m.group(1))) {
                        strings.add(m.group(1));
                    }
                } else if (t.matches("[rs]\\d+")) {
                    in.add(Integer.parseInt(t.substring(1)));
                } else if (t.matches("-?\\d+")) {
                    int v = Integer.parseInt(t);
                    for (int shift = v < 0 ? 24 : 8 * ((32 - Integer.numberOfLeadingZeros(v) - 1) / 8); shift >= 0; shift -= 8) {
                        in.add((v >> shift) & 0xFF);
                    }
                } else {
                    in.add(index(labels, at, t));
                }
            }
            code.add(in);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(strings.size());
        for (String s : strings) {
            out.writeUTF(s);
        }
        out.writeShort(at.size());
        for (int a : at) {
            out.writeShort(a);
        }
        out.writeShort(code.size());
        for (List<Integer> in : code) {
            out.write(in.get(0));
            out.write(in.size() - 1);
            for (int i = 1; i < in.size(); i++) {
                out.write(in.get(i));
            }
        }
        return bytes.toByteArray();
    }

    private static int index(List<String> labels, List<Integer> at, String name) {
        if (!labels.contains(name)) {
            labels.add(name);
            at.add(0xFFFF);
        }
        return labels.indexOf(name);
    }
}
