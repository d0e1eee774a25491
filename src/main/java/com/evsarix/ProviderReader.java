/*
 * Checks for a companion app and reads an encrypted value that the app publishes through a content
 * provider. The static initialiser Base64-decodes the package name, the provider URI and the two
 * key halves once. isCompanionInstalled needs the package at version code 5300 or higher and a
 * query that returns a cursor. readProviderValue queries the same URI and reads the first row.
 * When that row's status is "success", it Base64-decodes and AES-decrypts the value column into a
 * UTF-8 string.
 */
package com.evsarix;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.tm.monitoring.CoreMediator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class ProviderReader {
    private static final String keyPrefix;
    private static final String keySuffix;
    private static final String companionPackage;
    private static final String providerUri;
    static {
        keyPrefix = new String(Base64.decode(new byte[]{}, Base64.NO_WRAP));
        keySuffix = new String(Base64.decode(new byte[]{}, Base64.NO_WRAP));
        companionPackage = new String(Base64.decode(new byte[]{}, Base64.NO_WRAP));
        providerUri = new String(Base64.decode(new byte[]{}, Base64.NO_WRAP));

    }

    /**
     * Gives false for a null context, a missing or older package, any lookup error, or a query
     * that returns no cursor. The cursor is closed at once, since only its existence matters here.
     */
    public static boolean isCompanionInstalled(Context con) {
        if (con == null) {
            return false;
        }

        try {
            PackageInfo info = con.getPackageManager().getPackageInfo(companionPackage, PackageManager.GET_META_DATA);
            // For example, version code 5299 fails this test and 5300 passes.
            if (info != null && info.versionCode >= 5300) {
                // Do nothing, success.
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            CoreMediator.logError(e);
            return false;
        }

        try {
            Cursor cursor = con.getContentResolver().query(Uri.parse(providerUri), null, null, null, null);
            if (cursor == null) {
                return false;
            }
            cursor.close();
            return true;
        } catch (Exception e) {
            CoreMediator.logError(e);
            return false;
        }
    }

    /**
     * Returns null when there is no row, when the status is not "success", or when decryption
     * fails. Query and parsing exceptions are rethrown to the caller instead of logged.
     */
    public static String readProviderValue(Context con) throws Exception {
        String data = null;
        Cursor cursor = null;
        try {
            ContentResolver resolver = con.getContentResolver();
            cursor = resolver.query(Uri.parse(providerUri), null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                final String status = cursor.getString(cursor.getColumnIndex("status"));
                if ("success".equals(status)) {
                    final String encodedValue = cursor.getString(cursor.getColumnIndex("value"));
                    final byte[] raw = Base64.decode(encodedValue, Base64.DEFAULT);
                    // The key is the two decoded halves joined in order, prefix first.
                    final byte[] res = decryptAes(raw, keyPrefix + keySuffix);
                    data = res != null ? new String(res, "UTF-8") : null;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            throw e;
        }
        return data;
    }

    /**
     * Uses the bytes of the key string as the AES key. A rejected key length or bad ciphertext is
     * logged and gives null instead of an exception.
     */
    private static byte[] decryptAes(final byte[] data, final String key) {
        byte[] res = null;

        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
            res = cipher.doFinal(data);
        } catch (Exception e) {
            CoreMediator.logError(e);
        }

        return res;
    }
}
