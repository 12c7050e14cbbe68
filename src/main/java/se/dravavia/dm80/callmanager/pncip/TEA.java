/*
 * Encrypts and decrypts whole byte arrays with XTEA, using a key that the constructor splits into
 * four words. encode and decode share readInt and writeInt to convert between bytes and words, and
 * both call checkLength first. Each result is a new array as long as the input.
 */
package se.dravavia.dm80.callmanager.pncip;

/**
 * XTEA block cipher (64-bit blocks, 128-bit key, 32 cycles), each 8-byte block on its own.
 * Words are read and written big-endian.
 */
public class TEA {

	private static final int DELTA = 0x9E3779B9;
	private static final int CYCLES = 32;

	private final int[] key = new int[4];

	/**
	 * @param key 16 bytes
	 */
	public TEA(byte[] key) {
		// A null or wrong-length key is rejected before any word is read.
		if (key == null || key.length != 16) {
			throw new IllegalArgumentException("XTEA key must be 16 bytes");
		}
		for (int i = 0; i < 4; i++) {
			this.key[i] = readInt(key, i * 4);
		}
	}

	/**
	 * @param plain length must be a multiple of 8
	 */
	public byte[] encode(byte[] plain) {
		checkLength(plain);
		byte[] out = new byte[plain.length];
		// An empty array passes checkLength and gives an empty result.
		for (int off = 0; off < plain.length; off += 8) {
			int v0 = readInt(plain, off);
			int v1 = readInt(plain, off + 4);
			int sum = 0;
			for (int i = 0; i < CYCLES; i++) {
				// Sums wrap in int arithmetic, and >>> shifts in zeros, so negative words are not
				// sign-extended.
				v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
				sum += DELTA;
				v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
			}
			writeInt(out, off, v0);
			writeInt(out, off + 4, v1);
		}
		return out;
	}

	/**
	 * @param encrypted length must be a multiple of 8
	 */
	public byte[] decode(byte[] encrypted) {
		checkLength(encrypted);
		byte[] out = new byte[encrypted.length];
		for (int off = 0; off < encrypted.length; off += 8) {
			int v0 = readInt(encrypted, off);
			int v1 = readInt(encrypted, off + 4);
			// DELTA * CYCLES wraps to the final sum that encode reaches, so the rounds are undone
			// in reverse order.
			int sum = DELTA * CYCLES;
			for (int i = 0; i < CYCLES; i++) {
				v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
				sum -= DELTA;
				v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
			}
			writeInt(out, off, v0);
			writeInt(out, off + 4, v1);
		}
		return out;
	}

	private static void checkLength(byte[] data) {
		if (data.length % 8 != 0) {
			throw new IllegalArgumentException("XTEA data length must be a multiple of 8, was " + data.length);
		}
	}

	private static int readInt(byte[] b, int off) {
		// Masking with 0xFF stops sign extension: bytes 01 02 03 04 give 0x01020304.
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	private static void writeInt(byte[] b, int off, int v) {
		// Each cast keeps the low eight bits, so the most significant byte is written first.
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}
}
