/*
 * Builds the upload body in this order: a hex header, then a block of tagged hex fields about the
 * app, device and network that is scrambled with a keystream seeded by a CRC-64, then the hex CRC,
 * and last the compressed text in Base64. That text is optionally AES-encrypted under a random
 * key, and the key itself is RSA-encrypted. The class also derives a persistent device-id hash,
 * encodes and decodes stored strings under a fixed AES key, and hashes strings to a long.
 * Settings, stored IDs and system services come from CoreMediator and Preferences.
 */
package com.tm.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.tm.d.prefs.Preferences;
import com.tm.d.prefs.TxCounters;
import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.MonitoringInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;
import java.util.Formatter;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Prepares and encrypts the payload
 */
public final class PayloadCrypto {

	/**
	 * The high part is one of two constants chosen by the tmplus flag. The low part is the stored
	 * version code, set to 4096 when it is negative or above 4096. For example, version 300
	 * without the flag gives 0xE00C00 + 0x12C = 0xE00D2C.
	 */
	protected static int getPayloadFlags() {

		int flagsHigh = CoreMediator.getSettings().getBoolean("core.flag.tmplus", false)
				? 0xE08C00 : 0xE00C00;
		int flagsLow = CoreMediator.getStoredVersionCode();
		if (flagsLow < 0 || flagsLow > 4096)
			flagsLow = 4096;
		return flagsHigh + flagsLow;
	}

	protected static String buildPayload(String txt, boolean encryptPayload, boolean includeCounters, TxCounters tx, int items, int mtu) {
		String r;
		try {
			boolean hasTx = includeCounters && tx != null;

			StringBuilder payload = new StringBuilder("payload=");
			StringBuilder header = new StringBuilder();
			// Header layout is "00E6", the flags as eight hex digits, "1", an encryption digit
			// that is "2" when encryptPayload is set and "0" otherwise, and then "A3".
			header.append("00E6");
			Formatter fm = new Formatter();
			fm.format("%08X", new Object[] { getPayloadFlags() });
			header.append(fm.toString());
			header.append("1");
			// Encryption
			if (encryptPayload)
				header.append("2");
			else if (encryptPayload)
				header.append("1");
			else
				header.append("0");
			header.append("A3");

			StringBuilder sgd = new StringBuilder();
			// Each field is a tag, a one-byte length and a hex value; an MTU of 200 becomes "C8",
			// giving "1001C8".
			sgd.append(appendField("10", String.format("%02X", mtu)));
			sgd.append(appendField("11", "00000000"));
			// This keeps the middle four of the eight hex digits, so items 0x12345 ("00012345")
			// gives "0123".
			sgd.append(appendField("12", String.format("%08X", items).substring(2, 8 - 2)));
			if (hasTx) {
				String txStr = String.format("%08X", new Object[] { Integer.valueOf(items) });
				// Field 13 takes the last two hex digits of items, which is "45" for 0x12345.
				sgd.append(appendField("13", txStr.substring(6, txStr.length())));
				// Success, failed and dropped counts each take four hex digits.
				sgd.append(appendField("14", String.format("%04X", tx.success)));
				sgd.append(appendField("15", String.format("%04X", tx.failed)));
				sgd.append(appendField("16", String.format("%04X", tx.dropped)));
			}
			sgd.append(appendField("17", Preferences.getRandomId2()));
			sgd.append(appendField("18", Preferences.getRandomId3()));
			sgd.append(buildNetworkFields());
			sgd.append(appendField("1B", String.format("%016X", new Object[] { Long.valueOf(CoreMediator.getSettings().getLong("core.config.id")) })));
			try {
				// Fields 1C to 22 each sit in their own try, so a failure omits only that field
				// and the rest of the payload is still built.
				sgd.append(appendField("1C", encodeField(CoreMediator.getPackageName())));
			} catch (Exception e) {
			}
			try {
				sgd.append(appendField("1D", encodeField(CoreMediator.getAppName())));
			} catch (Exception e) {
			}
			try {
				sgd.append(appendField("1E", encodeField(String.valueOf(CoreMediator.getVersionCode()))));
			} catch (Exception e) {
			}
			try {
				sgd.append(appendField("1F", encodeField(CoreMediator.getVersionName())));
			} catch (Exception e) {
			}
			try {
				String ver = encodeField(CoreMediator.getSettings().getVersionName());
				// Field 20 is written only when the encoded settings version name is non-empty.
				if (ver != null && ver.length() > 0)
					sgd.append(appendField("20", ver));
			} catch (Exception e) {
			}
			try {
				if (CoreMediator.getSettings().getBoolean("core.flag.islib", true)) {
					CoreConfig.getBuildVersionCode();
					// When the islib flag is set (it defaults to true), field 21 always carries
					// 386 as "00000182".
					sgd.append(appendField("21",
							String.format("%08X", new Object[] { Integer.valueOf(386) })));
				}
			} catch (Exception e) {
			}
			try {
				sgd.append(appendField("22", String.format("%016X", new Object[] { Long.valueOf(MonitoringInfo.getConfigId()) })));
			} catch (Exception e) {
			}

			// The length is in bytes of the field block, which is two hex characters per byte, so
			// 40 characters give "0014".
			String lengthStr = String.format("%04X", (("".length() + sgd.toString().length()) / 2));
			fm.close();

			// The CRC covers the plain header, length and fields. A CRC-64 of the same string
			// seeds the XOR, so only the field block is scrambled while the header and length stay
			// readable.
			String crcPlain = CodecUtils.crc64Hex(header.toString() + lengthStr + sgd.toString(), 0).toUpperCase();
			String cipher = CodecUtils.xorCipherHex(sgd.toString(), CodecUtils.crc64(header.toString() + lengthStr + sgd.toString()));
			String payloadBase = header.toString() + lengthStr + cipher;
			payload.append(payloadBase + crcPlain);
			// The text is compressed and then, only when encryptPayload is set, encrypted with a
			// fresh random key. The Base64 is appended straight after the hex CRC with no
			// separator.
			byte[] compressedPayload = CodecUtils.compress(txt.getBytes("utf-8"));
			byte[] outBytes = encryptPayload ? encrypt(compressedPayload, true) : compressedPayload;
			payload.append(Base64.encodeToString(outBytes, Base64.NO_WRAP));
			r = payload.toString();
		} catch (Exception e) {
			// On any exception the body becomes a fixed short header, a device report and the
			// exception text instead of the usual layout.
			r = "payload=00E00B0000" + DeviceReport.buildReport(false, new Date()) + "b{exception{" + e.toString() + "}}";
		}
		return r;
	}

	private static String appendField(String tag, String value) {
		// The length counts hex characters divided by two, so an odd-length value is rounded down;
		// "00000000" gets length "04".
		return tag + String.format("%02X", new Object[] { Integer.valueOf(value.length() / 2) }) + value;
	}

	/**
	 * Trims the text, cuts it to 100 characters and hex-encodes its default-charset bytes. Null or
	 * empty input yields "", which appendField writes as the tag followed by "00". For example,
	 * "App" becomes three bytes, giving a length of 03.
	 */
	private static String encodeField(String s) {
		if (s != null && s.length() != 0) {
			s = s.trim();
			if (s.length() > 100) {
				s = s.substring(0, 100);
			}
			s = CodecUtils.bytesToHex(s.getBytes());
		} else {
			s = "";
		}
		return s;
	}

	/**
	 * With the key_y1 flag off, the result is sixteen zeros. With the flag on, a stored raw
	 * identifier is hashed with crc64Hex. If none is stored, the method tries the telephony device
	 * id first, then the Wi-Fi MAC, then the system serial, and finally eight random bytes. It
	 * stores the first usable value, with its prefix, through Preferences, so later calls take the
	 * stored branch and return the same hash.
	 */
	public static String getDeviceId() {
		String id = "";
		if (!CoreMediator.getSettings().getBoolean("core.flag.key_y1", false)) {
			return String.format("%016x", new Object[] { Long.valueOf(0L) });
		}
		id = Preferences.getDeviceId();
		if (id.length() != 0) {
			id = CodecUtils.crc64Hex(id, 1);
		} else {
			Context c = CoreMediator.getContext();
			String unq = "";
			String us = "";
			String serial = "";
			boolean imei = false;
			boolean mac = false;
			boolean android = false;
			try {
				TelephonyManager tm = CoreMediator.getTelephonyManager();
				if (tm != null) {
					unq = tm.getDeviceId();
					unq = normalizeId(unq);
					// Only ids of at least 14 characters count, and they are cut to exactly 14.
					if (unq.length() >= 14) {
						imei = true;
						unq = unq.substring(0, 14);
					}
				}
			} catch (Exception e) {
			}
			try {
				WifiManager wset = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
				if (wset != null) {
					us = wset.getConnectionInfo().getMacAddress();
					us = normalizeId(us);
					if (us.length() >= 12)
						mac = true;
				}
			} catch (Exception e) {
			}
			try {
				// SystemProperties is reached by reflection because it is not part of the public
				// SDK; any failure simply leaves serial unused.
				Class spc = Class.forName("android.os.SystemProperties");
				Method get = spc.getMethod("get", new Class[] { String.class });
				serial = (String) get.invoke(spc, new Object[] { "ro.serialno" });
				serial = normalizeId(serial);
				if (serial.length() >= 8)
					android = true;
			} catch (Exception e) {
			}
			// This fixed priority decides which source names the device, and the prefix keeps
			// values from different sources apart.
			if (imei == true) {
				unq = "imei" + unq;
				Preferences.setDeviceId(unq);
				id = CodecUtils.crc64Hex(unq, 1);
			} else if (mac == true) {
				unq = "mac" + us;
				Preferences.setDeviceId(unq);
				id = CodecUtils.crc64Hex(unq, 1);
			} else if (android == true) {
				unq = "serial" + serial;
				Preferences.setDeviceId(unq);
				id = (CodecUtils.crc64Hex(unq, 1));
			} else {
				java.security.SecureRandom random = new java.security.SecureRandom();
				byte[] bytes = new byte[8];
				random.nextBytes(bytes);
				Preferences.setDeviceId(CodecUtils.bytesToHex(bytes));
				id = CodecUtils.crc64Hex(CodecUtils.bytesToHex(bytes), 1);
			}
		}
		return id;
	}

	private static String normalizeId(String s) {
		String[] check = { ":", " ", ".", "_", "-" };
		for (int i = 0; i < 5; i++) {
			try {
				s.replaceAll(check[i], "");
			} catch (Exception e) {
			}
		}
		s.trim();
		s.toLowerCase();
		return s;
	}

	/**
	 * Field 19 comes from the current network operator and field 1A from the SIM operator recorded
	 * by Preferences.updateSimInfo. With no TelephonyManager, or on any exception, both fields are
	 * zeros.
	 */
	private static String buildNetworkFields() {
		String s;
		String hPLMN = "00000000";
		String sPLMN = "00000000";
		try {
			TelephonyManager tm = CoreMediator.getTelephonyManager();
			if (tm != null) {
				s = tm.getNetworkOperator();
				if (s != null)
					hPLMN = formatOperator(s);
				sPLMN = formatOperator(Preferences.updateSimInfo(tm).simOperator);
			}
		} catch (Exception e) {
			return appendField("19", "00000000") + appendField("1A", "00000000");
		}
		return appendField("19", hPLMN) + appendField("1A", sPLMN);
	}

	/**
	 * The first three digits are the MCC and the rest the MNC, each written as four hex digits, so
	 * "310260" becomes "01360104". Input that is too short or not numeric leaves "00000000".
	 */
	private static String formatOperator(String plmn) {
		String s = "00000000";
		int mcc, mnc;
		try {
			mcc = Integer.parseInt(plmn.substring(0, (3)));
			mnc = Integer.parseInt(plmn.substring(3));
			s = String.format("%04X%04X", new Object[] { mcc, mnc });
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Compresses the text, encrypts it with the fixed key and no RSA block, and marks the result
	 * with the "_11" prefix before the Base64. On any failure the input is returned unchanged.
	 */
	protected static String encodeString(String s) {
		try {
			byte[] bytes = CodecUtils.compress(s.getBytes("utf-8"));
			bytes = encrypt(bytes, false);
			s = "_11" + Base64.encodeToString(bytes, Base64.NO_WRAP);
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * A "_11" prefix means decode, decrypt and decompress. Any other string is treated as
	 * compressed Base64 only. On any failure the input comes back unchanged.
	 */
	protected static String decodeString(String s) {
		try {
			byte[] decrypted;
			if (s.startsWith("_11")) {
				byte[] tmp = Base64.decode(s.substring(3), Base64.NO_WRAP);
				tmp = decrypt(tmp);
				decrypted = CodecUtils.decompress(tmp);
			} else {
				byte[] tmp = Base64.decode(s, Base64.NO_WRAP);
				decrypted = CodecUtils.decompress(tmp);
			}
			s = new String(decrypted, "utf-8");
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * With useRandomCred, a 32-byte AES key is generated and encrypted with RSA PKCS#1 under the
	 * embedded public key, and that RSA block leads the output. Without it, the fixed key is used
	 * and no block is written. AES-CBC is started without an IV, so the provider picks one, and
	 * getIV reads it back. The output is the optional RSA block, then the 16-byte IV, then the
	 * ciphertext.
	 */
	public static byte[] encrypt(final byte[] clear, final boolean useRandomCred) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException,
			InvalidKeySpecException {
		byte[] aesCred = null;
		byte[] encCred = null;
		if (!useRandomCred) {
			aesCred = Base64.decode("AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=", Base64.NO_WRAP);
		} else {
			aesCred = new byte[32];
			SecureRandom rng = new SecureRandom();
			rng.nextBytes(aesCred);
			byte[] modB64 = Base64.decode(
					"yG22dzujL5c/a8ZtR25EUVZa/mBDvQ7Nnqnhhchh+X1TfmHOPyeWJ8GU+gXMxdK5lIU++9TQx3nrqU8oz3Tg9hC3mVpcktDi/Fm3DNhNAoNWPTt8+rrr7Xe47ABRUmC49crMRSxXK0uDKmEuoeniW3y9LFnPBt3qdHGCconB99gyVMV+qRYLyNGPgOBLmN5iEODjBIgxwJ3pXHJL5F893jE0XE7sACX11kriZa6yDsvFQnvXlD9g+6AMprsw46nlOg4hPkbEUJxZRQTdjEjVYOPcyysIwueL6hkjH2Y596zeOZMnxjhupc6DadjkQepJ73K1uKsuGWiRzPcWPUjeIQ==",
					Base64.NO_WRAP);
			byte[] expB64 = Base64.decode("AQAB", Base64.NO_WRAP);
			BigInteger modulus = new BigInteger(1, modB64);
			BigInteger exponent = new BigInteger(1, expB64);

			RSAPublicKeySpec rsaPubKey = new RSAPublicKeySpec(modulus, exponent);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			PublicKey pubKey = factory.generatePublic(rsaPubKey);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			encCred = cipher.doFinal(aesCred);
		}
		SecretKeySpec skeySpec = new SecretKeySpec(aesCred, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(clear);
		byte[] iv = cipher.getIV();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		if (encCred != null)
			outputStream.write(encCred);
		outputStream.write(iv);
		outputStream.write(encrypted);
		return outputStream.toByteArray();
	}

	/**
	 * Expects the 16-byte IV followed by the ciphertext under the fixed key, which is the layout
	 * encrypt writes when useRandomCred is false. Input of 16 bytes or fewer, or any failure,
	 * returns null.
	 */
	public static byte[] decrypt(final byte[] inputBytes) {
		final byte[] aesCred = Base64.decode("AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=", Base64.NO_WRAP);
		final SecretKeySpec skeySpec = new SecretKeySpec(aesCred, "AES");

		if (inputBytes != null && inputBytes.length > 16) {
			try {
				final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
				final byte[] iv = new byte[16];
				System.arraycopy(inputBytes, 0, iv, 0, iv.length);
				cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
				return cipher.doFinal(inputBytes, 16, inputBytes.length - 16);
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Null or empty input gives 0. Otherwise the UTF-8 bytes are followed by eight zero bytes,
	 * hashed with SHA-256, and the first seven digest bytes are packed little-endian. That leaves
	 * the top byte zero, so the result is never negative. Any exception also yields 0.
	 */
	public static long hashToLong(String s) {
		long ret = 0;
		try {
			if (s == null || s.length() == 0) {
				return 0;
			}
			byte[] bytes = s.getBytes("utf-8");
			byte[] keybytes = new byte[bytes.length + 8];
			System.arraycopy(bytes, 0, keybytes, 0, bytes.length);
			// salt appended before hashing
			keybytes[bytes.length + 0] = (byte) 0x00;
			keybytes[bytes.length + 1] = (byte) 0x00;
			keybytes[bytes.length + 2] = (byte) 0x00;
			keybytes[bytes.length + 3] = (byte) 0x00;
			keybytes[bytes.length + 4] = (byte) 0x00;
			keybytes[bytes.length + 5] = (byte) 0x00;
			keybytes[bytes.length + 6] = (byte) 0x00;
			keybytes[bytes.length + 7] = (byte) 0x00;
			MessageDigest digester = MessageDigest.getInstance("SHA-256");
			digester.update(keybytes);
			byte[] digest = digester.digest();
			for (int i = 0; i < 7; i++) {
				ret = ret | ((digest[i] & 255L) << (i * 8));
			}
		} catch (Exception e) {
		}
		return ret;
	}

}
