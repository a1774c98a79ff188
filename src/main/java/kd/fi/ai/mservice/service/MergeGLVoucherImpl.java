/*
 * mergeGLVouchers reads the build report rows of one run and bill type that succeeded with a GL
 * voucher, and maps each voucher to its template. It loads those vouchers that are in status A,
 * skips any whose template's union type is Single, and gives the rest a group key. The key is
 * book, org, period, booked date, voucher type, template, and a union key that unionKey evaluates
 * from the template's formula on the source bill. When two or more remain, their stored entries
 * are deleted, MergeGLVoucherServiceUtil merges them, and voucher heads left without entries are
 * deleted.
 */
package kd.fi.ai.mservice.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.compiler.SourceBillCompiler;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.builder.helper.TplHelper;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * 按合并编码合并总账凭证：合并编码是生成凭证时传入的进程标识（GenerateProcessKey），也是生成报告的运行标识。
 * 这些运行中由合并凭证的模板生成、仍未提交的总账凭证，按模板、账簿和凭证关键字合并为一张。
 */
public class MergeGLVoucherImpl {

    /**
     * Returns null when nothing merges, meaning there are no report rows or fewer than two
     * mergeable vouchers; otherwise it returns the merge utility's result.
     */
    public String mergeGLVouchers(String mergeCode, String billEntityKey) {
        Map<Long, String> voucherTemplates = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("ai_buildreport", "glvoucher,vchtemplateid", new QFilter[]{
                new QFilter("transid", "=", mergeCode), new QFilter("billtype", "=", billEntityKey), new QFilter("success", "=", true),
                new QFilter("glvoucher", ">", 0L)})) {
            // A voucher listed on several rows keeps the template of the last row read.
            voucherTemplates.put(row.getLong("glvoucher"), row.getString("vchtemplateid"));
        }
        if (voucherTemplates.isEmpty()) {
            return null;
        }
        List<Long> templateIds = new ArrayList<>();
        voucherTemplates.values().forEach(id -> templateIds.add(Long.valueOf(id)));
        Map<Long, VCHTemplate> templates = new TplHelper().loadVchTemplates(templateIds);
        List<GLVoucher> vouchers = new ArrayList<>();
        // Compilers keyed by template id, shared by every unionKey call of this merge.
        Map<String, SourceBillCompiler> compilers = new HashMap<>();
        for (DynamicObject dyn : BusinessDataServiceHelper.load("gl_voucher", "*,entries.*", new QFilter[]{
                new QFilter("id", "in", voucherTemplates.keySet()), new QFilter("billstatus", "=", "A")})) {
            GLVoucher voucher = GLVoucher.fromDynamicObject(dyn);
            VCHTemplate template = templates.get(Long.valueOf(voucherTemplates.get(voucher.getId())));
            if (template.getUnionType() == GLVoucherUnionType.Single) {
                continue;
            }
            voucher.setTemplateId(Long.valueOf(template.getId()));
            voucher.setUnionType(template.getUnionType());
            voucher.setGroupKey(new GLVoucherGroupKey(voucher.getBookId(), voucher.getOrgId(), voucher.getPeriodId(), voucher.getBookedDate(),
                    voucher.getVoucherTypeId(), voucher.getTemplateId(), unionKey(billEntityKey, template, voucher.getSourceBillId(), compilers)));
            vouchers.add(voucher);
        }
        // A single voucher has nothing to merge with.
        if (vouchers.size() < 2) {
            return null;
        }
        // The merge saves the vouchers with the entries that they carry and moves the stored entries only of the vouchers
        // that it stored ahead itself: these carry theirs in memory alone.
        Object[] ids = vouchers.stream().map(GLVoucher::getId).toArray();
        // One bound placeholder is built for each id.
        DB.execute(DBRoute.of("gl"), "delete from t_gl_voucherentry where fid in " + QFilterBuilder.buildSQLParamHolder(ids.length), ids);
        String result = MergeGLVoucherServiceUtil.mergeGLVouchers(vouchers, billEntityKey, null, new ArrayList<>(), new HashMap<>());
        // The vouchers merged into others have given up their entries; their heads go.
        DB.execute(DBRoute.of("gl"), "delete from t_gl_voucher where fid in " + QFilterBuilder.buildSQLParamHolder(ids.length)
                + " and not exists (select 1 from t_gl_voucherentry e where e.fid = t_gl_voucher.fid)", ids);
        return result;
    }

    /**
     * The union key of a bill, as the build works it out (MergeToGLVoucher): the template's formula on the bill's row.
     * Each template is compiled once, for all the vouchers it made.
     */
    private static String unionKey(String billEntityKey, VCHTemplate template, Long billId, Map<String, SourceBillCompiler> compilers) {
        SourceBillCompiler compiler = compilers.computeIfAbsent(template.getId(), id -> {
            ISingleTaskContext taskContext = new SingleTaskContext();
            taskContext.setTemplate(template);
            taskContext.setSrcEntityType(MetadataServiceHelper.getDataEntityType(billEntityKey));
            SourceBillCompiler templateCompiler = new SourceBillCompiler(taskContext);
            templateCompiler.Compolier();
            return templateCompiler;
        });
        List<IVariableMode> vars = compiler.getUnionKeyGetHandle().getVars();
        // Each union-key variable is selected under an alias f0, f1 and so on, so that its column
        // can be found again by index below.
        StringBuilder select = new StringBuilder("id");
        for (int i = 0; i < vars.size(); i++) {
            // Each variable is read as a SourceBillFieldMode field path.
            select.append(',').append(((SourceBillFieldMode) vars.get(i)).getFullPropName()).append(" f").append(i);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(billEntityKey, select.toString(), new QFilter("id", "=", billId).toArray());
        if (rows.isEmpty()) {
            // A bill that no longer exists gives an empty key, which groups it with any other
            // voucher whose key is empty.
            return "";
        }
        Map<String, DynamicProperty> fldProperties = new HashMap<>();
        for (int i = 0; i < vars.size(); i++) {
            // Maps each variable name to its aliased column; for example, the second variable maps
            // to property f1.
            fldProperties.put(vars.get(i).getVar(), rows.getDynamicObjectType().getProperty("f" + i));
        }
        // The formula's result as text; a null result becomes "null".
        return String.valueOf(compiler.getUnionKeyGetHandle().GetValue(fldProperties, rows.get(0), null));
    }
}
