package com.tm.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.tm.config.FeatureFlags;
import com.tm.monitoring.CoreMediator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 *@brief Helper class to manage and collect data about connection, network, ... 
 **/

public class NetworkUtils {
	/**
	 * @brief Simple name of this class.
	 **/
	private static final String TAG = NetworkUtils.class.getSimpleName();
	/**
	 * Cleared after the first failed reflective call to isWifiApEnabled. After that,
	 * isWifiApEnabled() returns false for the rest of the process without retrying.
	 */
	private static boolean wifiApReflectionEnabled = true;

	/**
	 * @brief Checks the status of the system mobile settings for data
	 * @return 1 if enabled, 0 if disabled, -1 if it could not be read
	 **/
	public static int getMobileDataState() {
		int mobileDataEnabled = -1;
		try {
			final ConnectivityManager cm = (ConnectivityManager)CoreMediator.getContext().
			        getSystemService(Context.CONNECTIVITY_SERVICE);
			
				// Called reflectively. Any failure, including a missing method or a null context,
				// leaves -1.
				final Method method = ConnectivityManager.class.getMethod("getMobileDataEnabled");
				boolean getMobileDataEnabledResult = (Boolean)method.invoke(cm);
				if(getMobileDataEnabledResult) {
					mobileDataEnabled=1;
				} else {
					mobileDataEnabled=0;
				}				 
		} catch (Exception e) {
			CoreMediator.logError(e);
		}
		return mobileDataEnabled;
	}

	 /**
	 *  Returns the IP address of the Wi-Fi gateway from the given context
	 **/
     public static String getGatewayAddress(Context context) {

		WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		StringBuilder sb = new StringBuilder();
    	
		if (mWifiManager != null) {
			DhcpInfo dhcp = mWifiManager.getDhcpInfo();
		    if (dhcp != null) {
		        int gate = dhcp.gateway;
		        sb.append((gate       ) & 0xff).append(".").
		           append((gate >>  8) & 0xff).append(".").
		           append((gate >> 16) & 0xff).append(".").
		           append((gate >> 24) & 0xff);
		    }
		}		
		// Empty string when there is no Wi-Fi manager or no DHCP info.
		return sb.toString();
	}
	
	/**
	 * @brief Returns current SDK version
	 **/
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 *  Does nothing.
	 */
	public static void doNothing() {

	}
	
	/**
	 * @brief Returns ID of provider code
	 **/
	public static byte getProviderCode(Location location)
	{
		// A null provider gives 1 and an unrecognised name gives 0. The "fused" provider is
		// matched by its literal name.
		if (location.getProvider() == null)
			return 1;
		else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER))
			return 2;
		else if (location.getProvider().equals(LocationManager.GPS_PROVIDER))
			return 3;
		else if (location.getProvider().equals(LocationManager.PASSIVE_PROVIDER))
			return 4;
		else if (location.getProvider().equals("fused"))
			return 5;
		else
			return 0;
	}

	/**
	 * @brief Gets the connectivity status of the phone.
	 * @return
	 *  true if connected and it is not roaming, otherwise false
	 **/
	public static boolean isConnectedAndNotRoaming() {

		boolean status = false;
		NetworkInfo Network = null;
		try {
			final ConnectivityManager cm = (ConnectivityManager) CoreMediator.
							getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			Network = cm.getActiveNetworkInfo();

			if (Network != null && Network.isConnected()) {
				// Wi-Fi counts as not roaming without asking telephony. Any other connection needs
				// a telephony manager, or the result is false.
				if (Network.getType() == ConnectivityManager.TYPE_WIFI) {
					status = true;
				} else {

					TelephonyManager tManager = CoreMediator.getTelephonyManager();
					
					if (tManager != null) {
						status = !tManager.isNetworkRoaming();
					}
				}
			}
		} catch (Exception e) {
			CoreMediator.logError(e);
		}

		return status;
	}

	/**
	 * @brief Checks whether the phone is roaming.
	 * @return
	 *  true if roaming, otherwise false
	 **/
	public static boolean isRoaming() {

		try {
			TelephonyManager tManager = CoreMediator.getTelephonyManager();
			
			if (tManager != null) {
				return NetworkConfig.getInstance().identityBoolean(tManager.isNetworkRoaming());
			}

		} catch (Exception e) {
			CoreMediator.logError(e);
		}

		return NetworkConfig.getInstance().identityBoolean(false);
	}

	/**
	 * @brief Gets the Wi-Fi connectivity status of the phone.
	 * @return
	 *  true if connected via Wi-Fi, otherwise false
	 **/
	public static boolean isWifiConnected() {

		boolean status = false;

		try {
			final ConnectivityManager cm = (ConnectivityManager) CoreMediator.
							getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo wifi = cm.getActiveNetworkInfo();

			// With no active network this line throws, and the empty catch leaves false.
			if (wifi.getType() == ConnectivityManager.TYPE_WIFI && 
					wifi.isConnected()) {
				status = true;
			} 
		} catch (Exception e) {
		}

		return status;
	}


	/**
	 * @brief Detects whether phone is connected to mobile data or Wi-Fi,
	 * bluetooth or WiMax
	 *  * @return true if mobile, otherwise false
	 **/
	public static boolean isMobileNetwork() {

		boolean status = false;

		try {
			final ConnectivityManager cm = (ConnectivityManager) CoreMediator.
								getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network the type lookup throws, and the empty catch leaves false.
			// Only the five mobile types give true.
			final NetworkInfo network = cm.getActiveNetworkInfo();
			int type = network.getType();
			switch(type)
			{
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_DUN:
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
				case ConnectivityManager.TYPE_MOBILE_MMS:
				case ConnectivityManager.TYPE_MOBILE_SUPL:
				{
					status = true;
					break;
				}
				/*TYPE_BLUETOOTH		7: Device connection is Bluetooth data connection.	
				TYPE_ETHERNET			9: Device connection is Ethernet 
				TYPE_PROXY			16: Device connection is a proxy
				TYPE_VPN			17: Device connection is a VPN*/
				case ConnectivityManager.TYPE_WIFI:
				case ConnectivityManager.TYPE_WIMAX:
				case ConnectivityManager.TYPE_ETHERNET:
				case ConnectivityManager.TYPE_BLUETOOTH:
				default:
					status = false;
			}
		} catch (Exception e) {
		}

		return status;
	}
	
	/**
	 * @brief Checks whether the state network connection
	 * @return connection state
	 **/
	public static int getDataState() {
		// -1 means not connected or no telephony manager. Otherwise the value is
		// TelephonyManager's data state.
		if(isNetworkConnected()){
			TelephonyManager tM = CoreMediator.getTelephonyManager();
			if (tM != null) {
				return tM.getDataState();
			}
		}

		return -1;
	}

	/**
	 * @brief Returns the system Wi-Fi manager, or null on failure
	 **/
	public static WifiManager getWifiManager() {

		WifiManager wfM = null;

		try {
			wfM = (WifiManager) CoreMediator.getContext().
					getSystemService(Context.WIFI_SERVICE);

		} catch (Exception e) {
			CoreMediator.logError(e);
			e.toString();
		}

		return wfM;
	}

	/**
	 * @brief Returns the connection information of the currently connected
	 * wireless network, or null on failure
	 **/
	public static WifiInfo getWifiConnectionInfo() {

		WifiInfo wfInfo = null;

		try {
			WifiManager wfM = (WifiManager) CoreMediator.getContext().
					getSystemService(Context.WIFI_SERVICE);
			// Null when the Wi-Fi manager cannot be obtained, because the exception is logged and
			// swallowed.
			wfInfo= wfM.getConnectionInfo();

		} catch (Exception e) {
			CoreMediator.logError(e);
			e.toString();
		}

		return wfInfo;
	}

	/**
	 * @brief Checks network accessibility
	 **/
	public static boolean isNetworkConnected() {
		boolean status = false;

		try {
			final ConnectivityManager cm = 
				(ConnectivityManager) CoreMediator.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo Network = cm.getActiveNetworkInfo();

			// False when there is no active network or the lookup throws.
			if (Network != null && Network.isConnected()) {
				status = Network.isConnected();
			}

		} catch (Exception e) {
			CoreMediator.logError(e);
		}

		return status;
	}

	/**
	 * @brief Provides a human-readable name for various constants
	 **/
	public static String getNetworkTypeName(int networkType) {

		String networkTypeName;

		// The cases follow TelephonyManager's NETWORK_TYPE values 0 to 15. Anything above 15 is
		// reported as "UNKNOWN".
		switch (networkType) {
			case 0:
				networkTypeName = "UNKNOWN";
				break;

			case 1:
				networkTypeName = "GPRS";
				break;

			case 2:
				networkTypeName = "EDGE";
				break;

			case 3:
				networkTypeName = "UMTS";
				break;

			case 4:
				networkTypeName = "CDMA";
				break;

			case 5:
				networkTypeName = "CDMA - EvDo rev. 0";
				break;

			case 6:
				networkTypeName = "CDMA - EvDo rev. A";
				break;

			case 7:
				networkTypeName = "CDMA - 1xRTT";
				break;

			case 8:
				networkTypeName = "HSDPA";
				break;

			case 9:
				networkTypeName = "HSUPA";
				break;

			case 10:
				networkTypeName = "HSPA";
				break;

			case 11:
				networkTypeName = "IDEN";
				break;

			case 12:
				networkTypeName = "CDMA - EvDo rev. B";
				break;

			case 13:
				networkTypeName = "LTE";
				break;

			case 14:
				networkTypeName = "EHRPD";
				break;

			case 15:
				networkTypeName = "HSPA+";
				break;

			default:
				networkTypeName = "UNKNOWN";
				break;
		}

		return networkTypeName;
	}

	/**
	 * @brief Calculates and returns the type of network
	 **/
	public static int getNetworkType() {
		int type = 0; // unknown network type

		try {
			TelephonyManager TM = CoreMediator.getTelephonyManager();
			
			if (TM != null) {
				// Stays 0 (unknown) when there is no telephony manager or the call fails.
				type = TM.getNetworkType();
			}

		} catch (Exception e) {
			CoreMediator.logError(e);
		}

		return type;
	}

	/**
	 * @brief Calculates and returns the type of network
	 **/
	public static int getNetworkType(Context context) {
		int type = 0; // unknown network type

		try {
			TelephonyManager TM = (TelephonyManager) 
				context.getSystemService(Context.TELEPHONY_SERVICE);
			
			if (TM != null) {
				type = TM.getNetworkType();
			}
		} catch (Exception e) {
			CoreMediator.logError(e);
		}

		return type;
	}

	/**
	 * @brief Gets the signal in dBm according to its network type
	 **/
	public static int getSignalStrengthDbm(SignalStrength signal, int networkType) {

		// 99 is returned for unknown, IDEN and EHRPD types, for a null signal, and when a read
		// throws.
		int smDbm = 99;	// Signal Strength on dBm - 99 is unknown at dBm 
		
		if (signal != null) {
			switch (networkType) {
				case 0: // UNKNOWN
				case 11: // IDEN
				case 14: // EHRPD
					break;
				case 1: //GPRS
				case 2: // EDGE
				case 3: // UMTS
				case 8: // HSDPA
				case 9: // HSUPA
				case 10: // HSPA
				case 15: // HSPA+
					try {
						smDbm = gsmToDbm(signal.getGsmSignalStrength());
					} catch (Exception e) {
						CoreMediator.logError(e);
					}
					break;
				case 13: // LTE
					try {
						// Parses the LTE value from the text form of the signal strength report.
						String snLte = signal.toString();
						// Field 9 of the space-separated text is used only when the text has more
						// than 13 fields. Otherwise the result stays 99.
						String[] snLteParts = snLte.split(" ");
						if (snLteParts != null && snLteParts.length > 13) {
							smDbm = Integer.parseInt(snLteParts[9]);
						}
					} catch (Exception e) {
						CoreMediator.logError(e);
					}
					break;
				case 4: // CDMA
				case 7: // CDMA - 1xRTT
					try {
						smDbm = signal.getCdmaDbm();
					} catch (Exception e) {
						CoreMediator.logError(e);
					}
					break;
				case 5: // CDMA - EvDo rev. 0
				case 6: // CDMA - EvDo rev. A
				case 12: // CDMA - EvDo rev. B
					try {
						smDbm = signal.getEvdoDbm();
					} catch (Exception e) {
						CoreMediator.logError(e);
					}
					break;
				// Types outside 0–15 are read only if the report is GSM. Otherwise they stay 99.
				default:
					try {
						if(signal.isGsm()) {
							smDbm = gsmToDbm(signal.getGsmSignalStrength());
						}
					} catch (Exception e) {
						CoreMediator.logError(e);
					}
					break;
			}
		}

		return smDbm;
	}
	
	/**
	 * @param asu convert ASU to dBm if format is GSM
	 * @return signal strength as dBm
	 */
    private static int gsmToDbm(int asu) {
        // asu = 99 or -1 means the signal strength is unknown.
        
        return (asu != -1 && asu != 99) ? (asu * 2 - 113) : 99;
    }
	
	/**
	 * @brief Returns the type of signal and its power
	 **/
	public static CharSequence getSignalStrengthString(SignalStrength signal, int networkType) {

		CharSequence smChars = null;
		try {
			if(signal != null) {
				// The prefix tells readers which form follows: raw LTE report text, GSM ASU, or
				// CDMA and EVDO dBm joined by '#'. Null when the signal is null or a read fails.
				if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
					smChars = "LTEsig2{"+ signal.toString()+"}";
				} else if (signal.isGsm()) {
					smChars = "sg{"+ signal.getGsmSignalStrength()+"}";
				} else {
					smChars = "s1{" + signal.getCdmaDbm()+"#"+ signal.getEvdoDbm()+"}";
				}
			}
		} catch (Exception e) {
			CoreMediator.logError(e);
		}
		return smChars;
	}
	
	/**
	 * @brief Returns true in case of lte
	 **/
	public static boolean isLte(int networkType) {
		return (networkType == TelephonyManager.NETWORK_TYPE_LTE);
	}
	

	/**
	 * @brief gets the country code
	 **/
	public static String getCountryCode() {

		String countryCode = null;

		// The geocoder is tried first, and its failures are ignored silently. The telephony
		// network country ISO is used only when that yields no code.
		Location location = getBestLocation();	    
		if (location != null)	{
			// retrieve Latitude and Longitude
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			
			try {
				Geocoder gcd = new Geocoder(CoreMediator.getContext());
				List<Address> addresses = gcd.getFromLocation(latitude, 
									longitude, 1);
				
				if (addresses != null && addresses.size() > 0) {
					Address address = addresses.get(0);
					if(address!=null)
						countryCode = address.getCountryCode();
				}
			} catch (Exception e) {
			}
		}
	
		if(countryCode==null)
		{
			try {
				TelephonyManager tM = CoreMediator.getTelephonyManager();
				if (tM != null) {		
					countryCode = tM.getNetworkCountryIso();
				}		
			} catch (Exception e) {
				CoreMediator.logError(e);
			}
		}			
		return countryCode;
	}

	/**
	 * @brief Checks whether a two-letter country code is available
	 **/
	public static boolean hasValidCountryCode() {

		// Each call repeats the full location and geocoder lookup.
		String cntrCode = NetworkUtils.getCountryCode();

		// Accepts only exactly two characters. Null or any other length is invalid.
		return cntrCode != null && cntrCode.length() == 2;
		
	}
	
	/**
	 * @brief Gathers geographical information from the best provider: GPS or network
	 **/
	public static Location getBestLocation() {

		// Returns null when both the GPS and Wi-Fi location flags are off, so no location source
		// is read.
		boolean isLocation = FeatureFlags.isLocationGpsEnabled() == true ||
				FeatureFlags.isLocationWifiEnabled()==true;
		
		if(isLocation==false)
			return null;
		Location s1 = CoreMediator.getInstance().getWifiData().getLocation();
		Location s2 = getLastKnownLocation();
		
		// If only one source has a fix, that fix is returned. If both are null, the result is
		// null.
		if(s1==null || s2== null)
			return s2 != null ? s2 : s1;
		final int TWO_MINUTES = 1000 * 60 *2;
		// Determine whether one Location reading is better than the other
		int timeDelta = (int)(s1.getTime()-s2.getTime());
		
		final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
	    // A fix more than two minutes newer is used
	    if (isSignificantlyNewer) 
	    {	    	
	        return s1;	    	
	        // A fix more than two minutes older is not used
	    } 
	    else if (isSignificantlyOlder) 
	    {    	
	        return s2;	    	
	    }
	    boolean isNewer = timeDelta > 0;	    
	    // Check whether the first location fix is more or less accurate
	    float acc1 = s1.getAccuracy();
	    float acc2 = s2.getAccuracy();
	    
	    final boolean h1 = s1.hasAccuracy();
	    final boolean h2 = s2.hasAccuracy(); 
	    
	    boolean isMoreAccurate = (h1 && acc1 >0) && !(h2 && acc2 >0);
	    
	    // An accuracy counts only when hasAccuracy() is true and the value is above zero. If
	    // neither fix has one, the newer fix is chosen.
	    if (!(h1 && acc1>0) && !(h2 && acc2>0))
	    {
	    	isMoreAccurate = isNewer;
	    } 
	    else if ((h1 && acc1 >0)&& !(h2 && acc2 >0))
	    {
	    	isMoreAccurate = true;
	    }
	    else if ((h1 && acc1 >0)&&(h2 && acc2 >0))
	    {
	    	// Only a quarter of the second fix's accuracy is subtracted, and the result is
	    	// truncated to int. With acc1=20 and acc2=100, 20-25=-5, so s1 wins. With acc1=30 and
	    	// acc2=100, the delta is 5, so s2 wins. With acc1=25.5 and acc2=100, 0.5 truncates to
	    	// 0, so the newer fix decides.
	    	int accuracyDelta = (int)(acc1 - acc2/4);
	    	isMoreAccurate = (accuracyDelta < 0) || (accuracyDelta == 0 && isNewer);
	    }
	    if(isMoreAccurate)
	    	return s1;
		else
			return s2;
	}
	
	public static StringBuilder getLogBuffer()
	{
		StringBuilder logTrace = CoreMediator.getInstance().getTraceString();
		
		return logTrace;		
	}
	
	/**
	 * @brief Collects the newest last known geolocation over all geolocation service providers
	 **/
	private static Location getLastKnownLocation() {

		Location bestLocation = null;
		Location lastLocation = null;
		LocationManager locationService;
		
		locationService = (LocationManager) CoreMediator.getContext().getSystemService(Context.LOCATION_SERVICE);
			
		for (String provider : locationService.getAllProviders()) {
			try {
				lastLocation = locationService.getLastKnownLocation(provider);		
				lastLocation = filterLocationByProvider(provider, lastLocation);
				if(lastLocation != null) {

					StringBuilder sb = new StringBuilder("getLastKnownLocation[prv=");
					sb.append(provider).append("]: ");
					sb.append(new Date(lastLocation.getTime()));
					// Keeps the fix with the latest timestamp among the providers that pass the
					// filter. A provider that throws is logged and skipped.
					if (bestLocation == null || lastLocation.getTime() > bestLocation.getTime())
					{
						bestLocation = lastLocation;
					}
				} else {

					StringBuilder sb = new StringBuilder("getLastKnownLocation[prv=");
					sb.append(provider).append("]: null");
				}
			} catch (Exception e) {
				CoreMediator.logError(e);
				StringBuilder sb = new StringBuilder("getLastKnownLocation[prv=");
				sb.append(provider).append("]: ");
				sb.append(e.toString());
			}
		}

		return bestLocation;
	}
	
	/**
	 * Checks the location of the given provider against the location feature flags.
	 **/
	public static Location filterLocationByProvider(String provider, Location location)
	{
		Location newLocation = location;
		Boolean useGps = FeatureFlags.isLocationGpsEnabled();
		Boolean useNetwork = FeatureFlags.isLocationWifiEnabled();
		if(LocationManager.GPS_PROVIDER.equals(provider)) {
			if(useGps == false)
				newLocation = null;
		}
		if(LocationManager.NETWORK_PROVIDER.equals(provider)) {
			if(useNetwork == false)
				newLocation = null;
		}
		// A passive-provider fix is filtered by the provider recorded in the fix itself, so it
		// cannot bypass a disabled GPS or network flag. Providers other than gps, network and
		// passive pass through unchanged.
		if(newLocation != null && LocationManager.PASSIVE_PROVIDER.equals(provider)) {
			if(LocationManager.GPS_PROVIDER.equals(newLocation.getProvider()) && useGps == false)
				newLocation = null;
			if(newLocation != null && LocationManager.NETWORK_PROVIDER.equals(newLocation.getProvider()) && useNetwork == false)
				newLocation = null;
		}
		return newLocation;
	}
	
	public static void writeLogFile(String filename, String line, String columns, String folder)
	{
		File root = new File(Environment.getExternalStorageDirectory()
				.toString() +
				"/sample_engineering/" + folder);
		
		if (!root.exists()) {
			root.mkdirs();
		}
		
		File f = new File(root.toString(), filename+".csv");			
		
		// The column header is written only when the file is new. Every call then appends one line
		// to <external storage>/sample_engineering/<folder>/<filename>.csv.
		if (!f.exists())
		{
			try {
				f.createNewFile();
				BufferedWriter buf = new BufferedWriter(new FileWriter(f, true));  
				buf.append(columns);
				buf.newLine();								
				buf.close();				
			}
			catch (IOException e)
			{				
			}
		}	
		
		try 
		{
			BufferedWriter buf = new BufferedWriter(new FileWriter(f, true));  
			buf.append(line);
			buf.newLine();								
			buf.close();
		}
		catch (IOException e)
		{					
		}
	}
	
	/**
	 * Retrieves screen resolution on width and height
	 * @return width and height separated by '#'
	 */
	public static String getScreenResolution()
	{
		WindowManager wm = (WindowManager) CoreMediator.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		StringBuilder sb = new StringBuilder();
		// The result is width, then height. For example, "1080#1920".
		sb.append(d.getWidth());
		sb.append("#");
		sb.append(d.getHeight());
		return sb.toString();
	}
	
	/**
	 * Get current APN List
	 * @param context
	 * @return current APNs, the preferred one with priority 1
	 */
	@SuppressWarnings("deprecation")
	public static HashSet<ApnEntry> getApnList(Context context)
	{
		HashSet<ApnEntry> entries = new HashSet<ApnEntry>();
		Cursor cr = context.getContentResolver().query(Uri.parse("content://telephony/carriers/current"), null, null, null, null);  	
		
		while (cr!=null && cr.moveToNext()) {  

			ApnEntry mApnEntry = new ApnEntry();
			// Every current APN starts at priority 2. Only the entries found under preferapn are
			// raised to 1.
			mApnEntry.setPriority(2);
			for (int i = 0; i < cr.getColumnCount(); i++) {   

				String colName = cr.getColumnName(i);

				if (colName != null && colName.equals("apn")) {					
					mApnEntry.setType(cr.getString(i));    
				} 
				else if (colName != null && colName.equals("name")) {  
					mApnEntry.setName(cr.getString(i));    
				}  
			}			
			entries.add(mApnEntry);
		}  
		if (cr != null)
			cr.close();
		cr = context.getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn"), null, null, null, null); 
		
		while (cr!=null && cr.moveToNext()) {  

			ApnEntry mApnEntry = new ApnEntry();
			
			for (int i = 0; i < cr.getColumnCount(); i++) {   

				String colName = cr.getColumnName(i);

				if (colName != null && colName.equals("apn")) {					
					mApnEntry.setType(cr.getString(i));    
				} 
				else if (colName != null && colName.equals("name")) {  
					mApnEntry.setName(cr.getString(i));    
				}  
			}			
			// HashSet.add keeps an existing equal element. Removing first makes sure the preferred
			// entry with priority 1 is the one stored.
			entries.remove(mApnEntry);
			mApnEntry.setPriority(1);
			entries.add(mApnEntry);
		}  
		
		if (cr != null)
			cr.close();
		return entries;
	}
	
	/** Returns the preferred network mode setting; Default: -1 */  
	public static int getPreferredNetworkMode()
	{
		int networkMode=-1;
		
		try
		{
			// -1 when the setting is absent or cannot be read.
			networkMode = Settings.Secure.getInt(CoreMediator.getContext().getContentResolver() ,"preferred_network_mode", -1);
		}
		catch (Exception e) { };
		
		return networkMode;
	}
	
	public static Boolean getDataRoamingSetting() {
		Boolean dataRoamingSetting=null;
	
		try {
			// Without a default, getInt throws when the setting is missing, which leaves null.
			// True only when the stored value is 1.
			dataRoamingSetting = (Settings.Secure.getInt(CoreMediator.getContext().getContentResolver() ,Settings.Secure.DATA_ROAMING) == 1);
		} catch (Exception e) { };
		
		return dataRoamingSetting;
	}
	
	/**
	 * Checks if wifi AP is enabled
	 * @return true if the Wi-Fi access point is enabled, otherwise false
	 */
	public static boolean isWifiApEnabled() {
		WifiManager wifiManager = (WifiManager) CoreMediator.getContext().
				getSystemService(Context.WIFI_SERVICE);
		
		if(wifiManager==null || !wifiApReflectionEnabled)
			return false;
		Boolean wifiApisEnabled = false; 
		
		try {
			// Called reflectively. Any failure, including a missing method, disables further
			// attempts through the static flag.
			Method wifiEnabled = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
			wifiEnabled.setAccessible(true);
			
			wifiApisEnabled = (Boolean) wifiEnabled.invoke(wifiManager);
			new StringBuilder("Method - isWifiApEnabled: ").append(wifiApisEnabled.toString());
			return wifiApisEnabled;
		} catch (Exception e) {
			NetworkUtils.wifiApReflectionEnabled = false;
		}
		return false;
	}
	
	public static int mapCellTechnology(int netType) {
		switch (netType) {
			case 100:
				return 3;
			case 130:
				return 4;
			case 200:
				return 6;
			case 300:
				return 5;
			case 400:
				return 1;
			case 500:
				return 2;
			// Any value not listed maps to -1.
			default:
				return -1;
		}
	}
	
	/**
	 * List of Android system UIDs that are mapped to names statically.
	 * @return the media server and DRM server UIDs
	 */
	public static int[] getSystemUids() {
		// A new array is created on each call, so callers may change it freely.
		int[] mSysUids = { 1013, 1019 }; // media server, DRM server
		return mSysUids;
	}
	
	public static boolean isSystemUid(int uid) {
		// Only UIDs 1013 and 1019 are system UIDs here. Everything above 10000 is false.
		if(uid <= 10000)
			if(uid == 1013)
				return true;
			else if(uid == 1019)
					return true;
			else
				return false;
		else
			return false;
	}
 	
	public static String getPackageNameForUid(PackageManager packageManager, int uid) {
		// UIDs 1013 and 1019 get fixed names. All other UIDs are resolved by the PackageManager.
		if(uid > 10000)
			return packageManager.getNameForUid(uid);
		else if(uid==1013) 
			return "system.android.media";
		else if(uid==1019) 
			return "system.android.drm";
		else
			return packageManager.getNameForUid(uid);
	}
	
	public static String getSystemUidName(int uid) {
		// Null for every UID other than 1013 and 1019.
		if(uid <= 10000)
			if(uid == 1013)
				return "Android Media Server";
			else if(uid == 1019)
					return "DRM server";
			else
				return null;
		else
			return null;
	}
}
