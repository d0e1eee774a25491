/*
 * Holds a rate definition (block, cost per block, an integer cost type, a data limit and a billing
 * name) with validators that gate insert and update. Both validators accept costType only as 1, 2,
 * 3 or 4 and require a non-empty billingName. Afterwards they force costBlock to 0.0 when it is
 * null or negative. RateDataDao maps these fields to the RATE_DATA table.
 */
package com.veldato.datalib.database.greendao;

public class RateData {

    private Long id;
    private Long block;
    private Double costBlock;
    private Integer costType;
    private Long limitData;
    private String billingName;

    public RateData() {
    }

    public RateData(Long id) {
        this.id = id;
    }

    public RateData(Long id, Long block, Double costBlock, Integer costType, Long limitData, String billingName) {
        this.id = id;
        this.block = block;
        this.costBlock = costBlock;
        this.costType = costType;
        this.limitData = limitData;
        this.billingName = billingName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBlock() {
        return block;
    }

    public void setBlock(Long block) {
        this.block = block;
    }

    public Double getCostBlock() {
        return costBlock;
    }

    public void setCostBlock(Double costBlock) {
        this.costBlock = costBlock;
    }

    public Integer getCostType() {
        return costType;
    }

    public void setCostType(Integer costType) {
        this.costType = costType;
    }

    public Long getLimitData() {
        return limitData;
    }

    public void setLimitData(Long limitData) {
        this.limitData = limitData;
    }

    public String getBillingName() {
        return billingName;
    }

    public void setBillingName(String billingName) {
        this.billingName = billingName;
    }

    /**
     * Returns true only if block, costBlock and limitData are non-null, costType is 1 to 4 and
     * billingName is non-empty; negative block or limitData values still pass. For example,
     * costType 5 returns false but still clamps costBlock. The comparisons with int literals unbox
     * the Integer, so they compare numbers.
     */
    public boolean validateEntity() {
        boolean state = false;
        if (block != null && costBlock != null && costType != null && (
                costType == 1 || costType == 2 || costType == 3 || costType == 4) &&
                limitData != null && billingName != null && !billingName.equals("")) {
            state = true;
        }
        checkCostBlock();
        return state;
    }

    /**
     * Applies the same rules as validateEntity plus a non-null id.
     */
    public boolean validateUpdateEntity() {
        boolean state = false;
        if (id != null && block != null && costBlock != null && costType != null && (
                costType == 1 || costType == 2 || costType == 3 || costType == 4) &&
                limitData != null && billingName != null && !billingName.equals("")) {
            state = true;
        }
        checkCostBlock();
        return state;
    }

    public boolean validateId() {
        return id != null;
    }

    /**
     * A value of -1.5 becomes 0.0 and 3.0 is kept. Because this runs after the verdict, a null
     * costBlock fails validation yet leaves the entity holding 0.0.
     */
    private void checkCostBlock() {
        if (costBlock != null) {
            if (costBlock < 0.0) {
                costBlock = 0.0;
            }
        } else {
            costBlock = 0.0;
        }
    }

}
