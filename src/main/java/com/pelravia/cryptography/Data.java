package com.pelravia.cryptography;

public class Data
{
	// The 256-entry substitution table: a permutation of 0..255, i * 167 + 89 modulo 256 (an odd
	// multiplier visits every value once)
	private static final int[] key = new int[256];
	static {
		for (int i = 0; i < 256; i++) {
			key[i] = (i * 167 + 89) % 256;
		}
	}
	
	public static byte[] encrypt(byte[] data, byte key1)
	{
		int n = 0;
		byte[] _return = new byte[256];
		for (int i = 0; i < 256; i++) 
		{
            n = key[(key[key1 & 0xff] + i) % 256];
            _return[n] = (byte) key[(key[data[i] & 0xff] + n + key[key1 & 0xff]) % 256];
        }
		return _return;
	}
	
}
