package com.tm.util;

public final class ByteValues {

	public static final byte[] CRLF = { 13, 10 };

	public static final byte[] DOUBLE_CRLF = { 13, 10, 13, 10 };
}
