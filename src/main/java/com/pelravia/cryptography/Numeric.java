/*
 * Turns a non-negative int and a key below 1296 into a nine-character code over a 36-symbol
 * alphabet. encrypt writes the absolute value as six base-36 digits, reorders them with jumble,
 * and shifts each through stringEncrypt by position and key. A checksum character of the
 * unshuffled digits is shifted the same way. The key's two base-36 digits go unshifted at the
 * front and end.
 */
package com.pelravia.cryptography;

public class Numeric
{
	// The 36-character key alphabet: a permutation of 0-9A-Z
	private static final char[] shortKey = "Q7M2XK9ZA4TD1HW8RF0JC6YN3GV5LPBESUIO".toCharArray();
	private static final char[] shortSet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	public static String encrypt(int input, int key)
	{
		char[] data = valueZip(Math.abs(input));
		// Output is key/36 as a shortKey character, six shifted digits, one shifted checksum, then
		// key%36; key/36 must stay below 36.
		String _return = shortKey[key/36] + 
		stringEncrypt(jumble(data, key), key) +
		stringEncrypt(getChecksum(data), key) +		
		shortKey[key % 36];
		return _return;
	}

	private static char getChecksum(char[] data)
	{
		int sum = 0;
		for (int i = 0; i < data.length; i++) 
		{
			int k = 0;
			while((shortSet[k] != data[i]) && (k < shortSet.length)) k++;
			sum += k;
        }
		// Sums digit values; "00002S" gives 2 + 28 = 30, so shortKey[30].
		return shortKey[sum % 36];
	}
	
	private static char[] jumble(char[] input, int key)
	{
		// Keys 0 and 1 make no swaps
		if (key <= 1)
		{
			return input;
		}
		int location = 0;
		char tmp;
		char[] _return = (char[])input.clone();
		// key - 1 swaps of neighbouring characters
		for (int i = 0; i != key - 1; i++)
		{
			// Swaps move left to right and wrap every length-1 steps; key 3 on "ABCDEF" gives
			// "BACDEF" then "BCADEF".
			location = i % (_return.length - 1);
        	tmp = _return[location];
        	_return[location] = _return[location + 1];
        	_return[location + 1] = tmp;
        }
		return _return;
	}
	
	private static String stringEncrypt(char input, int key)
	{
		return stringEncrypt(new char[]{input}, key);
	}
	
	private static String stringEncrypt(char[] input, int key)
	{
		int k = 0;
		char[] _return = new char[input.length];
		for (int i = 0; i < input.length; i++) 
		{
			k = 0;
			while((shortKey[k] != input[i]) && (k < shortKey.length)) k++;
			// Works on shortSet digits too, since shortKey holds the same 36 characters in another
			// order.
			_return[i] = shortKey[(k + i + key + 1) % 36];
        }
		return new String(_return);
	}
	
	/**
	 * For example 100 = 2*36 + 28 gives "00002S".
	 */
	private static char[] valueZip(int input)
	{
		int j = 0;
        int i = 0;
        double d = 0;
        char[] _return = "000000".toCharArray();
        // six base-36 digits, most significant first; j holds the remainder
        d = input;
        d = d / Math.pow(36, 5);
        i = (int)d;
        _return[0] = shortSet[i];
        j = input - i * (int)Math.pow(36, 5);
        d = j;
        d = d / Math.pow(36, 4);        
        i = (int)d;
        _return[1] = shortSet[i];
        j = j - i * (int)Math.pow(36, 4);
        d = j;
        d = d / Math.pow(36, 3);
        i = (int)d;
        _return[2] = shortSet[i];
        j = j - i * (int)Math.pow(36, 3);
        d = j;
        d = d / Math.pow(36, 2);
        i = (int)d;
        _return[3] = shortSet[i];
        j = j - i * (int)Math.pow(36, 2);
        d = j;
        d = d / Math.pow(36, 1);
        i = (int)d;
        _return[4] = shortSet[i];
        j = j - i * (int)Math.pow(36, 1);
        d = j;
        d = d / Math.pow(36, 0);
        i = (int)d;
        _return[5] = shortSet[i];
        return _return;
	}

}
