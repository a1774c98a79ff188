package kd.fi.ai;

/**
 * An entry of a template: how each field of the voucher entries it builds is got from the source
 * bill.
 */
public class VchTplEntry {

    private String id;
    private int seq;
    private boolean isuse = true;
    /**
     * The formula of the amount, or "@autoCal".
     */
    private String oriAmountSet;
    /**
     * The formula of the local amount, or "@autoCal".
     */
    private String localAmountSet;
    /**
     * The source field of the currency, or "@bookCurrencyID".
     */
    private String currency;
    private VchTplMeasureUnit measureUnit;
    private VchTplAsst asst = new VchTplAsst();
    private VchTplBizAssists bizAssists = new VchTplBizAssists();
    private VchTplMainAsst mainAsst = new VchTplMainAsst();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean getIsuse() {
        return isuse;
    }

    public void setIsuse(boolean isuse) {
        this.isuse = isuse;
    }

    public String getOriAmountSet() {
        return oriAmountSet;
    }

    public void setOriAmountSet(String oriAmountSet) {
        this.oriAmountSet = oriAmountSet;
    }

    public String getLocalAmountSet() {
        return localAmountSet;
    }

    public void setLocalAmountSet(String localAmountSet) {
        this.localAmountSet = localAmountSet;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public VchTplMeasureUnit getMeasureUnit() {
        return measureUnit;
    }

    public void setMeasureUnit(VchTplMeasureUnit measureUnit) {
        this.measureUnit = measureUnit;
    }

    public VchTplAsst getAsst() {
        return asst;
    }

    public void setAsst(VchTplAsst asst) {
        this.asst = asst;
    }

    public VchTplBizAssists getBizAssists() {
        return bizAssists;
    }

    public void setBizAssists(VchTplBizAssists bizAssists) {
        this.bizAssists = bizAssists;
    }

    public VchTplMainAsst getMainAsst() {
        return mainAsst;
    }

    public void setMainAsst(VchTplMainAsst mainAsst) {
        this.mainAsst = mainAsst;
    }
}
