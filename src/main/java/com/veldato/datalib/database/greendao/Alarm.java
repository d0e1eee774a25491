/*
 * Holds an alarm record made of a quantity, an activated flag and a service string, using boxed
 * fields so that missing values can be detected. Both validate methods check the required fields
 * first and then clamp quantity, so callers should validate before saving.
 */
package com.veldato.datalib.database.greendao;

public class Alarm {

    private Long id;
    private Long quantity;
    private Boolean activated;
    private String service;

    public Alarm() {
    }

    public Alarm(Long id) {
        this.id = id;
    }

    public Alarm(Long id, Long quantity, Boolean activated, String service) {
        this.id = id;
        this.quantity = quantity;
        this.activated = activated;
        this.service = service;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getQuantity() {
        return quantity;
    }

    public void setQuantity(Long quantity) {
        this.quantity = quantity;
    }

    public Boolean getActivated() {
        return activated;
    }

    public void setActivated(Boolean activated) {
        this.activated = activated;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    /**
     * Returns true only when quantity and activated are set and service is non-null and non-empty;
     * id is not required, as for a new row. The flag is fixed before checkQuantity runs, so a null
     * quantity yields false even though quantity is 0 afterwards.
     */
    public boolean validateEntity() {
        boolean state = false;
        if (quantity != null &&
                activated != null &&
                service != null &&
                !service.equals("")) {
            state = true;
        }

        checkQuantity();
        return state;
    }
    /**
     * Applies the same checks as validateEntity and also requires a non-null id, since an update
     * must find its row.
     */
    public boolean validateUpdateEntity() {
        boolean state = false;
        if (id != null &&
                quantity != null &&
                activated != null &&
                service != null &&
                !service.equals("")) {
            state = true;
        }

        checkQuantity();
        return state;
    }

    /**
     * Replaces a null or negative quantity with 0; for example -5 becomes 0 and 7 stays 7.
     */
    private void checkQuantity() {
        if (quantity == null || quantity < 0) {
            quantity = 0L;
        }
    }

}
