package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import Main.MORANGE;

/**
 * Page script interpreter (page widget type 109, ScriptBlock; push messages).
 *
 * Script bytes (DataInputStream): u16 n, n x UTF string table; u16 m, m x u16 label (instruction
 * index); u16 k, k x Instruction (Instruction.read: opcode byte, operand count byte, operand bytes).
 * Label 0 is the main program, run by run() on its own thread. A register frame is a ScriptFrame:
 * values[] = int registers, names[] = string registers, count = label to start from.
 * Operands are register numbers unless noted: s = string table index (MOVSTR only, as IntInstruction.format and
 * ByteInstruction.format show; other names come from string registers), l = label index, k = constant.
 *
 * END | PUSH a (push int a and str a) | POP a | POPCONT (drop top) | ADD..XOR a b c (a = b op c) |
 * NOT a b | MOVINT a k.. (big-endian constant bytes) | MOVSTR a s | SWAPINT/SWAPSTR a b |
 * COPYINT/COPYSTR a b (a = b) | LOADINTVAR/SAVEINTVAR/LOADSTRVAR/SAVESTRVAR a n (session variable named str n) |
 * LOADINTID/SAVEINTID/LOADSTRID/SAVESTRID a n p (property str p of the page item named str n) |
 * LOADINTIDX/SAVEINTIDX/LOADSTRIDX/SAVESTRIDX a i p (property str p of the item at index int i) |
 * JE/JNE/JL/JLE/JG/JGE a b l | JMP l | SLEEP a (ms) | CALL l | RET | CALLNATIVE n (the native named by str n:
 * arguments in int/str registers 0.., result in int/str register 0) | TOSTR a b | TOINT a b |
 * STRLEN a b | STRCMP a b c | SUBSTR a b c d (a = b.substring(c, d)) | STRCAT a b c |
 * STRREPLACE a b c d | WAIT a (ms, 0 = until notify) | OPENTHREAD l | LBLTOINT a l.
 *
 * Event hooks (registered by the native setListener(kind, label), ItemListScreen.setListener):
 * 1 key (int0 key, int1 game action, str0 key name; returns int0 != 0), 2 click (int0 item index,
 * str0 item name; returns int0 != 0), 3 focus, 4 blur, 5 selected (int0 index, str0 name), 6 paint
 * (drawing natives allowed), 7 clear (page left). Hooks run on the caller's thread, limited in steps.
 */
public final class PageScript implements Runnable {
    /** Session-wide script variables. */
    private static final ScriptSession session = new ScriptSession();
    /**
     * One generator is shared by every script, for the "random" native.
     */
    private static final Random random = new Random();
    /**
     * Step limit for hook runs. A hook that loops then throws "too many steps" instead of blocking
     * the thread that called it.
     */
    private static final int HOOK_STEPS = 20000;

    public WebPageCanvas owner;
    /** Frame used by run(): count = start label, registers = arguments. */
    public ScriptFrame slots = new ScriptFrame(null);

    private String[] strings;
    private int[] labels;
    private Instruction[] code;
    /**
     * Indexed by hook kind 1..7, so index 0 is unused. -1 means no hook is registered.
     */
    private final int[] hooks = {-1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Volatile because onClear clears it from another thread while execute loops read it before
     * each instruction.
     */
    private volatile boolean running = true;
    private final Object waitLock = new Object();
    private Graphics graphics;

    /**
     * The three tables must appear in this order: strings, labels, instructions. A short stream
     * throws IOException and no script is built.
     */
    public PageScript(WebPageCanvas owner, InputStream input) throws IOException {
        this.owner = owner;
        DataInputStream in = new DataInputStream(input);
        int n = in.readUnsignedShort();
        this.strings = new String[n];
        for (int i = 0; i < n; i++) {
            this.strings[i] = in.readUTF();
        }
        n = in.readUnsignedShort();
        this.labels = new int[n];
        for (int i = 0; i < n; i++) {
            this.labels[i] = in.readUnsignedShort();
        }
        n = in.readUnsignedShort();
        this.code = new Instruction[n];
        for (int i = 0; i < n; i++) {
            this.code[i] = Instruction.read(in);
        }
    }

    /** Runs the code from label slots.count with a copy of slots as registers. */
    public final void run() {
        ScriptFrame frame = new ScriptFrame(this.slots);
        int label = this.slots.count;
        // Marks this script as pending while it runs. The finally block clears the mark only if it
        // is still this script, so a later script that replaced it keeps its mark.
        synchronized (session) {
            session.pending = this;
        }
        try {
            // No step limit (-1), so SLEEP and WAIT really block on this thread.
            execute(frame, label, -1);
        } catch (Throwable t) {
            MORANGE.instance.console.logLine("PL: " + t);
        } finally {
            synchronized (session) {
                if (session.pending == this) {
                    session.pending = null;
                }
            }
        }
    }

    // ------------------------------------------------------------------ hooks

    public final boolean onKey(int key, int action, String keyName) {
        ScriptFrame frame = new ScriptFrame(null);
        frame.values[0] = key;
        frame.values[1] = action;
        frame.names[0] = keyName;
        return hook(1, frame);
    }

    public final boolean onClick(Object item) {
        return hook(2, itemFrame(item));
    }

    public final void onFocus(Object item) {
        hook(3, itemFrame(item));
    }

    public final void onBlur(Object item) {
        hook(4, itemFrame(item));
    }

    public final void onSelected(Object item) {
        hook(5, itemFrame(item));
    }

    public final void paint(Graphics g) {
        // Graphics is set only while the paint hook runs. Outside it, the drawing natives see g ==
        // null and fall through to the unknown-native log.
        this.graphics = g;
        try {
            hook(6, new ScriptFrame(null));
        } finally {
            this.graphics = null;
        }
    }

    /** The page is cleared: runs the clear hook and stops the running code. */
    public final void onClear() {
        // The clear hook must run before running is cleared, because hook() returns at once once
        // running is false. The notify then wakes any WAIT so its loop can see the stop.
        hook(7, new ScriptFrame(null));
        this.running = false;
        synchronized (this.waitLock) {
            this.waitLock.notifyAll();
        }
    }

    private ScriptFrame itemFrame(Object item) {
        ScriptFrame frame = new ScriptFrame(null);
        // Stays -1, and str0 keeps its default, when the item is not a WidgetBase or there is no
        // owner page.
        frame.values[0] = -1;
        if (item instanceof WidgetBase && this.owner != null) {
            frame.values[0] = this.owner.items.indexOf(item);
            frame.names[0] = ((WidgetBase) item).name;
        }
        return frame;
    }

    private boolean hook(int kind, ScriptFrame frame) {
        int label = this.hooks[kind];
        // With no hook or a stopped script, the event counts as not handled.
        if (label < 0 || !this.running) {
            return false;
        }
        try {
            execute(frame, label, HOOK_STEPS);
            return frame.values[0] != 0;
        } catch (Throwable t) {
            MORANGE.instance.console.logLine("PLH: " + t);
            return false;
        }
    }

    // ------------------------------------------------------------------ interpreter

    private int target(int label) {
        // An out-of-range label maps to code.length, which ends the execute loop. A jump or call
        // to an unknown label therefore ends the run.
        if (label < 0 || label >= this.labels.length) {
            return this.code.length;
        }
        return this.labels[label];
    }

    private static int op(Instruction in, int i) {
        // Operands are read as unsigned bytes, so register numbers and constants range 0..255.
        return in.getIntAt(i) & 0xFF;
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    /**
     * calls holds return addresses and stack holds int/string pairs; both are local to this run.
     * maxSteps < 0 means no limit and lets SLEEP and WAIT block.
     */
    private void execute(ScriptFrame f, int label, int maxSteps) throws Exception {
        int[] r = f.values;
        String[] s = f.names;
        Vector calls = new Vector();
        Vector stack = new Vector();
        int pc = target(label);
        int steps = 0;
        // The loop also ends when onClear clears running, or when pc leaves the code.
        while (this.running && pc >= 0 && pc < this.code.length) {
            if (maxSteps >= 0 && ++steps > maxSteps) {
                throw new Exception("too many steps");
            }
            Instruction in = this.code[pc++];
            switch (in.type) {
                case 0: // END
                    return;
                case 1: // PUSH
                    // PUSH adds the int first and then the string, so POP removes them in reverse.
                    // Each pair takes two stack slots.
                    stack.addElement(new Integer(r[op(in, 0)]));
                    stack.addElement(s[op(in, 0)]);
                    break;
                case 2: // POP
                    // On an empty stack lastElement throws NoSuchElementException, which ends the
                    // run.
                    s[op(in, 0)] = (String) stack.lastElement();
                    stack.removeElementAt(stack.size() - 1);
                    r[op(in, 0)] = ((Integer) stack.lastElement()).intValue();
                    stack.removeElementAt(stack.size() - 1);
                    break;
                case 3: // POPCONT
                    stack.removeElementAt(stack.size() - 1);
                    stack.removeElementAt(stack.size() - 1);
                    break;
                case 4: r[op(in, 0)] = r[op(in, 1)] + r[op(in, 2)]; break;
                case 5: r[op(in, 0)] = r[op(in, 1)] - r[op(in, 2)]; break;
                case 6: r[op(in, 0)] = r[op(in, 1)] * r[op(in, 2)]; break;
                // Division and remainder by zero give 0 instead of throwing ArithmeticException.
                case 7: r[op(in, 0)] = r[op(in, 2)] == 0 ? 0 : r[op(in, 1)] / r[op(in, 2)]; break;
                case 8: r[op(in, 0)] = r[op(in, 2)] == 0 ? 0 : r[op(in, 1)] % r[op(in, 2)]; break;
                // Java uses only the low 5 bits of the shift count, so a count of 33 shifts by 1.
                case 9: r[op(in, 0)] = r[op(in, 1)] << r[op(in, 2)]; break;
                case 10: r[op(in, 0)] = r[op(in, 1)] >> r[op(in, 2)]; break;
                case 11: r[op(in, 0)] = r[op(in, 1)] & r[op(in, 2)]; break;
                case 12: r[op(in, 0)] = r[op(in, 1)] | r[op(in, 2)]; break;
                case 13: r[op(in, 0)] = r[op(in, 1)] ^ r[op(in, 2)]; break;
                case 14: r[op(in, 0)] = ~r[op(in, 1)]; break;
                case 15: { // MOVINT a k..
                    int v = 0;
                    // values.length includes the target register at index 0, so the constant bytes
                    // start at 1. Operands (a, 0x01, 0x02) give 0x0102 = 258. Beyond four bytes
                    // only the last four are kept. Other instruction types give count 1 and load
                    // 0.
                    int count = (in instanceof IntInstruction) ? ((IntInstruction) in).values.length
                            : (in instanceof ByteInstruction) ? ((ByteInstruction) in).values.length : 1;
                    for (int i = 1; i < count; i++) {
                        v = (v << 8) | op(in, i);
                    }
                    r[op(in, 0)] = v;
                    break;
                }
                // Operand 1 indexes the string table directly; an out-of-range index throws.
                case 16: s[op(in, 0)] = this.strings[op(in, 1)]; break;
                case 17: { int a = op(in, 0), b = op(in, 1); int t = r[a]; r[a] = r[b]; r[b] = t; break; }
                case 18: { int a = op(in, 0), b = op(in, 1); String t = s[a]; s[a] = s[b]; s[b] = t; break; }
                case 19: r[op(in, 0)] = r[op(in, 1)]; break;
                case 20: s[op(in, 0)] = s[op(in, 1)]; break;
                case 21: { // LOADINTVAR
                    Object v;
                    synchronized (session) {
                        // A null name is looked up as "". A missing variable, or one stored as a
                        // string, reads as 0.
                        v = session.entries.get(str(s[op(in, 1)]));
                    }
                    r[op(in, 0)] = v instanceof Integer ? ((Integer) v).intValue() : 0;
                    break;
                }
                case 22:
                    synchronized (session) {
                        // Operand 0 holds the value and operand 1 the register with the variable
                        // name. Saving replaces a string stored under the same name.
                        session.entries.put(str(s[op(in, 1)]), new Integer(r[op(in, 0)]));
                    }
                    break;
                case 23: { // LOADSTRVAR
                    Object v;
                    synchronized (session) {
                        v = session.entries.get(str(s[op(in, 1)]));
                    }
                    s[op(in, 0)] = v instanceof String ? (String) v : "";
                    break;
                }
                case 24:
                    synchronized (session) {
                        session.entries.put(str(s[op(in, 1)]), str(s[op(in, 0)]));
                    }
                    break;
                case 25: case 26: case 27: case 28: // by item name
                    // type - 25 (or type - 29 below) gives the property() kind 0..3. A missing
                    // item loads 0 or "" and ignores saves.
                    property(in.type - 25, r, s, op(in, 0), named(s[op(in, 1)]), str(s[op(in, 2)]));
                    break;
                case 29: case 30: case 31: case 32: // by item index
                    property(in.type - 29, r, s, op(in, 0), indexed(r[op(in, 1)]), str(s[op(in, 2)]));
                    break;
                // Operand 2 of a conditional jump is a label index, not a register.
                case 33: if (r[op(in, 0)] == r[op(in, 1)]) pc = target(op(in, 2)); break;
                case 34: if (r[op(in, 0)] != r[op(in, 1)]) pc = target(op(in, 2)); break;
                case 35: if (r[op(in, 0)] < r[op(in, 1)]) pc = target(op(in, 2)); break;
                case 36: if (r[op(in, 0)] <= r[op(in, 1)]) pc = target(op(in, 2)); break;
                case 37: if (r[op(in, 0)] > r[op(in, 1)]) pc = target(op(in, 2)); break;
                case 38: if (r[op(in, 0)] >= r[op(in, 1)]) pc = target(op(in, 2)); break;
                case 39: pc = target(op(in, 0)); break;
                case 40: // SLEEP
                    // Ignored in hooks so they never block the caller's thread.
                    if (maxSteps < 0) {
                        Thread.sleep(Math.max(0, r[op(in, 0)]));
                    }
                    break;
                case 41: // CALL
                    // The return address is the instruction after CALL. RET with no pending call
                    // ends the run.
                    calls.addElement(new Integer(pc));
                    pc = target(op(in, 0));
                    break;
                case 42: // RET
                    if (calls.isEmpty()) {
                        return;
                    }
                    pc = ((Integer) calls.lastElement()).intValue();
                    calls.removeElementAt(calls.size() - 1);
                    break;
                case 43:
                    // The native's name comes from a string register. Arguments and results use
                    // registers 0 and up of this same frame.
                    callNative(s[op(in, 0)], r, s);
                    break;
                case 44: s[op(in, 0)] = String.valueOf(r[op(in, 1)]); break;
                // Surrounding whitespace is trimmed before parsing.
                case 45: r[op(in, 0)] = StringUtils.parseIntOr(str(s[op(in, 1)]).trim(), 10, 0); break;
                case 46: r[op(in, 0)] = str(s[op(in, 1)]).length(); break;
                // compareTo returns the character or length difference, not only -1, 0 or 1.
                case 47: r[op(in, 0)] = str(s[op(in, 1)]).compareTo(str(s[op(in, 2)])); break;
                case 48: { // SUBSTR a b c d
                    String v = str(s[op(in, 1)]);
                    // Both bounds are clamped into the string and to is never below from. For
                    // "hello": c=3, d=1 gives ""; c=-2, d=99 gives "hello".
                    int from = Math.max(0, Math.min(v.length(), r[op(in, 2)]));
                    int to = Math.max(from, Math.min(v.length(), r[op(in, 3)]));
                    s[op(in, 0)] = v.substring(from, to);
                    break;
                }
                case 49: s[op(in, 0)] = str(s[op(in, 1)]) + str(s[op(in, 2)]); break;
                case 50: s[op(in, 0)] = StringUtils.replaceAll(str(s[op(in, 1)]), str(s[op(in, 2)]), str(s[op(in, 3)])); break;
                case 51: // WAIT
                    if (maxSteps < 0) {
                        synchronized (this.waitLock) {
                            // running is read under waitLock, and onClear notifies under the same
                            // lock after clearing it. A wait that starts before the clear is
                            // therefore always woken.
                            if (this.running) {
                                int ms = r[op(in, 0)];
                                // A value of 0 or less waits until a notify or onClear.
                                this.waitLock.wait(ms > 0 ? ms : 0);
                            }
                        }
                    }
                    break;
                case 52: { // OPENTHREAD l
                    // The new thread starts at the label with a frame built from the current
                    // registers and no step limit. It shares running, so onClear stops it too.
                    final ScriptFrame copy = new ScriptFrame(f);
                    final int start = op(in, 0);
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                execute(copy, start, -1);
                            } catch (Throwable t) {
                                MORANGE.instance.console.logLine("PLT: " + t);
                            }
                        }
                    }).start();
                    break;
                }
                // Stores the label number itself, not its instruction index.
                case 53: r[op(in, 0)] = op(in, 1); break;
                default:
                    // run, hook or the thread wrapper logs this and stops.
                    throw new Exception("bad opcode " + in.type);
            }
        }
    }

    private WidgetBase named(String name) {
        WebPageCanvas page = this.owner;
        if (page == null || name == null) {
            return null;
        }
        Object item = page.itemsByName.get(name);
        return item instanceof WidgetBase ? (WidgetBase) item : null;
    }

    private WidgetBase indexed(int index) {
        WebPageCanvas page = this.owner;
        if (page == null) {
            return null;
        }
        // The bounds check and the read happen under one lock on page.items.
        synchronized (page.items) {
            if (index < 0 || index >= page.items.size()) {
                return null;
            }
            Object item = page.items.elementAt(index);
            return item instanceof WidgetBase ? (WidgetBase) item : null;
        }
    }

    /** kind: 0 load int, 1 save int, 2 load string, 3 save string. */
    private static void property(int kind, int[] r, String[] s, int reg, WidgetBase item, String key) {
        switch (kind) {
            case 0:
                r[reg] = item == null ? 0 : item.getIntProperty(key);
                break;
            case 1:
                if (item != null) {
                    item.setIntProperty(key, r[reg]);
                }
                break;
            case 2:
                s[reg] = item == null ? "" : str(item.getProperty(key));
                break;
            default:
                if (item != null) {
                    item.setProperty(key, str(s[reg]));
                }
                break;
        }
    }

    // ------------------------------------------------------------------ natives

    private void callNative(String name, int[] r, String[] s) {
        WebPageCanvas page = this.owner;
        Graphics g = this.graphics;
        // int0 is the kind and int1 the label. Kinds 1..7 are accepted, but only 1..6 are
        // registered with the page; kind 7 is called directly by onClear.
        if ("setListener".equals(name)) {
            int kind = r[0];
            if (kind >= 1 && kind < this.hooks.length) {
                this.hooks[kind] = r[1];
                if (page != null && kind <= 6) {
                    page.setListener((byte) kind, this);
                }
            }
        } else if ("removeListener".equals(name)) {
            int kind = r[0];
            if (kind >= 1 && kind < this.hooks.length) {
                this.hooks[kind] = -1;
                if (page != null && kind <= 6) {
                    page.setListener((byte) kind, null);
                }
            }
        } else if ("openUrl".equals(name)) {
            if (page != null) {
                page.openLink(page.resolveUrl(str(s[0])));
            }
        } else if ("repaint".equals(name)) {
            if (page != null) {
                page.markBufferDirty();
                page.refreshDisplay();
            }
        } else if ("layout".equals(name)) {
            if (page != null) {
                page.requestLayout();
            }
        } else if ("getItemCount".equals(name)) {
            r[0] = page == null ? 0 : page.items.size();
        } else if ("getSelectedIndex".equals(name)) {
            r[0] = page == null ? -1 : page.selectedIndex;
        } else if ("setSelectedIndex".equals(name)) {
            if (page != null) {
                page.selectItem(r[0]);
                page.refreshDisplay();
            }
        } else if ("getUrl".equals(name)) {
            s[0] = page == null ? "" : str(page.getUrl());
        } else if ("showMessage".equals(name)) {
            if (page != null) {
                page.showMessage(str(s[0]));
            }
        } else if ("log".equals(name)) {
            MORANGE.instance.console.logLine(str(s[0]));
        } else if ("time".equals(name)) {
            // Seconds fit in an int. millis below keeps only the low 32 bits and wraps, so only
            // differences are meaningful.
            r[0] = (int) (System.currentTimeMillis() / 1000L);
        } else if ("millis".equals(name)) {
            r[0] = (int) System.currentTimeMillis();
        } else if ("random".equals(name)) {
            // A positive bound clears the sign bit, then takes the remainder, giving 0..bound-1.
            // Otherwise the result is any int, negatives included.
            r[0] = r[0] > 0 ? (random.nextInt() & 0x7fffffff) % r[0] : random.nextInt();
        } else if ("screenWidth".equals(name)) {
            r[0] = Screen.screenWidth;
        } else if ("screenHeight".equals(name)) {
            r[0] = Screen.screenHeight;
        } else if ("notify".equals(name)) {
            synchronized (this.waitLock) {
                this.waitLock.notifyAll();
            }
        } else if (g != null && "setColor".equals(name)) {
            g.setColor(r[0]);
        } else if (g != null && "fillRect".equals(name)) {
            g.fillRect(r[0], r[1], r[2], r[3]);
        } else if (g != null && "drawRect".equals(name)) {
            g.drawRect(r[0], r[1], r[2], r[3]);
        } else if (g != null && "drawLine".equals(name)) {
            g.drawLine(r[0], r[1], r[2], r[3]);
        } else if (g != null && "drawString".equals(name)) {
            // Text is anchored at its top-left corner.
            g.drawString(str(s[0]), r[0], r[1], Graphics.TOP | Graphics.LEFT);
        } else {
            MORANGE.instance.console.logLine("PL native? " + name);
        }
    }
}
