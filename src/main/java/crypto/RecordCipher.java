package crypto;

/**
 * The stream cipher of the saved records (RC4). It works in place and keeps the length; the same
 * key stream XORed twice gives the data back, so decrypt undoes encrypt. A null key means the
 * built-in key.
 */
public final class RecordCipher {
    private static final byte[] BUILT_IN_KEY = { 0x52, 0x61, 0x6c, 0x76, 0x2d, 0x50, 0x6b, 0x72, 0x13, 0x37, 0x5a, 0x0e };

    private RecordCipher() {
    }

    public static void encrypt(byte[] key, byte[] data, int offset, int length) {
        crypt(key == null ? BUILT_IN_KEY : key, data, offset, length);
    }

    public static void decrypt(byte[] key, byte[] data, int offset, int length) {
        crypt(key == null ? BUILT_IN_KEY : key, data, offset, length);
    }

    private static void crypt(byte[] key, byte[] data, int offset, int length) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = j + s[i] + key[i % key.length] & 255;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        for (int n = 0, i = 0, j = 0; n < length; n++) {
            i = i + 1 & 255;
            j = j + s[i] & 255;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            data[offset + n] ^= s[s[i] + s[j] & 255];
        }
    }
}
