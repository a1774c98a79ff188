package kd.fi.ai;

/**
 * One row of a dimension mapping: the factor values (ids and master ids) and the mapped value.
 */
public class AsstDimMapTypeEntry {

    private java.util.Map<String, Object> mapIdData = new java.util.HashMap<>();
    private java.util.Map<String, Object> mapData = new java.util.HashMap<>();
    private Long asstid;
    private Long asstdataid;
    private String text;

    public java.util.Map<String, Object> getMapIdData() {
        return mapIdData;
    }

    public void setMapIdData(java.util.Map<String, Object> mapIdData) {
        this.mapIdData = mapIdData;
    }

    public java.util.Map<String, Object> getMapData() {
        return mapData;
    }

    public void setMapData(java.util.Map<String, Object> mapData) {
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
