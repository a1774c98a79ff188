/*
 * Holds one mapping row as two factor maps and the mapped value's ids and text, all set and read
 * through accessors with no lookup or check of its own.
 */
package kd.fi.ai;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of a dimension mapping: the factor values (ids and master ids) and the mapped value.
 */
public class AsstDimMapTypeEntry {

    /**
     * Both maps start empty and are handed out live, so a caller filling the row puts factor
     * values straight into these maps; a setter replaces the map itself.
     */
    private Map<String, Object> mapIdData = new HashMap<>();
    private Map<String, Object> mapData = new HashMap<>();
    private Long asstid;
    private Long asstdataid;
    private String text;

    public Map<String, Object> getMapIdData() {
        return mapIdData;
    }

    public void setMapIdData(Map<String, Object> mapIdData) {
        this.mapIdData = mapIdData;
    }

    public Map<String, Object> getMapData() {
        return mapData;
    }

    public void setMapData(Map<String, Object> mapData) {
        this.mapData = mapData;
    }

    public Long getAsstid() {
        return asstid;
    }

    public void setAsstid(Long asstid) {
        this.asstid = asstid;
    }

    public Long getAsstdataid() {
        return asstdataid;
    }

    public void setAsstdataid(Long asstdataid) {
        this.asstdataid = asstdataid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
