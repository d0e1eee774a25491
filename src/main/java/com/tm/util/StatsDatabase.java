/*
 * Stores on-device measurements in one SQLite database: per-app traffic traces, daily traffic
 * totals, speed tests, queued outgoing messages, connection tests, service-state counters, CDR
 * statistics, scheduled tasks, feedback tickets, signal-strength counts and FT process usage.
 * DatabaseHelper builds the schema at version 20 for a new file and moves older files forward one
 * version at a time. openDatabase, which the constructor calls, opens the connection and compiles
 * reusable insert, count and lookup statements into fields, and every other method depends on that
 * connection and those statements. Replace-style methods delete a whole table or one subset of it
 * and reinsert rows inside a transaction. Most failures are logged through CoreMediator.logError
 * rather than thrown.
 */
package com.tm.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONObject;

import com.tm.d.prefs.Preferences;
import com.tm.monitoring.CellInfo;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.IncidentTicket;
import com.tm.monitoring.TestConfig;
import com.tm.monitoring.SmsEvent;
import com.tm.qos.CallCounters;
import com.tm.signal.SignalEntity;
import com.tm.speedtest.SpeedTestHistoryEntry;
import com.tm.traffic.AppUsage;
import com.tm.traffic.ProcessUsage;
import com.tm.traffic.TrafficData;
import com.tm.traffic.UidTraffic;

/**
 * Each instance holds one connection and its compiled statements. The statements keep their
 * bindings between calls, so each method rebinds every parameter it uses before executing.
 */
public final class StatsDatabase {

	/**
	 * Table names shared by onCreate, the onUpgrade steps, the compiled statements and the delete
	 * helpers. Renaming one changes the table all of them touch, while existing databases keep the
	 * old name.
	 */
	private static final String TRACES_TABLE_TRACE = "Trace";

	private static final String TRACES_TABLE_TRACE_ENTRIES = "TraceEntries";

	private static final String TRACES_TABLE_TRACE_AGGREGATIONS = "TraceAggregations";

	private static final String TOTAL_TRAFFIC_TABLE = "TotalTraffic";

	private static final String TRACES_TABLE_TRACE_APPS = "TraceApps";

	private static final String TRACES_TABLE_SPEEDTEST = "Speedtest";

	private static final String TRACES_TABLE_TXMESSAGE = "TxMessages";

	private static final String TRACES_TABLE_CONNECTTEST = "ConnectTest";

	private static final String TRACES_TABLE_QOS = "QOS";

	private static final String TRACES_TABLE_CDR_STATISTICS = "CdrStatistics";

	private static final String TRACES_TABLE_SCHED_TASKS = "SchedTasks";

	private static final String TRACES_TABLE_FEEDBACK_TICKETS = "FeedbackTickets";

	private static final String TRACES_TABLE_SIGNAL_STRENGTH = "SignalStrength";
	
	private static final String TRACES_TABLE_FACETIME = "FT";	

	/**
	 * Column names of the Trace table used to compile its insert and lookup statements. SQLite
	 * column names are case-insensitive, so these match the lower-case names in onCreate.
	 */
	private static final String TRACES_TABLE_TABLE_UID = "uid";

	private static final String TRACES_TABLE_TABLE_PKG_NAME = "PackageName";

	private static final String TRACES_TABLE_TABLE_APP_NAME = "ApplicationName";

	private static final String TRACES_TABLE_TABLE_FLAGS = "iFlags";

	/**
	 * Opens the database named by the core settings at schema version 20. SQLiteOpenHelper calls
	 * onCreate for a new file and onUpgrade when the stored version is lower.
	 */
	private static final class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, CoreMediator.getSettings().getDbName(), null, 20);
		}

		/** @see SQLiteOpenHelper#onCreate(SQLiteDatabase) */
		@Override
		public void onCreate(SQLiteDatabase db) {

			// Builds the whole version-20 schema at once, so no onUpgrade step runs on a fresh
			// install. A column added here also needs a new upgrade case and a higher version
			// number, or existing databases never receive it.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACES_TABLE_TRACE
					+ "(id INTEGER PRIMARY KEY, uid INTEGER, packagename TEXT, applicationname TEXT, iFlags INTEGER)");

			db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACES_TABLE_TRACE_ENTRIES
					+ "(id INTEGER PRIMARY KEY, uid INTEGER, start LONG, stop LONG, startrxbytes LONG, stoprxbytes LONG, "
					+ "starttxbytes LONG, stoptxbytes LONG, ismobile BOOLEAN, type INTEGER, usagetime LONG, "
					+ "transfercounter INTEGER, lasttransfer BOOLEAN)");			

			db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACES_TABLE_TRACE_AGGREGATIONS
					+ "(id INTEGER PRIMARY KEY, uid INTEGER, timeperiodtype INTEGER, timeperiodkey INTEGER, "
					+ "rxbytesmobile LONG, txbytesmobile LONG, rxbyteswifi LONG, txbyteswifi LONG)");

			db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACES_TABLE_SPEEDTEST
					+ "(id INTEGER PRIMARY KEY, filesize INTEGER, speed INTEGER, network STRING, date LONG, "
					+ "min REAL, avg REAL, max REAL, stddev REAL, longitude REAL, latitude REAL, "
					+ "filesize_upload INTEGER, speed_upload INTEGER, website STRING, website_size INTEGER, "
					+ "website_time INTEGER, feedback_dl INTEGER, feedback_ul INTEGER, feedback_ping INTEGER, "
					+ "networkdetail STRING)");

			db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACES_TABLE_TXMESSAGE
					+ "(id INTEGER PRIMARY KEY, dtCreated LONG, iTxFlags INTEGER, iIdService INTEGER, "
					+ "sMessageGzipped STRING, iZone INTEGER, iType INTEGER)");

			db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACES_TABLE_CONNECTTEST
					+ "(id INTEGER PRIMARY KEY, dtTs LONG, sNwOp STRING, iNwType INTEGER, sCell STRING, "
					+ "iLoc LONG, iSignal INTEGER, iDelay INTEGER)");

			db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACES_TABLE_QOS
					+ "(id INTEGER PRIMARY KEY, dtDay INTEGER, iInService INTEGER, iOutofService INTEGER, "
					+ "iEmergencyOnly INTEGER, iPowerOff Integer)");

			// The composite key allows one row per day for each iType. The type 1 totals written
			// by replaceTotalTraffic and the type 2 to 5 totals written by saveTotalTraffic
			// therefore sit side by side for the same day.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TOTAL_TRAFFIC_TABLE
					+ "(iDay INTEGER ,rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG, iType INTEGER,  "
					+ "PRIMARY KEY (iDay,iType))");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACES_TABLE_CDR_STATISTICS
					+ "(dtTs LONG, iType INTEGER, iDir INTEGER, iValue INTEGER, PRIMARY KEY (dtTs, iType, iDir))");

			db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACES_TABLE_TRACE_APPS
					+ "(id INTEGER PRIMARY KEY , iDay INTEGER , pkgName STRING, totalmobile LONG, totalwifi LONG)");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACES_TABLE_SCHED_TASKS
					+ "(id INTEGER PRIMARY KEY, sType STRING, sName STRING, sIdentifier STRING, dtStart LONG, "
					+ "dtEnd LONG, sData STRING)");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACES_TABLE_FEEDBACK_TICKETS
					+ "(ts LONG PRIMARY KEY, ticket_id STRING, lat REAL, lon REAL, type INTEGER, comment STRING, "
					+ "state INTEGER)");

			// One row per date, id and dBm value; inserting a combination that already exists
			// violates the primary key and fails.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACES_TABLE_SIGNAL_STRENGTH
					+ "(date INTEGER, id INTEGER, dBm_value INTEGER, count INTEGER, PRIMARY KEY ( date, id, dBm_value) )");
			
			// Keyed by date and name only, so the uid column does not separate two rows that share
			// a date and a name.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACES_TABLE_FACETIME
					+ "(date INTEGER, starts INTEGER, duration INTEGER, name String, uid INTEGER, "
					+ "PRIMARY KEY (date,name) )");		
			
		}

		/**
		 * Each case moves the schema from oldVersion to oldVersion + 1, then the loop increments
		 * oldVersion and runs the next case. It stops when a version without a case, 20 or higher,
		 * reaches default and returns; newVersion is never read. For example, a version 17
		 * database runs cases 17, 18 and 19, which create FeedbackTickets, SignalStrength and FT.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each case upgrades by one version; continue until no further upgrade exists.
			while (true) {
			switch (oldVersion) {

			// The DEFAULT clauses give existing speed-test rows 0 in both upload columns.
			case 1:

				// Upgrade just for users that already have a DB.
				db.execSQL("ALTER TABLE " + TRACES_TABLE_SPEEDTEST
						+ " ADD COLUMN filesize_upload INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TRACES_TABLE_SPEEDTEST
						+ " ADD COLUMN speed_upload INTEGER DEFAULT 0");

				break;

			// Creates TxMessages without iZone and iType. Case 14 appends them, so the column
			// order matches the positions readFirstTxMessage reads.
			case 2:
				// Create table TxMessages
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACES_TABLE_TXMESSAGE
						+ "(id INTEGER PRIMARY KEY, dtCreated LONG, iTxFlags INTEGER, iIdService INTEGER, "
						+ "sMessageGzipped STRING)");
				break;

			case 3:
				// Adds type to TraceEntries and fills it from the old ismobile column, compared as
				// the text 'false' or 'true'. Matching rows get 1 and 3, and any other row keeps
				// the default 0.
				db.execSQL("ALTER TABLE " + TRACES_TABLE_TRACE_ENTRIES
						+ " ADD COLUMN type INTEGER DEFAULT 0");
				db.execSQL("UPDATE " + TRACES_TABLE_TRACE_ENTRIES
						+ " SET type = 1 WHERE ismobile = 'false'");
				db.execSQL("UPDATE " + TRACES_TABLE_TRACE_ENTRIES
						+ " SET type = 3 WHERE ismobile = 'true'");

				break;

			case 4: {

				// Moves three settings from the old Configuration table into shared preferences,
				// then drops that table. Each value falls back to a fixed default when its row is
				// missing or when the query or parse throws, for instance when the table does not
				// exist at all.
				SharedPreferences.Editor pEditor = Preferences.getPrefs().edit();

				Cursor cursor = null;

				// copy traffic limit
				try {

					// The stored text is parsed as a long; a non-numeric value throws and lands in
					// the catch, which writes the default.
					cursor = db.rawQuery("SELECT sValue FROM Configuration WHERE sParameter = 'Traffic_Limit'", null);

					if (cursor.moveToFirst()) {
						String limitStr = cursor.getString(0);

						pEditor.putLong("PREF_TRAFFICLIMIT_MONTH", Long.parseLong(limitStr));
					} else {
						pEditor.putLong("PREF_TRAFFICLIMIT_MONTH", 5368709120L);
					}

				} catch (Exception e) {
					pEditor.putLong("PREF_TRAFFICLIMIT_MONTH", 5368709120L);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

				// copy start day
				try {

					cursor = db.rawQuery("SELECT sValue FROM Configuration WHERE sParameter = 'Start_Day'", null);

					if (cursor.moveToFirst()) {
						String startDayStr = cursor.getString(0);

						pEditor.putInt("PREF_STARTDAY_MONTH", Integer.parseInt(startDayStr));
					} else {
						pEditor.putInt("PREF_STARTDAY_MONTH", 1);
					}

				} catch (Exception e) {
					pEditor.putInt("PREF_STARTDAY_MONTH", 1);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

				// copy warn boolean
				try {

					cursor = db.rawQuery("SELECT sValue FROM Configuration WHERE sParameter = 'WarnSpeedtestCellular'", null);

					if (cursor.moveToFirst()) {
						String resultStr = cursor.getString(0);

						pEditor.putBoolean("PREF_WARN_CELLULAR", Boolean.parseBoolean(resultStr));
					} else {
						pEditor.putBoolean("PREF_WARN_CELLULAR", true);
					}

				} catch (Exception e) {
					pEditor.putBoolean("PREF_WARN_CELLULAR", true);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

				// commit stores all three preference values synchronously, before the
				// Configuration table they came from is dropped.
				pEditor.commit();

				// drop configuration table
				db.execSQL("DROP TABLE IF EXISTS Configuration");

			}

				break;

			case 5:

				db.execSQL("ALTER TABLE " + TRACES_TABLE_SPEEDTEST + " ADD COLUMN website STRING");
				db.execSQL("ALTER TABLE " + TRACES_TABLE_SPEEDTEST + " ADD COLUMN website_size INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TRACES_TABLE_SPEEDTEST + " ADD COLUMN website_time INTEGER DEFAULT 0");

				break;

			case 6:

				// The defaults give existing entries usagetime -1, transfercounter 0 and
				// lasttransfer false.
				db.execSQL("ALTER TABLE " + TRACES_TABLE_TRACE_ENTRIES
						+ " ADD COLUMN usagetime LONG DEFAULT -1");
				db.execSQL("ALTER TABLE " + TRACES_TABLE_TRACE_ENTRIES
						+ " ADD COLUMN transfercounter INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TRACES_TABLE_TRACE_ENTRIES
						+ " ADD COLUMN lasttransfer BOOLEAN DEFAULT false");

				break;

			case 7:
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACES_TABLE_CONNECTTEST
						+ "(id INTEGER PRIMARY KEY, dtTs LONG, sNwOp STRING, iNwType INTEGER, sCell STRING, "
						+ "iLoc LONG, iSignal INTEGER, iDelay INTEGER)");
				break;

			case 8:
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACES_TABLE_QOS
						+ "(id INTEGER PRIMARY KEY, dtDay INTEGER, iInService INTEGER, iOutofService INTEGER, "
						+ "iEmergencyOnly INTEGER)");
				break;
				
			case 9:
				
				db.execSQL("ALTER TABLE " + TRACES_TABLE_QOS + " ADD COLUMN iPowerOff INTEGER DEFAULT 0");
				break;

			// Creates TotalTraffic keyed by day alone; case 11 then widens the key to include the
			// type.
			case 10:
				// Create table TotalTraffic
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TOTAL_TRAFFIC_TABLE
						+ "(iDay INTEGER PRIMARY KEY, rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG)");
				break;
				
			// SQLite's ALTER TABLE cannot change a primary key, so the table is copied into a
			// temporary table keyed by (iDay, iType), dropped, recreated and refilled. Existing
			// rows receive iType 1 from the added column's default, the same type
			// replaceTotalTraffic writes. Both INSERT ... SELECT * copies depend on the altered
			// column order (iDay, four byte counts, iType) matching the new tables.
			case 11:
				
	            // add type column to TotalTraffic
	            db.execSQL("ALTER TABLE " + TOTAL_TRAFFIC_TABLE + " ADD COLUMN iType INTEGER DEFAULT 1; ");
	            
	            // create temp trafficTables
	            db.execSQL("CREATE TABLE " + TOTAL_TRAFFIC_TABLE
	                    + "_temp (iDay INTEGER, rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG, "
	                    + "iType INTEGER,  PRIMARY KEY (iDay,iType)); ");

	            // copy data
	            db.execSQL("INSERT INTO " + TOTAL_TRAFFIC_TABLE + "_temp " + "SELECT * FROM "
	                    + TOTAL_TRAFFIC_TABLE + ";");
	            
	            // delete current traffic table
	            db.execSQL("DROP TABLE " + TOTAL_TRAFFIC_TABLE + ";");
	            
	            // re-create tables
	            db.execSQL("CREATE TABLE " + TOTAL_TRAFFIC_TABLE
	                    + " (iDay INTEGER, rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG, "
	                    + "iType INTEGER, PRIMARY KEY(iDay,iType));");
	            
	            // restore data
	            db.execSQL("INSERT INTO " + TOTAL_TRAFFIC_TABLE + " SELECT * FROM "
	                    + TOTAL_TRAFFIC_TABLE + "_temp;");
	            
	            // delete temp_table
	            db.execSQL("DROP TABLE " + TOTAL_TRAFFIC_TABLE + "_temp;");
			    break;
				
			    
			case 12:
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACES_TABLE_CDR_STATISTICS
						+ "(dtTs LONG, iType INTEGER, iDir INTEGER, iValue INTEGER, PRIMARY KEY (dtTs, iType, iDir))");
				break;
			case 13:
				db.execSQL("ALTER TABLE " + TRACES_TABLE_SPEEDTEST + " ADD COLUMN feedback_dl INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TRACES_TABLE_SPEEDTEST + " ADD COLUMN feedback_ul INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TRACES_TABLE_SPEEDTEST + " ADD COLUMN feedback_ping INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TRACES_TABLE_SPEEDTEST + " ADD COLUMN networkdetail STRING");
				break;
			case 14:
				db.execSQL("ALTER TABLE " + TRACES_TABLE_TXMESSAGE + " ADD COLUMN iZone INTEGER");
				db.execSQL("ALTER TABLE " + TRACES_TABLE_TXMESSAGE + " ADD COLUMN iType INTEGER");
				break;
				
			case 15:
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACES_TABLE_TRACE_APPS
						+ "(id INTEGER PRIMARY KEY , iDay INTEGER , pkgName STRING, totalmobile LONG, totalwifi LONG)");
				break;
				
			case 16:

				db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACES_TABLE_SCHED_TASKS
						+ "(id INTEGER PRIMARY KEY, sType STRING, sName STRING, sIdentifier STRING, dtStart LONG, "
						+ "dtEnd LONG, sData STRING)");
				
				
                // Removes TraceApps rows whose pkgName is one of the strings "1", "8", "2", "4" or
                // "3". Any failure is swallowed, so the upgrade still continues to the next
                // version.
                try {
                    db.delete(TRACES_TABLE_TRACE_APPS, "pkgName = ? or pkgName = ? or pkgName = ? or pkgName = ? or pkgName = ?", new String[]{Integer.toString(1), Integer.toString(8), Integer.toString(2), Integer.toString(4), Integer.toString(3)});
                } catch (Exception e2) {
                }

				break;
			case 17:
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACES_TABLE_FEEDBACK_TICKETS
						+ "(ts LONG PRIMARY KEY, ticket_id STRING, lat REAL, lon REAL, type INTEGER, comment STRING, "
						+ "state INTEGER)");
				break;
				
			case 18:
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACES_TABLE_SIGNAL_STRENGTH
						+ "(date INTEGER, id INTEGER, dBm_value INTEGER, count INTEGER, PRIMARY KEY ( date, id, dBm_value) )");
				break;
				
			case 19:
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACES_TABLE_FACETIME
						+ "(date INTEGER, starts INTEGER, duration INTEGER, name STRING, uid INTEGER, "
						+ "PRIMARY KEY (date, name) )");
				break;
				
			default:
				return;
			}
			oldVersion++;
			}
		}
	}

	/** The database. */
	private SQLiteDatabase database;

	/**
	 * Compiled in openDatabase against the current connection and reused by the methods below;
	 * they are compiled again whenever openDatabase reopens the database.
	 */
	private SQLiteStatement insertTraceStatement;

	/**
	 * Public, so code outside this class can bind its eleven TraceEntries values and execute it.
	 * It is compiled in openDatabase like the private statements.
	 */
	public SQLiteStatement insertTraceEntryStatement;

	/**
	 * Public insert of one TraceAggregations row with seven values: uid, period type and key, and
	 * the mobile and Wi-Fi byte counts in each direction.
	 */
	public SQLiteStatement insertTraceAggregationStatement;

	private SQLiteStatement packageNameQueryStatement;

	private SQLiteStatement applicationNameQueryStatement;

	private SQLiteStatement flagsQueryStatement;

	private SQLiteStatement uidQueryStatement;

	private SQLiteStatement countTraceStatement;

	private SQLiteStatement countTraceEntriesStatement;

	private SQLiteStatement insertSpeedtestStatement;

	private SQLiteStatement countSpeedtestStatement;

	private SQLiteStatement countTxMessagesStatement;

	private SQLiteStatement insertTxMessageStatement;
	
	private SQLiteStatement insertConnectTestStatement;

	private SQLiteStatement insertQosStatement;

	private SQLiteStatement insertTotalTrafficStatement;

	private SQLiteStatement insertTraceAppStatement;

	private SQLiteStatement insertFeedbackTicketStatement;

	private SQLiteStatement insertSignalStrengthStatement;

	private SQLiteStatement insertFacetimeStatement;

	/**
	 * Opens the database at once, so the connection and the compiled statements exist as soon as
	 * construction finishes.
	 */
	public StatsDatabase() {
		openDatabase();
	}

	/**
	 * Initializes the database connection and the necessary compiled SQL statements.
	 */
	public void openDatabase() {

		// Opens and compiles only when there is no connection or the existing one is closed. An
		// open connection keeps the statements it already has.
		if ((database == null) || (database.isOpen() == false)) {
			try {
				if ((database == null) || (database.isOpen() == false)) {
					// getWritableDatabase runs onCreate or onUpgrade as needed, so the schema is
					// at version 20 before any statement below is compiled. Compiling checks the
					// SQL against the tables, so an unknown column would fail at that point.
					database = (new DatabaseHelper(CoreMediator.getContext())).getWritableDatabase();
				}

			} catch (Exception e) {
				CoreMediator.logError(e);
				new StringBuilder("open(): ").append(e.toString());
			}

			// Each statement has one ? per bound value. The bind indexes used by the insert and
			// query methods start at 1 and follow the column order written here.
			countTraceEntriesStatement = database.compileStatement("SELECT COUNT(*) FROM "
					+ TRACES_TABLE_TRACE_ENTRIES + " where " + TRACES_TABLE_TABLE_UID + " = ?");
			insertTraceEntryStatement = database.compileStatement("insert into "
					+ TRACES_TABLE_TRACE_ENTRIES
					+ "(uid,start,stop,startrxbytes,stoprxbytes,starttxbytes,stoptxbytes,type,usagetime,"
					+ "transfercounter,lasttransfer) values (?,?,?,?,?,?,?,?,?,?,?)");
			insertTraceAggregationStatement = database.compileStatement("insert into "
					+ TRACES_TABLE_TRACE_AGGREGATIONS
					+ "(uid,timeperiodtype,timeperiodkey,rxbytesmobile,txbytesmobile,rxbyteswifi,txbyteswifi) "
					+ "values (?,?,?,?,?,?,?)");

			countTraceStatement = database.compileStatement("SELECT COUNT(id) FROM "
					+ TRACES_TABLE_TRACE);

			insertTraceStatement = database.compileStatement("insert into "
					+ TRACES_TABLE_TRACE + "(" + TRACES_TABLE_TABLE_UID + ", "
					+ TRACES_TABLE_TABLE_PKG_NAME + ", "
					+ TRACES_TABLE_TABLE_APP_NAME + ", "
					+ TRACES_TABLE_TABLE_FLAGS + ") values (?,?,?,?)");

			packageNameQueryStatement = database.compileStatement("SELECT "
					+ TRACES_TABLE_TABLE_PKG_NAME + " FROM " + TRACES_TABLE_TRACE
					+ " where id = ?");

			applicationNameQueryStatement = database.compileStatement("SELECT "
					+ TRACES_TABLE_TABLE_APP_NAME + " FROM " + TRACES_TABLE_TRACE
					+ " where id = ?");

			flagsQueryStatement = database.compileStatement("SELECT "
					+ TRACES_TABLE_TABLE_FLAGS + " FROM " + TRACES_TABLE_TRACE
					+ " where id = ?");

			uidQueryStatement = database.compileStatement("SELECT "
					+ TRACES_TABLE_TABLE_UID + " FROM " + TRACES_TABLE_TRACE
					+ " where id = ?");

			insertSpeedtestStatement = database
					.compileStatement("INSERT INTO " + TRACES_TABLE_SPEEDTEST
							+ "(filesize,speed,network, date, min, avg, max, stddev, longitude, latitude,"
							+ "filesize_upload,speed_upload,website,website_size,website_time,"
							+ "feedback_dl, feedback_ul, feedback_ping, networkdetail)"
							+ " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			countSpeedtestStatement = database.compileStatement("select count(*) from "
					+ TRACES_TABLE_SPEEDTEST);

			countTxMessagesStatement = database
					.compileStatement("SELECT COUNT(id) FROM " + TRACES_TABLE_TXMESSAGE);

			insertTxMessageStatement = database.compileStatement("insert into "
					+ TRACES_TABLE_TXMESSAGE
					+ "(dtCreated, iTxFlags, iIdService, sMessageGzipped, iZone, iType)"
					+ " values (?,?,?,?,?,?)");
			
			insertConnectTestStatement = database.compileStatement("insert into "
					+ TRACES_TABLE_CONNECTTEST
					+ "(dtTs, sNwOp, iNwType, sCell, iLoc, iSignal, iDelay)"
					+ " values (?,?,?,?,?,?,?)");
			
			insertQosStatement = database.compileStatement("insert into "
					+ TRACES_TABLE_QOS
					+ "(dtday, iInService, iOutofService, iEmergencyOnly, iPowerOff)"
					+ " values (?,?,?,?,?)");

			insertTotalTrafficStatement = database.compileStatement("insert into "
					+ TOTAL_TRAFFIC_TABLE
					+ "(iDay, rxmobile, txmobile, rxwifi, txwifi, iType)"
					+ " values (?,?,?,?,?,?)");
			
			insertTraceAppStatement = database.compileStatement("insert into "
					+ TRACES_TABLE_TRACE_APPS
					+ "(iDay, pkgName, totalmobile, totalwifi)"
					+ " values (?,?,?,?)");
			
			insertFeedbackTicketStatement = database.compileStatement("INSERT INTO "
					+ TRACES_TABLE_FEEDBACK_TICKETS
					+ "(ts, ticket_id, lat, lon, type, comment, state)"
					+ " values (?,?,?,?,?,?,?)");
			
			insertSignalStrengthStatement = database.compileStatement("INSERT INTO "
					+ TRACES_TABLE_SIGNAL_STRENGTH
					+ "(date, id, dBm_value, count)"
					+ " values (?,?,?,?)");
			
			insertFacetimeStatement = database.compileStatement("INSERT INTO "
					+ TRACES_TABLE_FACETIME
					+ "(date, starts, duration, name, uid )"
					+ " values (?,?,?,?,? )");
			
		}
	}

	/**
	 * True only when a connection exists and it was not opened read-only.
	 */
	public boolean isWritable() {
		if (database != null) {
			if (!database.isReadOnly()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Passes straight through to SQLiteDatabase.query with no grouping or ordering, so rows come
	 * back in whatever order SQLite chooses. limit is a row count given as text, for example "1".
	 */
	public Cursor query(String tableName, String[] columns,
			String whereClause, String[] selectionArgs, String limit) {
		return database.query(tableName, columns, whereClause,
				selectionArgs, null, null, null, limit);
	}

	/**
	 * Packs the booleans into one integer: 1 for flagged, 2 for nameResolved and 4 for
	 * labelResolved, so a flagged row with only its label resolved stores 5. Returns the new row
	 * id, or -1 when binding or inserting throws, for example for a null packageName, which
	 * bindString rejects.
	 */
	public long insertTrace(int uid, String packageName, String applicationName,
			boolean flagged, boolean nameResolved, boolean labelResolved) {

		long id = -1;

		try {
			int flags = 0;

			if (nameResolved) {
				flags |= 2;
			}
			if (labelResolved) {
				flags |= 4;
			}
			if (flagged) {
				flags |= 1;
			}

			insertTraceStatement.bindString(1, Integer.toString(uid));
			insertTraceStatement.bindString(2, packageName);
			insertTraceStatement.bindString(3, applicationName);
			insertTraceStatement.bindString(4, Integer.toString(flags));

			id = insertTraceStatement.executeInsert();
		} catch (Exception e) {
			CoreMediator.logError(e);
		}

		return id;
	}

	/**
	 * Reads one Trace row by id through four single-column lookups and reverses insertTrace's
	 * packing, so 5 gives flagged and labelResolved. Returns the stored uid, or -1 if a lookup or
	 * parse throws, for instance when no row has that id. uidTraffic may already hold the names
	 * when a later step fails.
	 */
	public int loadTrace(UidTraffic uidTraffic, int id) {

		int uid = -1;

		try {
			String idString = Integer.toString(id);
			packageNameQueryStatement.bindString(1, idString);
			String packageName = packageNameQueryStatement.simpleQueryForString();

			applicationNameQueryStatement.bindString(1, idString);
			String applicationName = applicationNameQueryStatement.simpleQueryForString();

			uidTraffic.setNames(packageName, applicationName);

			flagsQueryStatement.bindString(1, idString);
			String flagsValue = flagsQueryStatement.simpleQueryForString();

			int flags = Integer.parseInt(flagsValue);

			uidTraffic.flagged = (flags & 1) != 0;
			uidTraffic.nameResolved = (flags & 2) != 0;
			uidTraffic.labelResolved = (flags & 4) != 0;

			uidQueryStatement.bindString(1, idString);
			uid = (int) uidQueryStatement.simpleQueryForLong();
		} catch (Exception e) {
			CoreMediator.logError(e);
		}

		return uid;
	}

	/**
	 * -1 means the count query failed, not that the table is empty.
	 */
	public int countTraces() {

		int traceCount = -1;

		try {
			traceCount = (int) countTraceStatement.simpleQueryForLong();
		} catch (Exception e) {
			CoreMediator.logError(e);
		}

		return traceCount;
	}

	/**
	 * Without settings, the eleven traffic, test, QoS, CDR, signal and FT tables listed below are
	 * emptied. With settings, each group depends on its core.reset.* flag, which defaults to true.
	 * SchedTasks and FeedbackTickets are emptied only on the settings path, and TxMessages is
	 * never emptied here.
	 */
	public void resetTables() {

		CoreConfig coreConfig = CoreMediator.getSettings();

		try {

			if (coreConfig == null) {

				// delete all tables

				// Traffic data tables
				deleteTable(TRACES_TABLE_TRACE);
				deleteTable(TRACES_TABLE_TRACE_ENTRIES);
				deleteTable(TRACES_TABLE_TRACE_AGGREGATIONS);
				deleteTable(TOTAL_TRAFFIC_TABLE);
				deleteTable(TRACES_TABLE_TRACE_APPS);

				// connect test
				deleteTable(TRACES_TABLE_CONNECTTEST);

				// qos
				deleteTable(TRACES_TABLE_QOS);

				// cdr table
				deleteTable(TRACES_TABLE_CDR_STATISTICS);

				deleteTable(TRACES_TABLE_SPEEDTEST);
				
				// Signal strength data
				deleteTable(TRACES_TABLE_SIGNAL_STRENGTH);

				// Facetime data
				deleteTable(TRACES_TABLE_FACETIME);

				return;
			}

			if (coreConfig.getBoolean("core.reset.apptraces", true)) {
				// Traffic data tables
				deleteTable(TRACES_TABLE_TRACE);
				deleteTable(TRACES_TABLE_TRACE_ENTRIES);
				deleteTable(TRACES_TABLE_TRACE_AGGREGATIONS);
				deleteTable(TOTAL_TRAFFIC_TABLE);
				deleteTable(TRACES_TABLE_TRACE_APPS);
			}

			// CdrStatistics holds both kinds of records, so it is emptied when either the SMS or
			// the voice reset is enabled.
			if (coreConfig.getBoolean("core.reset.smsdata",
					true) ||
					coreConfig.getBoolean(
							"core.reset.voicedata", true)) {

				// reset CDR table if sms or call reset is required

				// cdr table
				deleteTable(TRACES_TABLE_CDR_STATISTICS);
			}

			if (coreConfig.getBoolean("core.reset.qostrace",
					true)) {
				// qos
				deleteTable(TRACES_TABLE_QOS);
			}

			if (coreConfig.getBoolean(
					"core.reset.connectionsetup", true)) {
				// connect test
				deleteTable(TRACES_TABLE_CONNECTTEST);
			}

			if (coreConfig.getBoolean("core.reset.speedtesthistory",
					true)) {
				// speedtest
				deleteTable(TRACES_TABLE_SPEEDTEST);
			}
			
			if (coreConfig.getBoolean("core.reset.scheduledtasks",
					true)) {
				// scheduled tasks
				deleteTable(TRACES_TABLE_SCHED_TASKS);
			}
			
			if (coreConfig.getBoolean("core.reset.feedbacktickets",
					true)) {
				deleteTable(TRACES_TABLE_FEEDBACK_TICKETS);
			}
			
			if (coreConfig.getBoolean("core.reset.facetime",
					true)) {
				deleteTable(TRACES_TABLE_FACETIME);
			}
			
			if (coreConfig.getBoolean("core.reset.signalstrength",
					true)) {
				deleteTable(TRACES_TABLE_SIGNAL_STRENGTH);
			}
			
		} catch (Exception e) {
			CoreMediator.logError(e);
		}
	}

	/**
	 * Deletes every row but keeps the table. It does nothing when there is no connection or the
	 * connection is read-only. Errors are logged, so one failed table does not stop the caller's
	 * remaining deletes.
	 */
	private void deleteTable(String tableName) {
		try {
			// throws e.g. when db is opened readonly by an other process
			if (database != null) {
				if (database.isReadOnly() == false) {
					database.delete(tableName, null, null);
				}
			}
		} catch (Exception e) {
			CoreMediator.logError(e);
		}
	}

	/**
	 * Unlike deleteTable, this catches nothing, so a failing delete throws to the caller. Inside
	 * saveTraces that exception rolls back the surrounding transaction.
	 */
	public void clearTraces() {

		if (database != null) {
			if (database.isReadOnly() == false) {
				database.delete(TRACES_TABLE_TRACE, null, null);
				database.delete(TRACES_TABLE_TRACE_ENTRIES, null, null);
				database.delete(TRACES_TABLE_TRACE_AGGREGATIONS, null, null);
			}
		}
	}

	public void clearTraceApps() {
		deleteTable(TRACES_TABLE_TRACE_APPS);
	}
	
	public void clearTotalTraffic() {
		deleteTable(TOTAL_TRAFFIC_TABLE);
	}

	public void clearFeedbackTickets() {
		deleteTable(TRACES_TABLE_FEEDBACK_TICKETS);	
	}
	
	/**
	 * Deletes the CDR statistics of the types 0-2 and 5-13.
	 */
	public void deleteGeneralCdrTypes() {

		try {

			if (database != null) {
				if (database.isReadOnly() == false) {
					database.delete(TRACES_TABLE_CDR_STATISTICS,
							"iType = 0 or iType = 1 or iType = 2 or iType = 5 or iType = 11 or iType = 8 or iType = 6 or iType = 12"
									+ " or iType = 9 or iType = 7 or iType = 13 or iType = 10",
							null);
				}
			}

		} catch (Exception e) {
			CoreMediator.logError(e);
		}

	}

	/**
	 * Deletes the CDR statistics of the types 3, 4 and 14-16.
	 */
	public void deleteCallCdrTypes() {

		try {

			if (database != null) {
				if (database.isReadOnly() == false) {
					database.delete(
							TRACES_TABLE_CDR_STATISTICS,
							"iType = 3 or iType = 4 or iType = 15 or iType = 14 or iType = 16",
							null);
				}
			}

		} catch (Exception e) {
			CoreMediator.logError(e);
		}
	}

	public void clearQos() {
		deleteTable(TRACES_TABLE_QOS);
	}

	public void clearSpeedtests() {
		deleteTable(TRACES_TABLE_SPEEDTEST);
	}

	/**
	 * Returns -1 on error, which is below any threshold trimSpeedtests uses, so a failed count
	 * never triggers a trim.
	 */
	private int countSpeedtests() {

		int count = -1;

		try {
			count = (int) countSpeedtestStatement.simpleQueryForLong();
		} catch (Exception e) {
			CoreMediator.logError(e);
		}

		return count;
	}

	/**
	 * Lets the table grow to core.st.dbsize + 10 rows, then cuts it back to the newest
	 * core.st.dbsize rows by id, so the delete runs about once every ten inserts. A size outside 5
	 * to 500 falls back to 100, with a trim at 110. With size 50, the insert that brings the table
	 * to 60 rows deletes the 10 lowest ids. Returns the number of rows deleted, or 0.
	 */
	private int trimSpeedtests() {

		int rowsDeleted = 0;

		try {

			int maxSize = CoreMediator.getSettings().getSpeedTestConfig().getInt("core.st.dbsize", 100);
			int threshold = maxSize + 10;

			if ((maxSize < 5) || (maxSize > 500)) {
				maxSize = 100;
				threshold = 110;
			}

			if (countSpeedtests() >= threshold) {

				// keep only the newest maxSize runs
				rowsDeleted = database.delete(TRACES_TABLE_SPEEDTEST,
						"id not in ( select id from " + TRACES_TABLE_SPEEDTEST
								+ " order by id desc limit ? )", new String[] {
								String.valueOf(maxSize) });
				new StringBuilder("Deleted ").append(rowsDeleted).append(" rows from table Speedtest.");
			}

		} catch (Exception e) {
			CoreMediator.logError(e);
		}

		return rowsDeleted;
	}

	/**
	 * Bind indexes follow the column list compiled in openDatabase. Each of the four ping columns
	 * holds an HTTP and an ICMP value combined by packPingValues. A null network, website URL or
	 * network detail makes bindString throw, so that row is only logged. Trimming runs afterwards
	 * whether or not the insert succeeded.
	 */
	public void insertSpeedtest(SpeedTestHistoryEntry result) {

		try {
			insertSpeedtestStatement.bindString(1,
					String.valueOf(result.getDownloadSize()));
			insertSpeedtestStatement.bindString(2,
					String.valueOf(result.getSpeedDownlink()));
			insertSpeedtestStatement.bindString(3, result.getNetwork());
			insertSpeedtestStatement.bindLong(4, result.getTime());
			insertSpeedtestStatement.bindDouble(5, packPingValues(
					result.getHttpPingMin(), result.getICMPPingMin()));
			insertSpeedtestStatement.bindDouble(6, packPingValues(
					result.getHttpPingAvg(), result.getIcmpPingAvg()));
			insertSpeedtestStatement.bindDouble(7, packPingValues(
					result.getHttpPingMax(), result.getIcmpPingMax()));
			insertSpeedtestStatement.bindDouble(8, packPingValues(
					result.getHttpPingStdDev(), result.getIcmpPingStdDev()));
			insertSpeedtestStatement.bindDouble(9, result.getLongitude());
			insertSpeedtestStatement.bindDouble(10, result.getLatitude());
			insertSpeedtestStatement.bindString(11,
					String.valueOf(result.getUploadSize()));
			insertSpeedtestStatement.bindString(12,
					String.valueOf(result.getSpeedUplink()));
			insertSpeedtestStatement.bindString(13, result.getWebsiteUrl());
			insertSpeedtestStatement.bindString(14,
					String.valueOf(result.getWebsiteSize()));
			insertSpeedtestStatement.bindString(15,
					String.valueOf(result.getWebsiteTime()));
			insertSpeedtestStatement.bindString(16,
					String.valueOf(result.getDownloadFeedback()));
			insertSpeedtestStatement.bindString(17,
					String.valueOf(result.getUploadFeedback()));
			insertSpeedtestStatement.bindString(18,
					String.valueOf(result.getPingFeedback()));
			insertSpeedtestStatement.bindString(19,
					result.getNetworkDetail());
			
			insertSpeedtestStatement.executeInsert();
		} catch (Exception e) {
			CoreMediator.logError(e);
		}

		trimSpeedtests();
	}

	public int countTxMessages() {

		int messageCount = -1;

		try {
			messageCount = (int) countTxMessagesStatement.simpleQueryForLong();
		} catch (Exception e) {
			CoreMediator.logError(e);
		}

		return messageCount;
	}

	/**
	 * Returns true whenever the delete runs without throwing, including when no row has that id.
	 */
	public boolean deleteTxMessage(int id) {
		boolean success = false;
		try {
			database.delete(TRACES_TABLE_TXMESSAGE,
					"id=" + id, null);
			success = true;
		} catch (Exception e) {
			CoreMediator.logError(e);
		}
		return success;
	}
	
	/**
	 * Overwrites iTxFlags of one row, the column that insertTxMessage fills from attempts. true
	 * means no exception, not that a row changed.
	 */
	public boolean updateTxMessageFlags(int id, int flags) {
		boolean success = false;
		try {
			ContentValues values = new ContentValues();
			values.put("iTxFlags", flags);
			database.update(TRACES_TABLE_TXMESSAGE, values,
					"id=" + id, null);
			success = true;
		} catch (Exception e) {
			CoreMediator.logError(e);
		}

		return success;
	}


	/**
	 * Removes queued messages created more than 30 days before now, and also those dated more than
	 * 30 days after now, so timestamps far ahead of the clock are removed too. Returns the sum of
	 * both deletes, or -1 if either throws.
	 */
	public int deleteExpiredTxMessages() {

		int rowsDeleted = -1;

		try {
			long untilLimit = 30l * 24 * 60 * 60 * 1000;
			long fromLimit = 30l * 24 * 60 * 60 * 1000;

			long currentTs = new Date().getTime();

			rowsDeleted = database.delete(TRACES_TABLE_TXMESSAGE,
					"dtCreated < " + (currentTs - untilLimit), null);
			rowsDeleted += database.delete(TRACES_TABLE_TXMESSAGE,
					"dtCreated > " + (currentTs + fromLimit), null);

		} catch (Exception e) {
			CoreMediator.logError(e);
			rowsDeleted = -1;
		}

		return rowsDeleted;
	}

	/**
	 * Reads a single row with limit 1 and no ordering, so SQLite decides which pending message
	 * comes first. Columns are read by position in table order (id, dtCreated, iTxFlags,
	 * iIdService, sMessageGzipped, iZone, iType), mirroring insertTxMessage's bindings. Errors are
	 * not caught here.
	 */
	public boolean readFirstTxMessage(StoreMessageTask.PendingMessage pm) {

		boolean readSuccess = false;

		Cursor cursor = query(TRACES_TABLE_TXMESSAGE, null, null, null, "1");

		if (cursor.moveToFirst()) {
			pm.id = cursor.getInt(0);
			pm.timestamp = cursor.getLong(1);
			pm.attempts = cursor.getInt(2);
			pm.type = cursor.getInt(3);
			pm.payload = cursor.getString(4);
			pm.flags = cursor.getInt(5);
			pm.channel = cursor.getInt(6);
			readSuccess = true;
		}
		cursor.close();

		return readSuccess;
	}

	/**
	 * Maps timestamp to dtCreated, attempts to iTxFlags, type to iIdService, payload to
	 * sMessageGzipped, flags to iZone and channel to iType, all bound as text. Returns the new row
	 * id, or -1 on failure, which includes a null payload.
	 */
	public long insertTxMessage(StoreMessageTask.PendingMessage pm) {

		long id = -1;

		try {

			insertTxMessageStatement.bindString(1, Long.toString(pm.timestamp));
			insertTxMessageStatement.bindString(2,
					Integer.toString(pm.attempts));
			insertTxMessageStatement.bindString(3, Integer.toString(pm.type));
			insertTxMessageStatement.bindString(4, pm.payload);
			insertTxMessageStatement.bindString(5, Integer.toString(pm.flags));
			insertTxMessageStatement.bindString(6,
					Integer.toString(pm.channel));

			id = insertTxMessageStatement.executeInsert();
		} catch (Exception e) {
			CoreMediator.logError(e);
		}

		return id;
	}

	/**
	 * Reads every row, skips column 0 (id), and fills the array from its last slot backwards, so
	 * the first row the cursor returns ends up last. Returns an empty array for an empty table. On
	 * error it returns the array as filled so far.
	 */
	public SpeedTestHistoryEntry[] loadSpeedtests() {

		SpeedTestHistoryEntry[] items = new SpeedTestHistoryEntry[0];
		Cursor cursor = null;
		SpeedTestHistoryEntry result;

		try {
			cursor = query(TRACES_TABLE_SPEEDTEST, null, null, null, null);

			int cursorSize = cursor.getCount();
			if (cursorSize > 0) {
				items = new SpeedTestHistoryEntry[cursorSize];

				cursor.moveToFirst();

				int position = cursorSize - 1;
				do {
					result = new SpeedTestHistoryEntry();
					result.setDownloadSize(cursor.getInt(1));
					result.setSpeedDownlink(cursor.getInt(2));
					result.setNetwork(cursor.getString(3));
					result.setTime(cursor.getLong(4));

					double[] httpMin = unpackPingValue(cursor
							.getDouble(5));
					result.setHttpPingMin(httpMin[0]);
					result.setICMPPingMin(httpMin[1]);

					double[] httpAvg = unpackPingValue(cursor
							.getDouble(6));
					result.setHttpPingAvg(httpAvg[0]);
					result.setIcmpPingAvg(httpAvg[1]);

					double[] httpMax = unpackPingValue(cursor
							.getDouble(7));
					result.setHttpPingMax(httpMax[0]);
					result.setIcmpPingMax(httpMax[1]);

					double[] httpStdDev = unpackPingValue(cursor
							.getDouble(8));
					result.setHttpPingStdDev(httpStdDev[0]);
					result.setIcmpPingStdDev(httpStdDev[1]);

					result.setLongitude(cursor.getDouble(9));
					result.setLatitude(cursor.getDouble(10));

					result.setUploadSize(cursor.getInt(11));
					result.setSpeedUplink(cursor.getInt(12));

					result.setWebsiteUrl(cursor.getString(13));
					result.setWebsiteSize(cursor.getInt(14));
					result.setWebsiteTime(cursor.getInt(15));
					result.setDownloadFeedback(cursor.getInt(16));
					result.setUploadFeedback(cursor.getInt(17));
					result.setPingFeedback(cursor.getInt(18));
					result.setNetworkDetail(cursor.getString(19));

					items[position--] = result;

				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			CoreMediator.logError(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return items;
	}

	/**
	 * Combines two values into one double as first × 100000 + second, so 25 and 12.5 give
	 * 2500012.5. Callers pass the HTTP value as avg and the ICMP value as min.
	 */
	private static Double packPingValues(double avg, double min) {
		return Double.valueOf(avg * 100000 + min);
	}

	/**
	 * Reverses packPingValues: the whole part of packed / 100000 is the first value and the
	 * remainder is the second, so 2500012.5 gives 25 and 12.5. The round trip is exact only when
	 * the first value is whole and the second lies in [0, 100000). A null input gives two zeros.
	 */
	private static double[] unpackPingValue(Double packed) {

		double avg = 0;
		double min = 0;

		if (packed != null) {

			avg = (int) (packed.doubleValue() / 100000);
			min = packed.doubleValue() - (100000 * (int) avg);
		}

		double[] unpacked = new double[] { avg, min };
		return unpacked;
	}

	/**
	 * Rewrites the whole QOS table from the map, one row per key in ascending key order, in one
	 * transaction. If any insert throws, setTransactionSuccessful is skipped and endTransaction
	 * also undoes the delete, leaving the old rows. The connect, disconnect, alert and fail counts
	 * go to iInService, iOutofService, iEmergencyOnly and iPowerOff in that order.
	 */
	public void replaceQos(TreeMap<Integer, CallCounters> allQos) {

		if (allQos == null) {
			return;
		}

		try {

			database.beginTransaction();

			try {

				database.delete(TRACES_TABLE_QOS, null, null);

				Map.Entry<Integer, CallCounters> item;
				CallCounters val;

				for (
						Iterator<Map.Entry<Integer, CallCounters>> iterator = allQos
								.entrySet().iterator(); iterator.hasNext();) {

					item = iterator.next();

					val = item.getValue();

					insertQosStatement.bindLong(1, item.getKey().longValue());
					insertQosStatement.bindLong(2, val.getConnectCount());
					insertQosStatement.bindLong(3, val.getDisconnectCount());
					insertQosStatement.bindLong(4, val.getAlertCount());
					insertQosStatement.bindLong(5, val.getFailCount());
					
					insertQosStatement.execute();
				}

				database.setTransactionSuccessful();

			} catch (Exception e) {
				CoreMediator.logError(e);
			} finally {

				database.endTransaction();
			}
		} catch (Exception e) {
			CoreMediator.logError(e);
		}
	}

	/**
	 * Replaces only the iType 1 rows, one per map key, and leaves the type 2 to 5 totals from
	 * saveTotalTraffic untouched. A failure rolls back to the previous type 1 rows.
	 */
	public void replaceTotalTraffic(TreeMap<Integer, TrafficData> mapTotalTraffic) {

		if (mapTotalTraffic == null)
			return;
		try {
			database.beginTransaction();

			try {
				database.delete(TOTAL_TRAFFIC_TABLE, "iType = 1", null);

				Map.Entry<Integer, TrafficData> entry;
				for (
						Iterator<Map.Entry<Integer, TrafficData>> iterator = mapTotalTraffic
								.entrySet().iterator(); iterator.hasNext();) {
					entry = iterator.next();

					TrafficData val = entry.getValue();

					insertTotalTrafficStatement.bindString(1,
							entry.getKey().toString());
					insertTotalTrafficStatement.bindLong(2, val.mobileRx);
					insertTotalTrafficStatement.bindLong(3, val.mobileTx);
					insertTotalTrafficStatement.bindLong(4, val.wifiRx);
					insertTotalTrafficStatement.bindLong(5, val.wifiTx);
					insertTotalTrafficStatement.bindLong(6, 1L);

					insertTotalTrafficStatement.execute();
				}

				database.setTransactionSuccessful();

			} catch (Exception e) {
				CoreMediator.logError(e);
			} finally {
				database.endTransaction();
			}

		} catch (Exception e) {
			CoreMediator.logError(e);
		}

	}


	/**
	 * Each row has its own try, so a row that fails to bind or insert is logged and skipped while
	 * the rest commit together with the delete. A null list fails at the loop and rolls the delete
	 * back.
	 */
	public void replaceTraceApps(List<AppUsage> allApps) {

		try {

			database.beginTransaction();

			try {

				database.delete(TRACES_TABLE_TRACE_APPS, null, null);
				for (AppUsage item : allApps) {
					try {
						insertTraceAppStatement.bindString(1, Integer.toString(item.day));
						insertTraceAppStatement.bindString(2, item.label);
						insertTraceAppStatement.bindLong(3, item.mobileBytes);
						insertTraceAppStatement.bindLong(4, item.wifiBytes);

						insertTraceAppStatement.execute();
					} catch (Exception e) {
						CoreMediator.logError(e);
					}
				}
				database.setTransactionSuccessful();

			} catch (Exception e) {
				CoreMediator.logError(e);
			} finally {

				database.endTransaction();
			}
		} catch (Exception e) {
			CoreMediator.logError(e);
		}
	}

	/**
	 * Clears Trace, TraceEntries and TraceAggregations, then lets each non-null UidTraffic write
	 * itself through saveTo, all in one transaction. The return inside the try still passes
	 * through finally, which commits because setTransactionSuccessful was reached. Any exception
	 * rolls back, keeping the old traces and returning false.
	 */
	public boolean saveTraces(Hashtable<Integer, UidTraffic> hashEntries) {

		try {
			database.beginTransaction();

			try {
				// Delete entries in the database
				clearTraces();

				// Iterate through hashEntries, saving them into the databases
				if (hashEntries != null) {
					Enumeration<Integer> keys = hashEntries.keys();
					while (keys.hasMoreElements()) {
						Integer key = keys.nextElement();
						UidTraffic currentEntry = hashEntries.get(key);
						if (currentEntry != null) {
							currentEntry.saveTo(this);
						}
					}
				}

				database.setTransactionSuccessful();

				return true;

			} catch (Exception e) {
				CoreMediator.logError(e);
			} finally {
				database.endTransaction();
			}
		} catch (Exception e) {
			CoreMediator.logError(e);
		}

		return false;
	}

	/**
	 * Selects one kind of daily total by what: 0 to 3 map to iType 2 to 5, and any other value
	 * returns without reading. Rows are put into the caller's map keyed by iDay, replacing entries
	 * for the same day and leaving all other entries in place.
	 */
	public void loadTotalTraffic(TreeMap<Integer, TrafficData> totalTrafficMonth, int what) {

		Cursor cursor = null;
		String whereClause = null;

		switch (what) {

		case 0: {
			whereClause = "iType = 2";
			break;
		}
		case 1: {
			whereClause = "iType = 3";
			break;
		}
		case 2: {
			whereClause = "iType = 4";
			break;
		}
		case 3: {
			whereClause = "iType = 5";
			break;
		}
		default:
			return;

		}

		try {

			try {

				cursor = query(TOTAL_TRAFFIC_TABLE, null, whereClause, null, null);

				if (cursor.getCount() > 0) {
					cursor.moveToFirst();

					Integer key;
					TrafficData val;
					do {

						key = Integer.valueOf(cursor.getInt(0));

						val = new TrafficData();
						val.mobileRx = cursor.getLong(1);
						val.mobileTx = cursor.getLong(2);
						val.wifiRx = cursor.getLong(3);
						val.wifiTx = cursor.getLong(4);

						totalTrafficMonth.put(key, val);

					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				CoreMediator.logError(e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			CoreMediator.logError(e);
		}
	}

	/**
	 * Uses the same what-to-iType mapping as loadTotalTraffic; case 2 keeps the initial type 4.
	 * Only the rows of that type are deleted and rewritten from the map in one transaction. Other
	 * types stay as they were, and so does the selected type if the write fails.
	 */
	public void saveTotalTraffic(TreeMap<Integer, TrafficData> totalTrafficMonth, int what) {

		if (totalTrafficMonth == null) {
			return;
		}

		String whereClause = null;
		int type = 4;

		switch (what) {

		case 0: {
			whereClause = "iType = 2";
			type = 2;
			break;
		}
		case 1: {
			whereClause = "iType = 3";
			type = 3;
			break;
		}
		case 2: {
			whereClause = "iType = 4";
			break;
		}
		case 3: {
			whereClause = "iType = 5";
			type = 5;
			break;
		}
		default:
			return;
		}

		Map.Entry<Integer, TrafficData> entry;
		TrafficData val;
		Iterator<Map.Entry<Integer, TrafficData>> iterator = totalTrafficMonth
				.entrySet().iterator();

		try {
			database.beginTransaction();

			try {
				database.delete(TOTAL_TRAFFIC_TABLE, whereClause, null);

				while (iterator.hasNext()) {

					entry = iterator.next();

					val = entry.getValue();

					insertTotalTrafficStatement.bindString(1,
							entry.getKey().toString());
					insertTotalTrafficStatement.bindLong(2, val.mobileRx);
					insertTotalTrafficStatement.bindLong(3, val.mobileTx);
					insertTotalTrafficStatement.bindLong(4, val.wifiRx);
					insertTotalTrafficStatement.bindLong(5, val.wifiTx);
					insertTotalTrafficStatement.bindLong(6, type);

					insertTotalTrafficStatement.execute();
				}

				database.setTransactionSuccessful();

			} catch (Exception e) {
				CoreMediator.logError(e);
			} finally {
				database.endTransaction();
			}

		} catch (Exception e) {
			CoreMediator.logError(e);
		}
	}

	/**
	 * Appends one IncidentTicket per row to the given list, reading columns in table order (ts,
	 * ticket_id, lat, lon, type, comment, state), and does not clear the list first.
	 */
	public void loadFeedbackTickets(List<IncidentTicket> tickets) {

		try {

			Cursor cursor = null;

			try {
				cursor = query(TRACES_TABLE_FEEDBACK_TICKETS,
						null, null, null, null);

				if (cursor.getCount() > 0) {
					cursor.moveToFirst();

					do {

						IncidentTicket ticket = new IncidentTicket();
						ticket.setTimestamp(cursor.getLong(0));
						ticket.setTicketId(cursor.getString(1));
						ticket.setLatitude(cursor.getDouble(2));
						ticket.setLongitude(cursor.getDouble(3));
						ticket.setType(cursor.getInt(4));
						ticket.setText(cursor.getString(5));
						ticket.setResolved(cursor.getInt(6));
		
						tickets.add(ticket);

					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				CoreMediator.logError(e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			CoreMediator.logError(e);
		}
	}

	/**
	 * ts is the primary key, so two tickets with the same timestamp make the second insert throw.
	 * There is no per-row catch, so the whole transaction rolls back and the old tickets remain. A
	 * null ticket id or text has the same effect, because bindString rejects null.
	 */
	public void replaceFeedbackTickets(List<IncidentTicket> tickets) {

		if (tickets == null)
			return;
		try {
			database.beginTransaction();
			try {
				database.delete(TRACES_TABLE_FEEDBACK_TICKETS, null, null);

				for (Iterator<IncidentTicket> iterator = tickets.iterator(); iterator
						.hasNext();) {
					IncidentTicket entry = iterator.next();

					insertFeedbackTicketStatement.bindLong(1,
							entry.getTimestamp());
					insertFeedbackTicketStatement.bindString(2,
							entry.getTicketId());
					insertFeedbackTicketStatement.bindDouble(3,
							entry.getLatitude());
					insertFeedbackTicketStatement.bindDouble(4,
							entry.getLongitude());
					insertFeedbackTicketStatement.bindLong(5,
							entry.getType());
					insertFeedbackTicketStatement.bindString(6,
							entry.getText());
					insertFeedbackTicketStatement.bindLong(7,
							entry.getResolved());

					insertFeedbackTicketStatement.execute();
				}

				database.setTransactionSuccessful();

			} catch (Exception e) {
				CoreMediator.logError(e);
			} finally {
				database.endTransaction();
			}

		} catch (Exception e) {
			CoreMediator.logError(e);
		}
	}
	


	/**
	 * Binds seven values in the column order compiled in openDatabase. countFailedConnectTests
	 * later treats a negative value in the seventh column, iDelay, as a failed test.
	 */
	public void insertConnectTest(CellInfo result) {

		try {
			insertConnectTestStatement.bindLong(1, result.getTimestamp());
			insertConnectTestStatement.bindString(2, result.getOperatorName());
			insertConnectTestStatement.bindLong(3, result.getNetworkType());
			insertConnectTestStatement.bindString(4,
					result.getCounter().toString());
			insertConnectTestStatement.bindLong(5, result.getLastUpdate());
			insertConnectTestStatement.bindLong(6, result.getSignalLevel());
			insertConnectTestStatement.bindLong(7, result.getCellId());

			insertConnectTestStatement.executeInsert();
		} catch (Exception e) {
			CoreMediator.logError(e);
		}
	}
	
	/**
	 * Counts tests with dtTs strictly after afterTs and a negative iDelay. The statement is
	 * compiled for this call only. The result is 0 when the query throws.
	 */
	public int countFailedConnectTests(long afterTs) {

		long count = 0;

		SQLiteStatement countStatement = null;

		try {

			countStatement = database.compileStatement("select count(*) from "
					+ TRACES_TABLE_CONNECTTEST + " where dtTs > ? AND iDelay < ?");

			countStatement.bindLong(1, afterTs);
			countStatement.bindLong(2, 0);

			count = countStatement.simpleQueryForLong();

			countStatement.close();

		} catch (SQLiteDoneException done) {
			// nop
		} catch (Exception e) {
			CoreMediator.logError(e);
		}

		return (int) count;
	}

	/**
	 * Counts every connection test with dtTs strictly after afterTs, whatever its delay, and
	 * returns 0 on error.
	 */
	public int countConnectTestsSince(long afterTs) {

		long count = 0;

		SQLiteStatement countStatement = null;

		try {

			countStatement = database.compileStatement("select count(*) from "
					+ TRACES_TABLE_CONNECTTEST + " where dtTs > ?");

			countStatement.bindLong(1, afterTs);

			count = countStatement.simpleQueryForLong();

			countStatement.close();

		} catch (SQLiteDoneException done) {
			// nop
		} catch (Exception e) {
			CoreMediator.logError(e);
		}

		return (int) count;
	}

	public void clearConnectTests() {
		deleteTable(TRACES_TABLE_CONNECTTEST);
	}

	/**
	 * Adds the default time zone's offset to the current time, drops the remainder modulo
	 * DateUtils2.MILLIS_PER_DAY to reach the start of that day, and subtracts 5184000000 ms. Rows
	 * with dtTs below that limit are deleted. Returns the number deleted, or -1 on error.
	 */
	public int deleteOldConnectTests() {

		int rowsDeleted = -1;

		try {

			long currentTimeMillis = System.currentTimeMillis();

			// Get offset
			long localTime = currentTimeMillis + TimeZone
					.getDefault().getOffset(currentTimeMillis);

			// get midnight of the current day 60 days ago.
			long limit = localTime - (localTime % DateUtils2.MILLIS_PER_DAY) - 5184000000L;

			rowsDeleted = database.delete(TRACES_TABLE_CONNECTTEST, "dtTs < ? ",
					new String[] { String.valueOf(limit) });

		} catch (Exception e) {
			CoreMediator.logError(e);
		}

		return rowsDeleted;
	}



	/**
	 * Upserts only events with a positive value, so zero or negative counts never create rows or
	 * overwrite stored ones. A null element throws to the caller.
	 */
	public void storeCdrStatistics(SmsEvent[] values) {

		if (values == null || values.length <= 0) {
			return;
		}

		for (SmsEvent val : values) {

			if (val.getValue() > 0) {
				upsertCdrStatistic(val);
			}
		}
	}

	/**
	 * Sets iValue on the row keyed by timestamp, type and direction, replacing the stored value
	 * rather than adding to it. If no row matched, a new row is inserted. Errors from the update
	 * reach the caller, while errors from the insert are logged.
	 */
	public void upsertCdrStatistic(SmsEvent result) {

		ContentValues updateVal = new ContentValues(1);
		updateVal.put("iValue", Long.valueOf(result.getValue()));

		int countUpdated = database.update(TRACES_TABLE_CDR_STATISTICS, updateVal,
				"dtTs = ? AND iType = ? AND iDir = ?", new String[] {
				String.valueOf(result.getTimestamp()), String.valueOf(result.getType()),
				String.valueOf(result.getDirection()) });

		if (countUpdated <= 0) {

			ContentValues values = new ContentValues(4);
			values.put("dtTs", result.getTimestamp());
			values.put("iType", result.getType());
			values.put("iDir", result.getDirection());
			values.put("iValue", result.getValue());

			try {
				database.insert(TRACES_TABLE_CDR_STATISTICS, null, values);
			} catch (Exception ex) {
				CoreMediator.logError(ex);
			}
		}

	}

	/**
	 * Sums CDR values per calendar day from start to end for one direction, direction[0], and
	 * exactly four types, type[0] to type[3], so both arrays need at least that many entries. Each
	 * result row holds the day's start time at index 0 and its sum at index 1. Days are stepped in
	 * the default time zone, so a day across a daylight-saving change can be 23 or 25 hours.
	 */
	public long[][] loadCdrHistogram(long start, long end, int[] type, int[] direction) {
		Cursor cursor = null;
		long[][] histogram = null;
		try {
			StringBuilder query = new StringBuilder(
					"select dtTs, iValue from CdrStatistics where dtTs >= ? AND dtTs < ?");
			query.append(" AND iDir = ?");
			query.append(" AND (iType = ?");
			for (int i = 1; i < 4; i++) {
				query.append(" OR iType = ?");
			}
			query.append(")");
			String[] vars = new String[7];
			vars[0] = Long.toString(start);
			vars[1] = Long.toString(end);
			for (int i = 2; i <= 2; i++) {
				vars[2] = Integer.toString(direction[0]);
			}
			for (int i = 3; i < 7; i++) {
				vars[i] = Integer.toString(type[i - 3]);
			}

			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(start);
			int days = 0;
			// Counts the one-day steps needed to reach or pass end. An end 48 hours after start
			// gives 2 days, and an end 30 hours after start also gives 2, with the last bucket
			// only partly covered.
			while (cal.getTimeInMillis() < end) {
				cal.add(Calendar.DAY_OF_YEAR, 1);
				days++;
			}

			if (days < 0) {
				return null;
			}

			// result dimensions: [no_of_days_between][2]
			histogram = new long[days][2];
			cal.setTimeInMillis(start);
			for (int i = 0; i < days; i++) {
				histogram[i][0] = cal.getTimeInMillis();
				cal.add(Calendar.DAY_OF_YEAR, 1);
			}

			cursor = database.rawQuery(query.toString(), vars);

			if (cursor != null && cursor.getCount() > 0 &&
					cursor.moveToFirst()) {
				long dateEvent;
				long valueEvent;
				do {
					dateEvent = cursor.getLong(0);
					valueEvent = cursor.getLong(1);
					
					// Puts each row into the bucket whose start it has reached and whose next
					// bucket start it has not. The last bucket has no upper limit here because the
					// query already stops before end. With 0 days the histogram is empty and every
					// row is dropped.
					for (int i = 0; i < days; i++) {
						if (i == days - 1 && dateEvent >= histogram[i][0]) {
							histogram[i][1] += valueEvent;
							break;
						} else if (dateEvent >= histogram[i][0]
								&& dateEvent < histogram[i + 1][0]) {
							histogram[i][1] += valueEvent;
							break;
						}
					}
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			CoreMediator.logError(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return histogram;
	}

	/**
	 * Returns the sum of the CDR values of the given types and direction
	 * with a timestamp from start (inclusive) to end (exclusive).
	 */
	public int sumCdrValues(long start, long end, int[] type, int direction) {

		SQLiteStatement countStatement = null;

		int count = 0;

		try {

			// Adds one " OR iType = ?" per extra type, so the placeholder count matches
			// type.length. For type {3, 4} this gives "( iType = ? OR iType = ?)", with the types
			// bound at indexes 4 and 5 after start, end and direction. An empty array throws at
			// type[0], and the method returns 0.
			String query = "select sum(iValue) from " + TRACES_TABLE_CDR_STATISTICS
					+ " where dtTs >= ? AND dtTs < ? AND iDir = ? AND ( iType = ?";

			// if length is 1 this if triggers not the loop below
			if (type.length > 1) {
				for (int i = 1; i < type.length; i++) {
					query = query + " OR iType = ?";
				}

			}

			query = query + ")";

			countStatement = database.compileStatement(query);

			countStatement.bindLong(1, start);
			countStatement.bindLong(2, end);
			countStatement.bindLong(3, direction);
			countStatement.bindLong(4, type[0]);

			if (type.length > 1) {
				for (int i = 1; i < type.length; i++) {
					countStatement.bindLong(i + 4, type[i]);
				}
			}

			count = (int) countStatement.simpleQueryForLong();

		} catch (Exception e) {
			CoreMediator.logError(e);
		} finally {
			if (countStatement != null)
				countStatement.close();
		}

		return count;
	}

	
	/**
	 * Uses exactly the first four entries of types, written directly into an IN list such as "IN
	 * (3,4,14,15)" because they are integers. Returns the newest dtTs strictly after start, or 0
	 * if the query throws.
	 */
	public long queryLatestCdrTime(long start, int[] types) {

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			builder.append(types[i]);
			builder.append(",");
		}
		
		// Drops the trailing comma left by the loop.
		int inTypeEnd = builder.length();
		if(inTypeEnd > 1) {

			inTypeEnd--;
			builder.setLength(inTypeEnd);
		}
		
		String inTypes = builder.toString();

		long latestCdrTime = 0;

		SQLiteStatement countStatement = null;

		try {

			// the type list holds only integers, so it is put into the statement directly
			String query = "select max(dtTs) from " + TRACES_TABLE_CDR_STATISTICS 
					+ " where dtTs > ?"
					+ " AND "
					+ " iType IN (" + inTypes + ")";

			countStatement = database.compileStatement(query);

			countStatement.bindLong(1, start);

			latestCdrTime = countStatement.simpleQueryForLong();
			
		} catch (Exception e) {
			CoreMediator.logError(e);
		} finally {
			if (countStatement != null)
				countStatement.close();
		}
		
		return latestCdrTime;
	}

	
	/**
	 * Uses the same cut-off as deleteOldConnectTests, applied to CdrStatistics.dtTs. Returns the
	 * number deleted, or -1 on error.
	 */
	public int deleteOldCdrStatistics() {
		int rowsDeleted = -1;
		try {
			long currentTimeMillis = System.currentTimeMillis();

			// Get offset
			long localTime = currentTimeMillis + TimeZone.getDefault().getOffset(currentTimeMillis);

			// get midnight of the current day 60 days ago.
			long limit = localTime - (localTime % DateUtils2.MILLIS_PER_DAY) - 5184000000L;

			rowsDeleted = database.delete(TRACES_TABLE_CDR_STATISTICS, "dtTs < ? "
					, new String[] { String.valueOf(limit) });

		} catch (Exception e) {
			CoreMediator.logError(e);
		}

		return rowsDeleted;
	}
	

	/**
	 * Returns tasks whose interval overlaps [start, end) through dtEnd >= start and dtStart < end.
	 * A task ending at 20 still matches a window starting at 20, but a task starting at 30 does
	 * not match a window ending at 30. Each sData value is Base64-decoded, passed in place through
	 * CodecUtils.xorWithTable and parsed as JSON into a TestConfig. If a row fails, later rows are
	 * not read and their slots stay null.
	 */
	public TestConfig[] loadSchedTasks(long start, long end) {

		TestConfig[] items = new TestConfig[0];
		Cursor cursor = null;

		try {
			String where = "dtEnd >= " + start + " AND dtStart < " + end;
			String sql = "SELECT * FROM " + TRACES_TABLE_SCHED_TASKS + " WHERE " + where;
			cursor = database.rawQuery(sql, null);

			int cursorSize = cursor.getCount();
			int position = 0;
			if (cursorSize > 0 && cursor.moveToFirst()) {
				items = new TestConfig[cursorSize];
				do {
					String entry = cursor.getString(6);
					byte[] encoded = Base64.decode(entry.getBytes(), Base64.NO_WRAP);
					CodecUtils.xorWithTable(encoded, encoded.length);
					String decoded = new String(encoded);
					JSONObject json = new JSONObject(decoded);
					items[position] = new TestConfig(json);
					position++;
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			CoreMediator.logError(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return items;
	}

	/**
	 * Updates every row with the same sIdentifier and inserts a row only when none matched, so the
	 * identifier acts as the task key although the table's key is id. If the update throws,
	 * countUpdated stays 0 and an insert is attempted.
	 */
	public void upsertSchedTask(String type, String name, String identifier, long start, long end, String data) {

		ContentValues updateVal = new ContentValues(6);
		updateVal.put("sType", type);
		updateVal.put("sName", name);
		updateVal.put("sIdentifier", identifier);
		updateVal.put("dtStart", start);
		updateVal.put("dtEnd", end);
		updateVal.put("sData", data);

		int countUpdated = 0;
		try {
			countUpdated = database.update(TRACES_TABLE_SCHED_TASKS, updateVal, "sIdentifier = ?", new String[] { identifier });
		} catch (Exception e) {
			CoreMediator.logError(e);
		}

		if (countUpdated <= 0) {

			try {
				database.insert(TRACES_TABLE_SCHED_TASKS, null, updateVal);
			} catch (Exception ex) {
				CoreMediator.logError(ex);
			}
		}

	}


	/**
	 * Deletes tasks whose end lies strictly before end; a task ending exactly at end stays.
	 */
	public int deleteSchedTasksEndingBefore(long end) {
		int rowsDeleted = 0;
		try {
			rowsDeleted = database.delete(TRACES_TABLE_SCHED_TASKS, "dtEnd < ? "
					, new String[] { String.valueOf(end) });

		} catch (Exception e) {
			CoreMediator.logError(e);
		}

		return rowsDeleted;
	}

	/**
	 * Joins with AND only the criteria that are set. Non-empty strings must match exactly, a
	 * positive start keeps tasks starting after it, and a positive end keeps tasks ending before
	 * it. Type "x" with end 100 gives "sType = ? AND dtEnd < ?". With no criteria the where clause
	 * is empty, which SQLiteDatabase.delete treats as no condition, so every task is deleted. Null
	 * strings throw at length().
	 */
	public int deleteSchedTasksMatching(String type, String name, String identifier, long start, long end) {
		int rowsDeleted = 0;

		List<String[]> where = new ArrayList<>();

		if (type.length() > 0) {
			where.add(new String[] { "sType = ?", type });
		}
		if (name.length() > 0) {
			where.add(new String[] { "sName = ?", name });
		}
		if (identifier.length() > 0) {
			where.add(new String[] { "sIdentifier = ?", identifier });
		}
		if (start > 0) {
			where.add(new String[] { "dtStart > ?", String.valueOf(start) });
		}
		if (end > 0) {
			where.add(new String[] { "dtEnd < ?", String.valueOf(end) });
		}

		String query = "";
		String[] vars = new String[where.size()];
		for (int i = 0; i < vars.length; i++) {
			String[] entry = where.get(i);
			if (i == 0) {
				query = entry[0];
			} else {
				query += " AND " + entry[0];
			}
			vars[i] = entry[1];
		}

		try {
			rowsDeleted = database.delete(TRACES_TABLE_SCHED_TASKS, query, vars);

		} catch (Exception e) {
			CoreMediator.logError(e);
		}

		return rowsDeleted;
	}

	
	/**
	 * All rows go in one transaction, but each has its own try. A duplicate of an existing (date,
	 * id, dBm_value) key fails only that insert, which is logged, and the others still commit.
	 * Existing rows are never updated here.
	 */
	public void insertSignalStrengths(List<SignalEntity> signalEntities) {
		try {
			database.beginTransaction();
			try {
				for (SignalEntity entity : signalEntities) {
					try {
						insertSignalStrengthStatement.bindLong(1, entity.getTimestamp());
						insertSignalStrengthStatement.bindLong(2, entity.getId());
						insertSignalStrengthStatement.bindLong(3, entity.getStrength());
						insertSignalStrengthStatement.bindLong(4, entity.getCount());
						
						insertSignalStrengthStatement.executeInsert();

						new StringBuilder("insert SignalEntity: ").append(entity.toString());

					} catch (Exception e) {
						CoreMediator.logError(e);
					}
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				CoreMediator.logError(e);
			} finally {
				database.endTransaction();
			}

		} catch (Exception e) {
			CoreMediator.logError(e);
		}
	}

	/**
	 * Removes rows whose date is strictly before until. Errors are not caught and reach the
	 * caller.
	 */
	public void deleteSignalStrengthBefore(long until) {
		String where = "date < ?";
		database.delete(TRACES_TABLE_SIGNAL_STRENGTH, where, new String[]{String.valueOf(until)});
	}

	

	/**
	 * Rewrites FT from a map of uid to process usage, where each usage holds entries keyed by
	 * date, giving one row per uid and date. Because the key is (date, name), two uids with the
	 * same process name on the same date collide: the second insert fails, is logged and skipped.
	 * A null array fails at the loop and rolls the delete back.
	 */
	public void replaceFacetime(SparseArray<ProcessUsage> audioUsage){
		try {
			database.beginTransaction();
			try {
				database.delete(TRACES_TABLE_FACETIME, null, null);
				
				for (int x = 0; x < audioUsage.size(); x++){
					ProcessUsage proc = audioUsage.valueAt(x);
					Integer uid = audioUsage.keyAt(x);
					SparseArray<ProcessUsage.UsageEntry> entries = proc.getEntries();
					for (int s = 0; s < entries.size(); s++){
						ProcessUsage.UsageEntry entry = entries.valueAt(s);
						Integer date = entries.keyAt(s);
						
						try {
							new StringBuilder("insert Facetime entry: ").append(proc.getName()).append("|").append(date)
									.append("|").append(entry.start).append("|").append(entry.duration).append("|").append(uid);
							
							insertFacetimeStatement.bindLong(1, date);
							insertFacetimeStatement.bindLong(2, entry.start);
							insertFacetimeStatement.bindLong(3, entry.duration);
							insertFacetimeStatement.bindString(4, proc.getName());
							insertFacetimeStatement.bindLong(5, uid);

							insertFacetimeStatement.executeInsert();
						} catch (Exception e) {
							CoreMediator.logError(e);
						}
					}
				}
				
				database.setTransactionSuccessful();
			} catch (Exception e) {
				CoreMediator.logError(e);
			} finally {
				database.endTransaction();
			}

		} catch (Exception e) {
			CoreMediator.logError(e);
		}
	}
	
	/**
	 * Rebuilds the uid-keyed structure from every FT row. A ProcessUsage is created on the first
	 * row seen for each uid and takes that row's name, and each row's date, duration and start are
	 * added in that argument order. Stored values are narrowed to int. On error it returns
	 * whatever was gathered so far.
	 */
	public SparseArray<ProcessUsage> loadFacetime() {

		SparseArray<ProcessUsage> facetime = new SparseArray<>();
		Cursor cursor = null;

		try {

			cursor = query(TRACES_TABLE_FACETIME, null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					int date = (int) cursor.getLong(0);
					int start = (int) cursor.getLong(1);
					int duration = (int) cursor.getLong(2);
					String name = cursor.getString(3);
					int uid = (int) cursor.getLong(4);

					ProcessUsage proc = facetime.get(uid);
					if (proc == null) {
						proc = new ProcessUsage(name);
						facetime.put(uid, proc);
					}

					proc.addEntry(date, duration, start);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			CoreMediator.logError(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return facetime;
	}
}
