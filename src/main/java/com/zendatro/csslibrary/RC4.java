/*
 * Implements the RC4 stream cipher: the constructor mixes the key into the permutation s, and
 * encrypt XORs data with keystream drawn from s. encrypt restarts i and j at 0 but permutes s in
 * place, so a second call on one instance uses different keystream; decrypting needs a new
 * instance built from the same key.
 */
package com.zendatro.csslibrary;

/**
 * RC4 流加密
 *
 */
public class RC4 {
	private final int[] s = new int[256];

	public RC4(byte[] key) {
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			// An empty key makes i % key.length divide by zero; & 0xff reads key bytes as 0..255.
			j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
			swap(i, j);
		}
	}

	/**
	 * 加密 (解密相同)
	 *
	 * @param data
	 * @return
	 */
	public byte[] encrypt(byte[] data) {
		byte[] out = new byte[data.length];
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			swap(i, j);
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}

	private void swap(int i, int j) {
		int t = s[i];
		s[i] = s[j];
		s[j] = t;
	}
}
