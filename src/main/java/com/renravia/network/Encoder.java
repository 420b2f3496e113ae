/*
 * XORs a buffer in place with a repeating key lined up to an absolute stream position, so any
 * chunk is encoded, or decoded, by the same call.
 */
package com.renravia.network;

public class Encoder {

	// XOR key placeholder; repeated from the file position onward
	private static byte[] key = new byte[]{
		0
	};

	public static void encode(byte[] cleartext, int position) {
		encode(cleartext, position, cleartext.length);
	}

	public static void encode(byte[] cleartext, int position, int length) {
		int count = position % key.length;
		for (int i = 0; i < length; i++) {
			cleartext[i] = (byte)(cleartext[i] ^ key[count]);
			count++;
			if (count == key.length) {
				count = 0;
			}
		}
	}

}
