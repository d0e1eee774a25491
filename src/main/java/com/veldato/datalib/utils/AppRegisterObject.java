/*
 * Pairs received and transmitted counts with their total.
 */
package com.veldato.datalib.utils;

public class AppRegisterObject {

    private long received;
    private long transmit;
    private long total;


    public AppRegisterObject() {

    }
    /**
     * Only this constructor fills total, e.g. 300 received and 200 transmitted give 500; the
     * setters below leave total untouched, so after changing either count the total has to be set
     * separately.
     */
    public AppRegisterObject(long received, long transmit) {
        this.received = received;
        this.transmit = transmit;
        this.total = received + transmit;
    }

    public long getReceived() {
        return received;
    }

    public void setReceived(long received) {
        this.received = received;
    }

    public long getTransmit() {
        return transmit;
    }

    public void setTransmit(long transmit) {
        this.transmit = transmit;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
