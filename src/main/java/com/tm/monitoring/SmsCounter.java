/*
 * Counts SMS messages in the device's SMS content provider over a half-open time window [start,
 * end), split by message type, and groups failed messages by error code. Each method catches and
 * logs failures and then returns what it has, so callers get 0 or an empty array rather than an
 * exception.
 */
package com.tm.monitoring;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class SmsCounter
{
	private static final Uri smsUri = Uri.parse("content://sms");

	/**
	 * The row count gives one per message; each body longer than 160 characters then adds one per
	 * further started block of 160. A failure after getCount leaves the partly summed value as the
	 * result.
	 */
	private static int countSmsByType(final long start, final long end, final int type)
	{
		int numSms = 0;

		try
		{
			final Context context = CoreMediator.getContext();

			final ContentResolver cr = context.getContentResolver();

			final String selection = "type = " + type + " AND date >= " + start + " AND date < " + end;

			// ifnull turns a missing body into length 0, so such a message counts once.
			final String[] projection =
			{
					"ifnull(length(body), 0)"
			};

			final Cursor smsCursor = cr.query(smsUri, projection, selection, null, null);

			numSms = smsCursor.getCount();

			if (numSms > 0)
			{
				if (smsCursor.moveToFirst())
				{
					do
					{
						// every further 160 characters count as an additional message
						final int length = smsCursor.getInt(0) - 160;

						// Example: a 350-character body is 190 over the first block; 190/160 adds
						// 1 and the remainder 30 adds 1, so it counts as 3.
						if (length > 0)
						{
							numSms += length / 160;
							if (length % 160 > 0) numSms += 1;
						}
					} while (smsCursor.moveToNext());
				}
			}
			smsCursor.close();
		}
		catch (final Exception e)
		{
			CoreMediator.logError(e);
		}

		return numSms;
	}

	public static int countSentSms(final long start, final long end)
	{
		// Type 2 is passed for sent messages here and type 1 for received ones below.
		return countSmsByType(start, end, 2);
	}

	public static int countReceivedSms(final long start, final long end)
	{
		return countSmsByType(start, end, 1);
	}

	/**
	 * Returns a flat array of code and count pairs, e.g. three failures with code 1 and one with
	 * code 5 give {1, 3, 5, 1}. It stays empty when no failed messages fall in the window or the
	 * query fails.
	 */
	public static int[] getErrorCodeCounts(final long start, final long end)
	{
		int[] errorValues = new int[0];

		try
		{
			final Context context = CoreMediator.getContext();

			final ContentResolver cr = context.getContentResolver();

			// failed messages (type 5); the selection closes the condition to append a GROUP BY clause
			final String criteria = "type = 5) AND (date >= " + start + " AND date < " + end + ") GROUP BY (error_code";
			final String[] projection =
			{
					"error_code", "COUNT(*)"
			};

			final Cursor smsCursor = cr.query(smsUri, projection, criteria, null, null);

			final int errorCount = smsCursor.getCount();

			if (errorCount > 0)
			{
				if (smsCursor.moveToFirst())
				{
					int index = 0;
					errorValues = new int[errorCount * 2];

					do
					{
						errorValues[index] = smsCursor.getInt(0); // error code
						errorValues[index + 1] = smsCursor.getInt(1); // count
						index += 2;
					} while (smsCursor.moveToNext());
				}
			}
			smsCursor.close();
		}
		catch (final Exception e)
		{
			CoreMediator.logError(e);
		}

		return errorValues;
	}
}
