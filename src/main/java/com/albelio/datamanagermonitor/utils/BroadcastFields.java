/*
 * Defines the action strings that the app's broadcasts send and listen for, each built from a
 * common package-name prefix.
 */
package com.albelio.datamanagermonitor.utils;

public class BroadcastFields {

    /**
     * Changing this prefix changes every action string at once, so senders and receivers must be
     * rebuilt together.
     */
    private static final String PREFIX="com.albelio.datamanagermonitor.";
    public static final String ACTION_DATA_CHANGE=PREFIX+"ACTION_DATA_CHANGE";
    public static final String ACTION_NEW_BILLING_CYCLE=PREFIX+"ACTION_NEW_BILLING_CYCLE";
    public static final String ACTION_FINISH_WIZARD=PREFIX+"ACTION_FINISH_WIZARD";
    public static final String ACTION_ALARM_ACTIVATED=PREFIX+"ACTION_ALARM_ACTIVATED";
	
	
}
