package kd.fi.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.enums.VchEntryOrderEnum;

/**
 * A voucher template (ai_vchtemplate): the bill type it builds vouchers for, its settings and its
 * entry groups. A template is kept as the JSON of this object.
 */
public class VCHTemplate {

    private String id;
    private String billNo;
    private String name;
    private String description;
    private String sourceBill;
    private String acctOrgSet;
    private long eventClassId;
    private long acctTableId;
    private String relationshipSourcebill;
    private List<String> relationshipSourcebillcol = new ArrayList<>();
    private String sourceField;
    private String targetField;
    /**
     * The related bill type to a JSON of its source and target fields.
     */
    private Map<String, String> sourceAndTargetFieldcol = new HashMap<>();
    private GLVoucherUnionType unionType = GLVoucherUnionType.Single;
    private boolean submit;
    private boolean buildbizvoucher = true;
    private VchExpireDate vchDateSet2 = new VchExpireDate();
    private VchTplEntryMergeOption entryMergeOption = new VchTplEntryMergeOption();
    private VchEntryOrderEnum entryOrder;
    private VchTplEntryNewSortOption entryNewSortOption;
    private List<VchTplBizGroup> bizGroups = new ArrayList<>();
    /**
     * The condition a bill must meet to be built with this template.
     */
    private VchTplExpression filterSet;
    /**
     * The formula of the key that bills share to go into one GL voucher of a merging template.
     */
    private String unionKey;
    private long vchType;
    /**
     * Voucher types chosen by condition: a formula on the source row to the voucher type id of the
     * first that holds; when none holds, vchType.
     */
    private LinkedHashMap<String, String> vchTypeDirectory = new LinkedHashMap<>();
    /**
     * The business date setting.
     */
    private VchExpireDate bizDateSet = new VchExpireDate();
    /**
     * The formula of the voucher's creator; blank is the user of the run.
     */
    private String creator;
    /**
     * The formula of the voucher's reference text.
     */
    private String reference;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    /**
     * The source bill field that holds the accounting org.
     */
    public String getAcctOrgSet() {
        return acctOrgSet;
    }

    public void setAcctOrgSet(String acctOrgSet) {
        this.acctOrgSet = acctOrgSet;
    }

    public long getEventClassId() {
        return eventClassId;
    }

    public void setEventClassId(long eventClassId) {
        this.eventClassId = eventClassId;
    }

    /**
     * A template of an event class builds vouchers from accounting events.
     */
    @JSONField(serialize = false)
    public boolean isEvent() {
        return eventClassId != 0L;
    }

    public long getAcctTableId() {
        return acctTableId;
    }

    public void setAcctTableId(long acctTableId) {
        this.acctTableId = acctTableId;
    }

    public String getRelationshipSourcebill() {
        return relationshipSourcebill;
    }

    public void setRelationshipSourcebill(String relationshipSourcebill) {
        this.relationshipSourcebill = relationshipSourcebill;
    }

    public List<String> getRelationshipSourcebillcol() {
        return relationshipSourcebillcol;
    }

    public void setRelationshipSourcebillcol(List<String> relationshipSourcebillcol) {
        this.relationshipSourcebillcol = relationshipSourcebillcol;
    }

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public String getTargetField() {
        return targetField;
    }

    public void setTargetField(String targetField) {
        this.targetField = targetField;
    }

    public Map<String, String> getSourceAndTargetFieldcol() {
        return sourceAndTargetFieldcol;
    }

    public void setSourceAndTargetFieldcol(Map<String, String> sourceAndTargetFieldcol) {
        this.sourceAndTargetFieldcol = sourceAndTargetFieldcol;
    }

    public GLVoucherUnionType getUnionType() {
        return unionType;
    }

    public void setUnionType(GLVoucherUnionType unionType) {
        this.unionType = unionType;
    }

    /**
     * Whether the GL vouchers are submitted once saved.
     */
    public boolean isSubmit() {
        return submit;
    }

    public void setSubmit(boolean submit) {
        this.submit = submit;
    }

    public boolean isBuildbizvoucher() {
        return buildbizvoucher;
    }

    public void setBuildbizvoucher(boolean buildbizvoucher) {
        this.buildbizvoucher = buildbizvoucher;
    }

    /**
     * The booked date setting.
     */
    public VchExpireDate getVchDateSet2() {
        return vchDateSet2;
    }

    public void setVchDateSet2(VchExpireDate vchDateSet2) {
        this.vchDateSet2 = vchDateSet2;
    }

    public VchTplEntryMergeOption getEntryMergeOption() {
        return entryMergeOption;
    }

    public void setEntryMergeOption(VchTplEntryMergeOption entryMergeOption) {
        this.entryMergeOption = entryMergeOption;
    }

    public VchEntryOrderEnum getEntryOrder() {
        return entryOrder;
    }

    public void setEntryOrder(VchEntryOrderEnum entryOrder) {
        this.entryOrder = entryOrder;
    }

    public VchTplEntryNewSortOption getEntryNewSortOption() {
        return entryNewSortOption;
    }

    public void setEntryNewSortOption(VchTplEntryNewSortOption entryNewSortOption) {
        this.entryNewSortOption = entryNewSortOption;
    }

    public List<VchTplBizGroup> getBizGroups() {
        return bizGroups;
    }

    public void setBizGroups(List<VchTplBizGroup> bizGroups) {
        this.bizGroups = bizGroups;
    }

    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(VchTplExpression filterSet) {
        this.filterSet = filterSet;
    }

    public String getUnionKey() {
        return unionKey;
    }

    public void setUnionKey(String unionKey) {
        this.unionKey = unionKey;
    }

    public long getVchType() {
        return vchType;
    }

    public void setVchType(long vchType) {
        this.vchType = vchType;
    }

    public LinkedHashMap<String, String> getVchTypeDirectory() {
        return vchTypeDirectory;
    }

    public void setVchTypeDirectory(LinkedHashMap<String, String> vchTypeDirectory) {
        this.vchTypeDirectory = vchTypeDirectory;
    }

    public VchExpireDate getBizDateSet() {
        return bizDateSet;
    }

    public void setBizDateSet(VchExpireDate bizDateSet) {
        this.bizDateSet = bizDateSet;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    /**
     * The template as JSON, under the key "json".
     */
    public Map<String, String> serializeToString() {
        return Collections.singletonMap("json", JSON.toJSONString(this));
    }

    /**
     * A template read from its JSON; the second argument is not used.
     */
    public static VCHTemplate deserializeFromString(String json, Object unused) {
        return JSON.parseObject(json, VCHTemplate.class);
    }
}
