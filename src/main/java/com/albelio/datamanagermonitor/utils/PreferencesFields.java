/*
 * Collects the string keys that other code uses to store and look up saved settings, so every
 * reader and writer refers to one constant instead of retyping the literal.
 */
package com.albelio.datamanagermonitor.utils;

public class PreferencesFields {

    public static final String KEY_CONFIGURED="configured";
    public static final String KEY_DATA_STATE="data_state";
    public static final String KEY_ROAMING_STATE="roaming_state";
    public static final String KEY_WIFI_STATE="wifi_state";
    public static final String KEY_INSTALL_DAY="install_day";
    public static final String KEY_BILLING_DAY="billing_day";
    /**
     * The stored key text differs from the constant's name; lookups match the literal exactly, so
     * renaming it leaves values saved under the old key unreachable.
     */
    public static final String KEY_SYSTEM="systemV1";

    /**
     * Nine alarm keys, three per traffic kind (mobile, wifi, roaming), numbered 1 to 3.
     */
    public static final String KEY_MOBILE_ALARM_1 = "mobile_alarm_1";
    public static final String KEY_MOBILE_ALARM_2 = "mobile_alarm_2";
    public static final String KEY_MOBILE_ALARM_3 = "mobile_alarm_3";
    public static final String KEY_WIFI_ALARM_1 = "wifi_alarm_1";
    public static final String KEY_WIFI_ALARM_2 = "wifi_alarm_2";
    public static final String KEY_WIFI_ALARM_3 = "wifi_alarm_3";
    public static final String KEY_ROAMING_ALARM_1 = "roaming_alarm_1";
    public static final String KEY_ROAMING_ALARM_2 = "roaming_alarm_2";
    public static final String KEY_ROAMING_ALARM_3 = "roaming_alarm_3";

    /**
     * Limit keys use camelCase literals unlike the underscore style of the others, so code that
     * builds keys from parts cannot assume one naming pattern.
     */
    public static final String KEY_LIMIT_MOBILE="limitMobile";
    public static final String KEY_LIMIT_WIFI="limitWifi";
    public static final String KEY_LIMIT_ROAMING="limitRoaming";

    public static final String KEY_OPERATOR="operator";
    public static final String KEY_COUNTRY="country";


    /**
     * Changing any literal here orphans values already saved under it.
     */
    public static final String KEY_WIDGET_CONFIG="widget_config";
    public static final String KEY_MOBILE="mobile";
    public static final String KEY_ROAMING_MOBILE="roaming_mobile";
    public static final String KEY_WIFI="wifi";
    public static final String KEY_ROAMING_WIFI="roaming_wifi";
}
