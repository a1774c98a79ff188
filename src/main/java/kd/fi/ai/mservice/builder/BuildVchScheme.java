/*
 * A mutable parameter object for one build run, read and written through accessors with no logic
 * of its own. The list and maps start empty, not null. The getters hand out the live collections,
 * so callers that add books or mappings change the scheme directly. All boolean switches default
 * to false. When the scheme is serialized with fastjson, the getter of gvMemory is excluded, so
 * after a round trip through JSON the merge task comes back null while the other fields are kept.
 */
package kd.fi.ai.mservice.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.fi.ai.GenVoucherMemoryMergeTask;

/**
 * What a build run does: its transaction id, the selected books with their bills and templates, the
 * operation and its switches.
 */
public class BuildVchScheme {

    private String transId;
    /**
     * Starts empty, so a run with no books set simply has nothing to iterate.
     */
    private List<SelectedAcctBook> selectedBooks = new ArrayList<>();
    private String opr;
    private String buildType;
    private String reoper;
    /**
     * Set for a preview; the vouchers are then shown and not saved.
     */
    private String pageId;
    private String onTimeOperateKey;
    private String curr_succIds_cacheKey;
    /**
     * The vouchers of the run to be merged across its tasks.
     */
    private GenVoucherMemoryMergeTask gvMemory;
    /**
     * These four switches are false until set, so a freshly built scheme runs with each of them
     * off.
     */
    private boolean preBuild;
    private boolean ignorebillstatus;
    private boolean buildBizvoucherFromMidle;
    private boolean vchTemplatePreVoucher;
    /**
     * Nested maps that start empty; inner maps and lists are created by whoever fills them, not
     * here.
     */
    private Map<String, Map<String, List<String>>> billtypeAndCustomkey = new HashMap<>();
    /**
     * The templates chosen for source bills.
     */
    private Map<Object, Object> sourceAndTmp = new HashMap<>();
    private String batchCacheId;

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public List<SelectedAcctBook> getSelectedBooks() {
        return selectedBooks;
    }

    /**
     * Replacing the list drops the empty default; passing null makes later getSelectedBooks calls
     * return null.
     */
    public void setSelectedBooks(List<SelectedAcctBook> selectedBooks) {
        this.selectedBooks = selectedBooks;
    }

    public String getOpr() {
        return opr;
    }

    public void setOpr(String opr) {
        this.opr = opr;
    }

    public String getBuildType() {
        return buildType;
    }

    public void setBuildType(String buildType) {
        this.buildType = buildType;
    }

    public String getReoper() {
        return reoper;
    }

    public void setReoper(String reoper) {
        this.reoper = reoper;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getOnTimeOperateKey() {
        return onTimeOperateKey;
    }

    public void setOnTimeOperateKey(String onTimeOperateKey) {
        this.onTimeOperateKey = onTimeOperateKey;
    }

    public String getCurr_succIds_cacheKey() {
        return curr_succIds_cacheKey;
    }

    public void setCurr_succIds_cacheKey(String curr_succIds_cacheKey) {
        this.curr_succIds_cacheKey = curr_succIds_cacheKey;
    }

    /**
     * Excluded from fastjson output, so a copy made through JSON loses the merge task.
     */
    @JSONField(serialize = false)
    public GenVoucherMemoryMergeTask getGvMemory() {
        return gvMemory;
    }

    /**
     * Still settable by fastjson or by hand, because only the getter is annotated.
     */
    public void setGvMemory(GenVoucherMemoryMergeTask gvMemory) {
        this.gvMemory = gvMemory;
    }

    public boolean isPreBuild() {
        return preBuild;
    }

    public void setPreBuild(boolean preBuild) {
        this.preBuild = preBuild;
    }

    public boolean isIgnorebillstatus() {
        return ignorebillstatus;
    }

    public void setIgnorebillstatus(boolean ignorebillstatus) {
        this.ignorebillstatus = ignorebillstatus;
    }

    public boolean isBuildBizvoucherFromMidle() {
        return buildBizvoucherFromMidle;
    }

    public void setBuildBizvoucherFromMidle(boolean buildBizvoucherFromMidle) {
        this.buildBizvoucherFromMidle = buildBizvoucherFromMidle;
    }

    public boolean isVchTemplatePreVoucher() {
        return vchTemplatePreVoucher;
    }

    public void setVchTemplatePreVoucher(boolean vchTemplatePreVoucher) {
        this.vchTemplatePreVoucher = vchTemplatePreVoucher;
    }

    public Map<String, Map<String, List<String>>> getBilltypeAndCustomkey() {
        return billtypeAndCustomkey;
    }

    public void setBilltypeAndCustomkey(Map<String, Map<String, List<String>>> billtypeAndCustomkey) {
        this.billtypeAndCustomkey = billtypeAndCustomkey;
    }

    public Map<Object, Object> getSourceAndTmp() {
        return sourceAndTmp;
    }

    /**
     * Replaces the whole map; entries added to the old map through the getter are not carried
     * over.
     */
    public void setSourceAndTmp(Map<Object, Object> sourceAndTmp) {
        this.sourceAndTmp = sourceAndTmp;
    }

    public String getBatchCacheId() {
        return batchCacheId;
    }

    public void setBatchCacheId(String batchCacheId) {
        this.batchCacheId = batchCacheId;
    }
}
