package kd.fi.ai;

/**
 * One business dimension value of a voucher entry, as text.
 */
public class BizAssit {

    private String asstype;
    private String assval;

    public String getAsstype() {
        return asstype;
    }

    public void setAsstype(String asstype) {
        this.asstype = asstype;
    }

    public String getAssval() {
        return assval;
    }

    public void setAssval(String assval) {
        this.assval = assval;
    }
}
