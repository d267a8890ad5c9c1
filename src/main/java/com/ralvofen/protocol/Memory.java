package com.ralvofen.protocol;

public class Memory {
	public static final int SDPageSize		= 512;
}
