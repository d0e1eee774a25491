/*
 * Static helpers that gzip and un-gzip byte arrays, parse semicolon-separated server entries into
 * ServerConfig objects, and format durations, byte sizes and timestamps as text. A 64-bit CRC
 * register, built from polynomial and topBit, is used three ways: as a checksum over bytes, as a
 * keystream that xorKeystream steps one bit at a time from a caller's key, and as a keystream that
 * xorWithTable steps one byte at a time using the tables filled in the static block.
 * encodeWithChecksum Base64-encodes a request behind a SHA-1 hex prefix, and toBytes fetches bytes
 * through ServerClient.
 */
package com.tm.util;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.ServerConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CodecUtils {

	public enum ByteUnit {
		B, KB, MB, GB,
	}

	private final static long polynomial = 4823603603198064275L;

	/**
	 * An all-ones starting register, so an empty input to crc64Hex yields "ffffffffffffffff".
	 */
	private final static long crcInit = 0xffffffffffffffffL;

	/**
	 * Masks bit 63, which is tested before each left shift to decide whether the polynomial is
	 * folded in.
	 */
	private final static long topBit = 0x8000000000000000L;

	/**
	 * Entry i holds the register after eight bit steps that start from i in the top byte and zeros
	 * below, so one lookup replaces eight steps.
	 */
	private final static long crcTable[] = new long[256];

	/**
	 * Entry i collects the eight top bits seen during those steps, with the first bit highest;
	 * this matches the key byte xorKeystream derives from a register whose top byte is i.
	 */
	private final static byte crcByteTable[] = new byte[256];

	static {
		for (int i = 0; i < crcTable.length; ++i) {
			// Placing i in the top byte means its bits reach topBit in order from highest to
			// lowest.
			long crcVar = (long) i << 56;
			byte crcByteVar = 0;

			for (int j = 0; j < 8; ++j) {
				crcByteVar <<= 1;
				if ((crcVar & topBit) != 0) {
					crcByteVar |= 1;
					crcVar = (crcVar << 1) ^ polynomial;
				} else {
					crcVar <<= 1;
				}
			}

			crcTable[i] = crcVar;
			crcByteTable[i] = crcByteVar;
		}
	}

	/**
	 * US symbols fix the decimal separator to a dot whatever the device locale.
	 */
	private final static DecimalFormat decimalFormat = new DecimalFormat("#####.##",
			new DecimalFormatSymbols(Locale.US));

	private final static DecimalFormat integerFormat = new DecimalFormat("###", new DecimalFormatSymbols(Locale.US));

	private final static DecimalFormat oneDecimalFormat = new DecimalFormat("##.#",
			new DecimalFormatSymbols(Locale.US));

	private final static DecimalFormat groupedFormat = new DecimalFormat("#,###");

	private static Boolean cachedResult = null;

	/**
	 * In formatBytes, SECOND selects up to two decimals; any other value selects the compact
	 * integer-or-one-decimal form.
	 */
	public static final class FormatMode {
		public final static int FIRST = 1, SECOND = 2;

		private final static int[] VALUES = new int[] { FIRST, SECOND };

		protected FormatMode() {
		}
	}

	public static final class Flags {
		public final static int FIRST = 1, SECOND = 2;

		private final static int[] VALUES = new int[] { FIRST, SECOND };

		public static int[] getValues() {
			// Returns a copy, so callers cannot change VALUES.
			return VALUES.clone();
		}

		protected Flags() {
		}
	}

	protected static byte[] compress(byte[] input) {
		final ByteArrayOutputStream bao = new ByteArrayOutputStream(input.length);
		try {
			GZIPOutputStream go = new GZIPOutputStream(bao);
			go.write(input);
			// finish writes the gzip trailer into bao without closing it; if writing fails, only
			// the bytes written so far are returned.
			go.finish();
		} catch (Exception ex) {
			// ignore
		}
		return bao.toByteArray();
	}

	public static byte[] decompress(byte[] input) {
		final ByteArrayInputStream bi = new ByteArrayInputStream(input);
		// This is only a starting capacity; the stream grows as needed.
		final ByteArrayOutputStream bo = new ByteArrayOutputStream(input.length * 10);
		byte[] f = null;

		try {
			final GZIPInputStream gis = new GZIPInputStream(new BufferedInputStream(bi));

			int count = 0;
			final byte data[] = new byte[10000];
			// Stops at end of stream, where read returns -1.
			while ((count = gis.read(data)) > 0) {
				bo.write(data, 0, count);
			}
			gis.close();
			f = bo.toByteArray();
		} catch (Exception ex) {
			// no need to log
		}
		// Null when the input is not valid gzip or reading fails.
		return f;
	}

	public static ServerConfig[] parseCells(String[] cells) {
		ServerConfig[] parsedCells;
		if (null != cells && 0 != cells.length) {
			parsedCells = new ServerConfig[cells.length];
			for (int i = 0; i < cells.length; ++i) {
				// Fields are zip;addr;port;addrTest, so "3;host;443" becomes ServerConfig(3,
				// "host", 443, null). A one-field entry leaves addr null and its slot stays null,
				// so the result keeps the input length.
				final String packedCells[] = cells[i].split(";");
				if (null != packedCells && 0 < packedCells.length) {
					final int packedCellsLength = packedCells.length;
					try {
						String addr = null;
						int zip = 0;
						if (1 < packedCellsLength) {
							try {
								zip = Integer.parseInt(packedCells[0]);
							} catch (Exception e) {
								// Values defaults to zero.
							}
							addr = packedCells[1];
						}

						int port = 0;
						if (2 < packedCellsLength) {
							try {
								if (null != packedCells[2] && 0 < packedCells[2].length()) {
									port = Integer.parseInt(packedCells[2]);
								}
							} catch (Exception e) {
								// Values defaults to zero.
							}
						}

						String addrTest = null;
						if (3 < packedCellsLength) {
							addrTest = packedCells[3];
						}

						if (null != addr && 0 < addr.length()) {
							parsedCells[i] = new ServerConfig(zip, addr, port, addrTest);
						}
					} catch (Exception e) {
						CoreMediator.logError(e);
					}
				}
			}
		} else {
			// A null or empty list yields one default ServerConfig instead of an empty array.
			parsedCells = new ServerConfig[] { new ServerConfig() };
		}
		return parsedCells;
	}

	public static String[] getStringArray(JSONObject obj, String id, String[] lastKnownStringArray) {
		if (null != obj && obj.has(id)) {
			try {
				final JSONArray array = obj.getJSONArray(id);
				final int arrayCount = array.length();
				final String[] stringArray = new String[arrayCount];
				for (int i = 0; i < arrayCount; ++i) {
					stringArray[i] = array.getString(i);
				}
				// The fallback is replaced only after every element was read, so a failure never
				// returns a partial array.
				lastKnownStringArray = stringArray;
			} catch (Exception e1) {
				// ignore
			}
		}
		return lastKnownStringArray;
	}

	/**
	 * Rounds currentSize up to min plus a multiple of step, e.g. (23, 10, 5): 23 - 10 = 13, 13 % 5
	 * = 3, so 23 + 2 = 25. A size of 10 or less returns 10, and a size of 0 or below returns 0.
	 */
	public static int alignUp(int currentSize, int min, int step) {
		if (currentSize > 0) {
			min = Math.max(min, 1);
			step = Math.max(step, 1);
			if (currentSize <= min) {
				currentSize = min;
			} else {
				final int value = currentSize - min;
				final int rest = value % step;
				if (rest > 0) {
					currentSize += step - rest;
				}
			}
		} else {
			currentSize = 0;
		}
		return currentSize;
	}

	public static String formatDuration(final double seconds) {
		// 3725 s gives 1, 2 and 5, printed as "01:02:05"; 59 s gives "00:59". Hours appear only
		// when non-zero and do not wrap at 24.
		final int hours = (int) Math.floor(seconds / 3600.0);
		final int minutes = (int) Math.floor((seconds % 3600.0) / 60.0);
		final int secs = (int) Math.floor((seconds % 3600.0) % 60.0);

		String text = "";
		if (hours > 0) {
			text += padTwo(hours) + ":";
		}
		if (minutes > 0) {
			text += padTwo(minutes) + ":";
		} else {
			// keep minutes present independent from hours
			text += "00:";
		}
		if (secs > 0) {
			text += padTwo(secs);
		} else {
			text += "00";
		}
		return text;
	}

	private static String padTwo(int value) {
		if (value < 10) {
			return "0" + value;
		} else {
			return String.valueOf(value);
		}
	}

	public static byte[] sha1Hex(byte[] data) {
		try {
			final MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(data);
			final byte[] buffer = md.digest();
			final StringBuilder sb = new StringBuilder(buffer.length * 2);
			for (int i = 0; i < buffer.length; i++) {
				// Pads values below 0x10 so each byte takes two lowercase hex digits, giving 40
				// characters for SHA-1; an empty array is returned on failure.
				if ((buffer[i] & 0xff) < 0x10) {
					sb.append("0");
				}
				sb.append(Long.toString(buffer[i] & 0xff, 16));
			}
			return sb.toString().getBytes();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	public static long dayStart(final long timestamp) {
		final TimeZone timeZone = TimeZone.getDefault();
		final long offset = timeZone.getOffset(timestamp);
		final long localTimeStamp = timestamp + offset;
		// Moves to local wall time, truncates to a multiple of MILLIS_PER_DAY and moves back,
		// using the offset in force at timestamp.
		return localTimeStamp - localTimeStamp % DateUtils2.MILLIS_PER_DAY - offset;
	}

	public static String formatTimeWithOffset(final long timestamp) {
		final TimeZone timeZone = TimeZone.getDefault();
		final int offset = timeZone.getOffset(timestamp);
		// Timestamp 255 with offset 3600000 gives "ff#36ee80"; negative offsets print as
		// eight-digit two's complement.
		return Long.toHexString(timestamp) + '#' + Integer.toHexString(offset);
	}

	public static String toHex(final long l) {
		return Long.toHexString(l);
	}

	public static String formatDate(Date d) {
		if (d == null)
			return "null";
		else
			return formatTimeWithOffset(d.getTime());
	}

	public static String formatBytes(double data, int mode) {
		final double dataSize = Math.abs(data);

		String unitName;
		ByteUnit unit;

		// Thresholds test the absolute value, but the sign is kept; e.g. 1536 becomes 1.5 KB, and
		// 20480 becomes "20 KB".
		if (dataSize < 1024) {
			unit = ByteUnit.B;
		} else if (dataSize < 1024 * 1024) {
			data = data / 1024;
			unit = ByteUnit.KB;
		} else if (dataSize < 1024 * 1024 * 1024) {
			data = data / (1024 * 1024);
			unit = ByteUnit.MB;
		} else {
			data = data / (1024 * 1024 * 1024);
			unit = ByteUnit.GB;
		}

		unitName = unit.name();
		final String value;
		if (mode == FormatMode.SECOND) {
			value = decimalFormat.format(data);
		} else {
			if (unit != ByteUnit.B && data < 10) {
				value = oneDecimalFormat.format(data);
			} else {
				value = integerFormat.format(data);
			}
		}
		return value + " " + unitName;
	}

	public static byte encodeHexLength(final Formatter buffer, long size, byte flags) {
		if (size < 0) {
			size = Long.MAX_VALUE;
		}
		// The caller's flags move up two bits; the low two bits record the hex width written: 0
		// for none (size 0), 1 for 4 digits, 2 for 8, 3 for 16. Size 300 with flags 1 writes
		// "012c" and returns 5. Negative sizes are treated as Long.MAX_VALUE.
		flags = (byte) (flags << 2);
		if (size > 0) {
			if (size <= 0xFFFF) {
				flags |= 1;
				buffer.format("%04x", size);
			} else if (size <= 0xFFFFffffL) {
				flags |= 2;
				buffer.format("%08x", size);
			} else {
				flags |= 3;
				buffer.format("%016x", size);
			}
		}
		return flags;
	}

	public static String crc64Hex(String str, int type) {
		byte[] b;
		// Type 0 reads the string as hex, 1 as UTF-8, anything else in the default charset.
		if (type == 0) {
			b = hexToBytes(str);
		} else if (type == 1) {
			try {
				b = str.getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				b = str.getBytes();
			}
		} else {
			b = str.getBytes();
		}
		final int length = b.length;

		long crc = crcInit;
		final int end = 0 + length;
		for (int i = 0; i < end; ++i) {
			byte c = b[i];
			for (int j = 0; j < 8; ++j) {
				boolean bit = (c & 0x80) != 0;
				c <<= 1;
				boolean topBitSet = ((crc & topBit) != 0);
				crc <<= 1;
				// Each input bit, taken highest first, is XORed with the outgoing top bit to
				// choose whether to fold in the polynomial; there is no final XOR.
				if (bit ^ topBitSet) {
					crc ^= polynomial;
				}
			}
		}
		return String.format("%016x", crc);
	}

	public static long crc64(String str) {
		// Same register walk as crc64Hex type 0, returned as a raw long.
		byte[] b = hexToBytes(str);
		final int length = b.length;

		long crc = crcInit;
		final int end = 0 + length;
		for (int i = 0; i < end; ++i) {
			byte c = b[i];
			for (int j = 0; j < 8; ++j) {
				boolean bit = (c & 0x80) != 0;
				c <<= 1;
				boolean topBitSet = ((crc & topBit) != 0);
				crc <<= 1;
				if (bit ^ topBitSet) {
					crc ^= polynomial;
				}
			}
		}
		return crc;
	}

	private static byte[] hexToBytes(String str) {
		final int l = str.length();
		// Expects an even length, two characters per byte with the high nibble first; an odd
		// length makes the last charAt throw.
		byte[] result = new byte[l / 2];
		for (int i = 0; i < l; i += 2) {
			int c = Character.digit(str.charAt(i), 16);
			int c1 = Character.digit(str.charAt(i + 1), 16);

			result[i / 2] = (byte) ((c << 4) + c1);
		}
		return result;
	}

	public static String xorCipherHex(String str, long crc) {
		final byte[] b = hexToBytes(str);
		final int length = b.length;
		final int end = 0 + length;

		// Because the keystream depends only on the key, calling this again with the same crc
		// restores the original hex (output is uppercase).
		xorKeystream(b, end, crc);

		return bytesToHex(b);
	}

	/**
	 * @param b - In/Out
	 * @param end - end offset. 0 initial offset
	 * @param crc - initial key
	 * @modifies b - encrypts/decrypts b
	 */
	public static void xorKeystream(final byte[] b, final int end, long crc) {
		// The data never feeds back into the register, so each byte's key depends only on the
		// starting key and the position.
		for (int i = 0; i < end; ++i) {
			byte k = 0;
			for (int j = 0; j < 8; ++j) {
				if ((crc & topBit) != 0) {
					crc = (crc << 1) ^ polynomial;
					k <<= 1;
					k |= 1;
				} else {
					crc <<= 1;
					k <<= 1;
				}
			}
			b[i] ^= k;
		}
	}

	public static String bytesToHex(byte[] b) {
		if (null == b) {
			return null;
		} else {
			final StringBuilder r = new StringBuilder(b.length * 2);
			final String table = "0123456789ABCDEF";
			for (byte bb : b) {
				// Masking before the shift keeps the sign bit from producing a negative index.
				r.append(table.charAt((bb & 0xF0) >> 4)).append(table.charAt(bb & 0xF));
			}
			return r.toString();
		}
	}

	public static void xorWithTable(byte[] b, int length) {
		// A fixed key, so every call XORs the same stream and a second call undoes the first.
		long crc = -8526607216885045059L;

		// table driven keystream, one byte per step
		final int end = Math.min(b.length, 0 + length);
		for (int i = 0; i < end; ++i) {
			// The mask drops the sign bits left by the arithmetic shift; crcByteTable gives the
			// same byte xorKeystream would for this register.
			final int index = (int) (crc >> 56) & 0xff;
			crc = (crc << 8) ^ crcTable[index];
			b[i] ^= crcByteTable[index];
		}
	}

	public static long packCoordinates(double latitude, double longitude) {
		// Degrees are scaled by 1e6 and truncated toward zero; latitude goes in the low 32 bits.
		return packInts((int)(latitude * 1e6), (int)(longitude * 1e6));
	}

	public static long packInts(int lower, int upper) {
		// Masking stops a negative lower from sign-extending over upper: packInts(-1, 1) is
		// 0x00000001FFFFFFFF.
		return ((long) upper << 32) | (lower & 0xffffffffL);
	}

	public static byte[] toBytes(final String url) {
		return toBytesWithMode(url, -1);
	}

	public static byte[] toBytesWithMode(final String url, int mode) {
		byte[] result;
		try {
			result = ServerClient.fetchBytes(url, "", mode);
		} catch (Exception e) {
			// Exceptions are logged and turned into an empty array.
			CoreMediator.logError(e);
			result = new byte[0];
		}
		return result;
	}

	public static byte[] encodeWithChecksum(final String request) {
		byte[] result = null;

		final byte[] bytes = request.getBytes();
		final byte output[] = Base64.encode(bytes, Base64.NO_WRAP);

		try {
			// The SHA-1 input is the Base64 text plus a fixed suffix; the first 16 hex characters
			// of the digest become the prefix.
			final String crc = new String(output) + "01067";
			final byte[] signature = CodecUtils.sha1Hex(crc.getBytes());

			// If sha1Hex returned its empty array, the copy throws and the method returns null.
			result = new byte[16 + output.length];
			System.arraycopy(signature, 0, result, 0, 16);
			System.arraycopy(output, 0, result, 16, output.length);
		} catch (Exception e) {
			// ignore
		}
		return result;
	}

}
