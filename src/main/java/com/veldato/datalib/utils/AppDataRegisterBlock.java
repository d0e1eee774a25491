/*
 * Holds one usage entry as a mutable bean: an id, a date, a type string, a roaming flag,
 * transmitted and received counts, an app id and a percentage, each read and written through a
 * getter and setter pair. Every field is a boxed type, so anything not passed to a constructor or
 * setter stays null.
 */
package com.veldato.datalib.utils;

public class AppDataRegisterBlock {

    private Long id;
    private Long date;
    private String type;
    private Boolean roaming;
    private Long transmit;
    private Long received;
    private Long appId;
    private Double percentage;

    public AppDataRegisterBlock() {
    }

    public AppDataRegisterBlock(Long id) {
        this.id = id;
    }

    /**
     * The percentage arrives as a primitive double and is autoboxed into the Double field, so this
     * constructor leaves it non-null, unlike the two shorter constructors.
     */
    public AppDataRegisterBlock(Long id, Long date, String type, Boolean roaming, Long transmit, Long received, Long appId, double percentage) {
        this.id = id;
        this.date = date;
        this.type = type;
        this.roaming = roaming;
        this.transmit = transmit;
        this.received = received;
        this.appId = appId;
        this.percentage = percentage;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getRoaming() {
        return roaming;
    }

    public void setRoaming(Boolean roaming) {
        this.roaming = roaming;
    }

    public Long getTransmit() {
        return transmit;
    }

    public void setTransmit(Long transmit) {
        this.transmit = transmit;
    }

    public Long getReceived() {
        return received;
    }

    public void setReceived(Long received) {
        this.received = received;
    }

    /**
     * Unboxes to a primitive long, so calling this while appId is still null, as after the
     * no-argument constructor, throws NullPointerException.
     */
    public long getAppid() {
        return appId;
    }

    public void setAppid(Long appId) {
        this.appId = appId;
    }

    /**
     * Also unboxes, so it throws NullPointerException when percentage was never set.
     */
    public double getPercentage() { return percentage; }

    public void setPercentage(double p) { this.percentage = p; }

    private AppDataRegisterBlock appdataregister;

    private Long appdataregister__resolvedKey;
}
