/*
 * Links one rate to a next rate with a priority and a hierarchy type, and validates the link
 * before insert or update. The validators accept idRate only as 1, 2, 3 or 4 and typeHierarchy
 * only as 3. idNextRate and priority only need to be non-null. Unlike DataRegister and RateData,
 * no field is clamped or modified.
 */
package com.veldato.datalib.database.greendao;

public class RateHierarchy {

    private Long id;
    private Integer idRate;
    private Integer idNextRate;
    private Integer priority;
    private Integer typeHierarchy;

    public RateHierarchy() {
    }

    public RateHierarchy(Long id) {
        this.id = id;
    }

    public RateHierarchy(Long id, Integer idRate, Integer idNextRate, Integer priority, Integer typeHierarchy) {
        this.id = id;
        this.idRate = idRate;
        this.idNextRate = idNextRate;
        this.priority = priority;
        this.typeHierarchy = typeHierarchy;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getIdRate() {
        return idRate;
    }

    public void setIdRate(Integer idRate) {
        this.idRate = idRate;
    }

    public Integer getIdNextRate() {
        return idNextRate;
    }

    public void setIdNextRate(Integer idNextRate) {
        this.idNextRate = idNextRate;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Integer getTypeHierarchy() {
        return typeHierarchy;
    }

    public void setTypeHierarchy(Integer typeHierarchy) {
        this.typeHierarchy = typeHierarchy;
    }

    /**
     * Returns true only when idRate is 1 to 4, typeHierarchy equals 3, and idNextRate and priority
     * are non-null. For example, idRate 2 with typeHierarchy 1 returns false. The Integer
     * comparisons with int literals unbox, so values compare by number.
     */
    public boolean validateEntity() {
        boolean state = false;
        if (idRate != null && (idRate == 1 || idRate == 2 || idRate == 3 || idRate == 4) &&
                idNextRate != null && priority != null && typeHierarchy != null && typeHierarchy == 3) {
            state = true;
        }
        return state;
    }

    /**
     * Applies the same rules as validateEntity plus a non-null id for an existing row.
     */
    public boolean validateUpdateEntity() {
        boolean state = false;
        if (id != null && idRate != null && (idRate == 1 || idRate == 2 || idRate == 3 || idRate == 4) &&
                idNextRate != null && priority != null && typeHierarchy != null && typeHierarchy == 3) {
            state = true;
        }
        return state;
    }

    /**
     * Checks only that an id is present, not that any row has that id.
     */
    public boolean validateId() {
        return id != null;
    }

}
