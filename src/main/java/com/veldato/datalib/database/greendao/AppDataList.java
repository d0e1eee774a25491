/*
 * Describes one app's traffic totals: a uid, a package name and a display name, a checked flag,
 * four byte counters split by mobile or Wi-Fi and by roaming, and an uninstall flag.
 * AppDataListDao maps each field to a column of APP_DATA_LIST and builds instances through the
 * full constructor when it reads rows. The two validate methods decide whether an insert or update
 * may go ahead, and as a side effect they clamp negative counters to zero. validateId only checks
 * that a row key is present.
 */
package com.veldato.datalib.database.greendao;

public class AppDataList {

    /**
     * Row key; it stays null until the DAO writes back the id of the inserted row.
     */
    private Long id;

    /**
     * Not-null value.
     */
    private int uid;

    /**
     * Not-null value.
     */
    private String packageName;

    /**
     * Not-null value.
     */
    private String name;
    /**
     * Stored as 1 or 0 in the CHECK_APP column.
     */
    private boolean checkApp;
    private long totalMobile;
    private long totalMobileRoaming;
    private long totalWifi;
    private long totalWifiRoaming;
    private boolean uninstall;

    public AppDataList() {
    }

    public AppDataList(Long id) {
        this.id = id;
    }

    public AppDataList(Long id, int uid, String packageName, String name, boolean checkApp, long totalMobile, long totalMobileRoaming, long totalWifi, long totalWifiRoaming, boolean uninstall) {
        this.id = id;
        this.uid = uid;
        this.packageName = packageName;
        this.name = name;
        this.checkApp = checkApp;
        this.totalMobile = totalMobile;
        this.totalMobileRoaming = totalMobileRoaming;
        this.totalWifi = totalWifi;
        this.totalWifiRoaming = totalWifiRoaming;
        this.uninstall = uninstall;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Not-null value.
     */
    public int getUid() {
        return uid;
    }

    /**
     * Not-null value; ensure this value is available before it is saved to the database.
     */
    public void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * Not-null value.
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Not-null value; ensure this value is available before it is saved to the database.
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Not-null value.
     */
    public String getName() {
        return name;
    }

    /**
     * Not-null value; ensure this value is available before it is saved to the database.
     */
    public void setName(String name) {
        this.name = name;
    }

    public boolean getCheckApp() {
        return checkApp;
    }

    public void setCheckApp(boolean checkApp) {
        this.checkApp = checkApp;
    }

    public long getTotalMobile() {
        return totalMobile;
    }

    public void setTotalMobile(long totalMobile) {
        this.totalMobile = totalMobile;
    }

    public long getTotalMobileRoaming() {
        return totalMobileRoaming;
    }

    public void setTotalMobileRoaming(long totalMobileRoaming) {
        this.totalMobileRoaming = totalMobileRoaming;
    }

    public long getTotalWifi() {
        return totalWifi;
    }

    public void setTotalWifi(long totalWifi) {
        this.totalWifi = totalWifi;
    }

    public long getTotalWifiRoaming() {
        return totalWifiRoaming;
    }

    public void setTotalWifiRoaming(long totalWifiRoaming) {
        this.totalWifiRoaming = totalWifiRoaming;
    }

    public boolean getUninstall() {
        return uninstall;
    }

    public void setUninstall(boolean uninstall) {
        this.uninstall = uninstall;
    }

    /**
     * Accepts the entity when packageName and name are non-null and either uid lies within
     * 0..100000 or both strings are non-empty. For example, uid 10050 with an empty name passes,
     * while uid -1 with an empty name fails. The counters are clamped only after the result is
     * fixed, so clamping never changes the result.
     */
    public boolean validateInsertEntity() {
        boolean validEntity = false;
        if (packageName != null &&
                name != null &&
                ((uid >= 0 && uid <= 100000) ||
                        (!packageName.equals("") && !name.equals("")))) {
            validEntity = true;
        }
        checkTotalMobile();
        checkTotalMobileRoaming();
        checkTotalWifi();
        checkTotalWifiRoaming();
        return validEntity;
    }

    /**
     * Adds a non-null id to the insert rules, because an update addresses an existing row.
     */
    public boolean validateUpdateEntity() {
        boolean validEntity = false;
        if (id!=null && packageName != null &&
                name != null &&
                ((uid >= 0 && uid <= 100000) ||
                        (!packageName.equals("") && !name.equals("")))) {
            validEntity = true;
        }
        checkTotalMobile();
        checkTotalMobileRoaming();
        checkTotalWifi();
        checkTotalWifiRoaming();
        return validEntity;
    }

    /**
     * True whenever a row key is present, whatever the other fields hold.
     */
    public boolean validateId() {
        boolean validId = false;
        if (id != null) {
            validId = true;
        }
        return validId;
    }

    /**
     * A negative total becomes 0 and any other value is kept; the three checks that follow do the
     * same for their own counters.
     */
    private void checkTotalMobile() {
        if (totalMobile < 0) {
            totalMobile = 0;
        }
    }

    private void checkTotalMobileRoaming() {
        if (totalMobileRoaming < 0) {
            totalMobileRoaming = 0;
        }
    }

    private void checkTotalWifi() {
        if (totalWifi < 0) {
            totalWifi = 0;
        }
    }

    private void checkTotalWifiRoaming() {
        if (totalWifiRoaming < 0) {
            totalWifiRoaming = 0;
        }
    }
}
