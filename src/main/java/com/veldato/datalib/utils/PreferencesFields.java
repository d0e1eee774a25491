/*
 * Gathers the string keys and type values that the library shares. They are compile-time
 * constants, so they can serve as switch labels, as in CommonMethods.parseIntTypes. Keys built
 * with KEY_LIBNAME end in its suffix, while several state, type and limit names are bare strings.
 */
package com.veldato.datalib.utils;

// variables para la libreria
public class PreferencesFields {

    /**
     * Appended at compile time, e.g. KEY_ROAMING becomes "roaming_dataLib".
     */
    private static final String KEY_LIBNAME = "_dataLib";

    //Types and states
    public static final String KEY_DATA_STATE = "data_state";
    public static final String KEY_WIFI_STATE = "wifi_state";
    public static final String KEY_ROAMING_STATE = "roaming_state" + KEY_LIBNAME;
    public static final String KEY_ROAMING = "roaming" + KEY_LIBNAME;
    /**
     * These four strings are the connection types that parseIntTypes turns into codes 3, 4, 1 and
     * 2 in this order; if one of these values changes, stored type strings that still use the old
     * value fall through to code 0.
     */
    public static final String KEY_WIFI = "wifi";
    public static final String KEY_ROAMING_WIFI = "roaming_wifi";
    public static final String KEY_MOBILE = "mobile";
    public static final String KEY_ROAMING_MOBILE = "roaming_mobile";
    public static final String KEY_SYSTEM = "systemV1" + KEY_LIBNAME;

    public static final String KEY_LAST_TYPE_DATA = "last_type_data" + KEY_LIBNAME;
    public static final String KEY_LAST_TYPE_ROAMING = "last_type_roaming" + KEY_LIBNAME;

    //Limits
    public static final String KEY_LIMIT_MOBILE = "limitMobile";
    public static final String KEY_LIMIT_ROAMING = "limitRoaming";
    public static final String KEY_LIMIT_WIFI = "limitWifi";

    public static final String KEY_APP_PACKAGE_NAME = "app_package_name" + KEY_LIBNAME;
    public static final String KEY_APP_ADDED = "app_added" + KEY_LIBNAME;

    //Billing and MVNO
    public static final String KEY_APP_MVNO = "mvno" + KEY_LIBNAME;
    public static final String KEY_BILLING_WAITING = "billing_waiting" + KEY_LIBNAME;
    public static final String KEY_START_BILLING_DATE = "start_billing_date" + KEY_LIBNAME;
    public static final String KEY_END_BILLING_DATE = "end_billing_date" + KEY_LIBNAME;
    public static final String KEY_CONFIGURED = "configured" + KEY_LIBNAME;
    public static final String KEY_INIT_NETWORK_STATS_CONFIGURED = "init_network_stats_configured" + KEY_LIBNAME;
    public static final String KEY_OPERATOR = "operator" + KEY_LIBNAME;

    //Network Stats
    public static final String KEY_XT_QTAGUID_AVAIBLE = "xt_qtaquid_avaible" + KEY_LIBNAME;
    public static final String KEY_API_18_DETECTED = "api_18_detected" + KEY_LIBNAME;

    public static final String KEY_BUILD_TYPE = "operator" + KEY_LIBNAME;
}
