/*
 * Holds one usage record (a date as a Long, a type label, a roaming flag, a cost, and transmit and
 * received counts) plus two validators that decide whether it may be inserted or updated. Each
 * validator judges the fields as given and then clamps null or negative received, transmit and
 * cost to zero, so a single call both reports a verdict and changes the entity. The update variant
 * also requires an id.
 */
package com.veldato.datalib.database.greendao;

/**
 * Entity mapped to table DATA_REGISTER.
 */
public class DataRegister {

    private Long id;
    private Long date;
    private String type;
    private Boolean roaming;
    private Double cost;
    private Long transmit;
    private Long received;

    public DataRegister() {
    }

    public DataRegister(Long id) {
        this.id = id;
    }

    public DataRegister(Long id, Long date, String type, Boolean roaming, Double cost, Long transmit, Long received) {
        this.id = id;
        this.date = date;
        this.type = type;
        this.roaming = roaming;
        this.cost = cost;
        this.transmit = transmit;
        this.received = received;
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

    public Double getCost() {
        return cost;
    }

    public void setCost(Double cost) {
        this.cost = cost;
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
     * Returns true only when date is above zero, type is non-empty, and roaming, received,
     * transmit and cost are all non-null; id is not checked. The verdict is taken before clamping,
     * so a cost of -2.5 passes and is then rewritten to 0.0, while a null cost fails but is still
     * set to 0.0.
     */
    public boolean validateEntity() {
        boolean state = false;
        if (date != null && date > 0L && type != null && !type.equals("") && roaming != null && received != null && transmit != null && cost != null) {
            state = true;
        }
        // These clamps run whatever the verdict, so even a rejected entity leaves this method
        // modified.
        checkReceived();
        checkTransmit();
        checkCost();
        return state;
    }

    /**
     * Applies the same rules as validateEntity plus a non-null id, which an update needs to find
     * the stored row.
     */
    public boolean validateUpdateEntity() {
        boolean state = false;
        if (id != null && date != null && date > 0L && type != null && !type.equals("") && roaming != null && received != null && transmit != null && cost != null) {
            state = true;
        }
        checkReceived();
        checkTransmit();
        checkCost();
        return state;
    }

    public boolean validateId() {
        return id != null;
    }

    /**
     * Null or negative becomes 0L; zero and positive values are kept.
     */
    private void checkTransmit() {
        if (transmit == null || transmit < 0) {
            transmit = 0L;
        }
    }

    private void checkReceived() {
        if (received == null || received < 0) {
            received = 0L;
        }
    }


    private void checkCost() {
        if (cost == null || cost < 0) {
            cost = 0.0;
        }
    }

}
