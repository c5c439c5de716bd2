package unnamed;

/**
 * MD5 digest (RFC 1321) of a string's UTF-8 bytes: the 16-byte hashed password of the login packet
 * (JAD HashedPassword), its hex text form, and the short unique names of the image cache stores.
 * CLDC has no MessageDigest, so the digest is computed here.
 */
public final class Md5Digest {

    private static final int[] S = {
        7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
        5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
        4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
        6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21
    };

    private static final int[] K = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            // K[i] is the integer part of |sin(i+1)| × 2^32. Going through long keeps the low 32
            // bits, so values above 2^31 become negative ints with the same bits.
            K[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    public Md5Digest() {
    }

    /** The 16-byte MD5 digest of the UTF-8 bytes of text. */
    public byte[] digestText(String text) {
        return digest(StringUtils.encodeUtf8(StringUtils.nullToEmpty(text)));
    }

    /** The digest as 32 lower-case hex characters. */
    public String digestHex(String text) {
        byte[] d = digestText(text);
        StringBuffer sb = new StringBuffer(32);
        for (int i = 0; i < d.length; i++) {
            // The & 0xF drops the sign bits that the shift copies in from a negative byte.
            sb.append(Character.forDigit((d[i] >> 4) & 0xF, 16));
            sb.append(Character.forDigit(d[i] & 0xF, 16));
        }
        return sb.toString();
    }

    private static byte[] digest(byte[] message) {
        int messageLength = message.length;
        // Leaves room for the 0x80 byte and the 8-byte length. For example, 55 bytes fit in 1
        // block, while 56 bytes need 2.
        int blocks = ((messageLength + 8) >>> 6) + 1;
        byte[] padded = new byte[blocks << 6];
        System.arraycopy(message, 0, padded, 0, messageLength);
        // The rest of the padding is already zero from allocation.
        padded[messageLength] = (byte) 0x80;
        long bits = (long) messageLength << 3;
        for (int i = 0; i < 8; i++) {
            // The bit length is stored little-endian in the last 8 bytes.
            padded[padded.length - 8 + i] = (byte) (bits >>> (8 * i));
        }
        int a0 = 0x67452301, b0 = 0xefcdab89, c0 = 0x98badcfe, d0 = 0x10325476;
        int[] m = new int[16];
        for (int block = 0; block < blocks; block++) {
            int base = block << 6;
            for (int j = 0; j < 16; j++) {
                int p = base + (j << 2);
                // Each 32-bit word is assembled little-endian. The & 0xFF stops sign extension of
                // the bytes.
                m[j] = (padded[p] & 0xFF) | ((padded[p + 1] & 0xFF) << 8)
                        | ((padded[p + 2] & 0xFF) << 16) | ((padded[p + 3] & 0xFF) << 24);
            }
            int a = a0, b = b0, c = c0, d = d0;
            for (int i = 0; i < 64; i++) {
                int f, g;
                if (i < 16) {
                    f = (b & c) | (~b & d);
                    g = i;
                } else if (i < 32) {
                    f = (d & b) | (~d & c);
                    g = (5 * i + 1) & 15;
                } else if (i < 48) {
                    f = b ^ c ^ d;
                    g = (3 * i + 5) & 15;
                } else {
                    f = c ^ (b | ~d);
                    g = (7 * i) & 15;
                }
                // Rotates the registers: a takes the old d, d takes c, c takes b, and b takes the
                // new sum.
                int t = d;
                d = c;
                c = b;
                int x = a + f + K[i] + m[g];
                // S[i] lies between 4 and 23, so both shift amounts stay within 1 to 31.
                b = b + ((x << S[i]) | (x >>> (32 - S[i])));
                a = t;
            }
            a0 += a;
            b0 += b;
            c0 += c;
            d0 += d;
        }
        byte[] out = new byte[16];
        int[] h = {a0, b0, c0, d0};
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // The digest is a0, b0, c0, d0, each written little-endian.
                out[i * 4 + j] = (byte) (h[i] >>> (8 * j));
            }
        }
        return out;
    }
}
