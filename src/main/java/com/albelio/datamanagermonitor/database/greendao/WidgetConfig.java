/*
 * Mutable row holder for one widget configuration: a nullable key plus three nullable integer
 * columns, filled by the data-access object's readEntity and read back by its bindValues.
 */
package com.albelio.datamanagermonitor.database.greendao;

/**
 * Entity mapped to table "WIDGET_CONFIG".
 */
public class WidgetConfig {
    /**
     * Null until the row is inserted, when the data-access object sets it to the SQLite row id.
     */
    private Long id;
    /**
     * Wrapper types let each column hold SQL NULL, which bindValues then leaves unbound.
     */
    private Integer widgetid;
    private Integer typewidget;
    private Integer typedata;

    public WidgetConfig() {
    }

    public WidgetConfig(Long id) {
        this.id = id;
    }

    public WidgetConfig(Long id, Integer widgetid, Integer typewidget, Integer typedata) {
        this.id = id;
        this.widgetid = widgetid;
        this.typewidget = typewidget;
        this.typedata = typedata;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getWidgetid() {
        return widgetid;
    }

    public void setWidgetid(Integer widgetid) {
        this.widgetid = widgetid;
    }

    public Integer getTypewidget() {
        return typewidget;
    }

    public void setTypewidget(Integer typewidget) {
        this.typewidget = typewidget;
    }

    public Integer getTypedata() {
        return typedata;
    }

    public void setTypedata(Integer typedata) {
        this.typedata = typedata;
    }

}
