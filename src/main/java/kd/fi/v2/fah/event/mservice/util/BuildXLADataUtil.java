/*
 * Builds in-memory insert rows for accounting header and line tables from source bill data and its
 * generated events, then numbers the successful headers and updates event status. generateXLAHead
 * runs per bill entry and accounting purpose. It checks purpose, organisation, account books,
 * creator, period and voucher type, and writes one header row per event and book, or one error row
 * per event when a check fails before books are known. Each header id is recorded in the shared
 * XLADataContext under an event–purpose–book key, and failed ones also go into its error set.
 * generateXLALine depends on the org–book cache and header-id map that the header pass fills, so
 * it must run after it for the same purpose; generateXLANumber and doUpdateEventStatus finish the
 * batch.
 */
package kd.fi.v2.fah.event.mservice.util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.ai.Currency;
import kd.fi.v2.fah.constant.enums.event.FahEventHeadStatusEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventStageEnum;
import kd.fi.v2.fah.constant.enums.xla.FahXLAHeadField;
import kd.fi.v2.fah.constant.enums.xla.FahXLALineField;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.FahCheckXLADataDao;
import kd.fi.v2.fah.dao.FahGenerateXLADataDao;
import kd.fi.v2.fah.event.mservice.context.XLADataContext;
import kd.fi.v2.fah.models.event.eventrule.FieldAliasInfo;
import kd.fi.v2.fah.models.xla.GenerateXLAErrorCode;
import kd.fi.v2.fah.models.xla.XLAAccountBook;
import kd.fi.v2.fah.models.xla.XLANumberSrcModel;
import kd.fi.v2.fah.models.xla.XLAPeriod;
import kd.fi.v2.fah.models.xla.XLARuleAcctPurpGroup;
import kd.fi.v2.fah.models.xla.XLARuleLineConfig;
import kd.fi.v2.fah.services.dto.SingleGenXLADataSource;
import kd.fi.v2.fah.sqlbuilder.ISqlParamBuffer;
import kd.fi.v2.fah.sqlbuilder.impl.BaseInsertSqlBuilder;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.storage.impl.SupplementaryField;
import kd.fi.v2.fah.task.context.BuildVoucherReportInfoContext;
import kd.fi.v2.fah.util.BuildEvtDataUtil;

/**
 * Stateless static helpers: every piece of state shared between calls lives in the XLADataContext
 * and its SingleGenXLADataSource, which callers pass in.
 */
public class BuildXLADataUtil {

    /**
     * @param srcId                  单据Id
     * @param srcEntryId             单据分录ID
     * @param xlaContext             上下文信息
     * @param XLAHeadData            XLA_HEAD数据sqlBuilder
     * @param apGroup                核算组
     * @param data                   原始数据
     * @param fieldAliasInfos        原始数据map
     * @param isPreview              是否预览
     * @param requestId              任务id
     */
    public static void generateXLAHead(Long srcId,
                                       Long srcEntryId,
                                       XLADataContext xlaContext,
                                       BaseInsertSqlBuilder XLAHeadData,
                                       XLARuleAcctPurpGroup apGroup,
                                       Object[] data,
                                       BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos,
                                       Boolean isPreview,
                                       Long requestId){
        // A zero bill or entry id means there is nothing to build; returning here also leaves the
        // entry unmarked as built, since hasBuildXLAHeadData is only called at the end.
        if(srcId == 0 || srcEntryId == 0){
            return;
        }
        SingleGenXLADataSource singleGenXLADataSource = xlaContext.getSingleGenXLADataSource();
        //获取当前核算规则对应的核算用途
        Long accountPurposeId = apGroup.getAcctPurposeId();
        // Only events generated for this bill entry under the rule's accounting purpose are taken;
        // an empty set again returns without marking the entry built.
        Set<Long> eventIds = singleGenXLADataSource.getGenEventIds(srcId, srcEntryId, accountPurposeId);
        if(eventIds.isEmpty()){
            return;
        }
        //校验eventId对应的核算用途是否和当前规则匹配
        if(!XLABusinessDataCheckUtil.checkAcctPurpData(accountPurposeId, xlaContext.getReportContext(), eventIds)){
            //记录errorHead头信息
            eventIds.stream().filter(f-> !xlaContext.getEventErrorHeadIds().contains(f)).forEach(eId -> {
                generateErrorXLAHeadData(singleGenXLADataSource,
                        srcId, xlaContext,
                        XLAHeadData,
                        data, eId,
                        GenerateXLAErrorCode.XLA_ACCTPURP_ERROR_STATUS,
                        apGroup,
                        fieldAliasInfos,
                        isPreview,
                        requestId);
            });
            // All events are recorded as errored only after the error rows are written, and the
            // method returns without marking the entry built.
            xlaContext.getEventErrorHeadIds().addAll(eventIds);
            return;
        }
        for(Long eventId : eventIds){
            //校验eventId对应的业务组织是否为核算组织
            Object[] eventData = singleGenXLADataSource.getSupData().get(eventId);
            // Event support data is read by position: index 1 is the business org id, 2 the
            // business date, 3 the booked date; generateXLALine also reads index 5 as the source
            // entry.
            Long bizOrgId = (Long)eventData[1];
            if(!XLABusinessDataCheckUtil.checkOrgData(bizOrgId, xlaContext.getReportContext(), eventId)){
                // An org failure writes a book-less error header; generateErrorXLAHeadData never
                // fills xlaHeadIdMap, so the line pass finds no header for this event and builds
                // no lines for it.
                generateErrorXLAHeadData(singleGenXLADataSource,
                        srcId, xlaContext,
                        XLAHeadData,
                        data, eventId,
                        GenerateXLAErrorCode.XLA_ACCTORG_ERROR_NOTACCOUNTORG,
                        apGroup,
                        fieldAliasInfos,
                        isPreview,
                        requestId);
                continue;
            }
            //根据业务组织和核算用途，获取对应的账簿并缓存
            String key = bizOrgId + "-" +accountPurposeId;
            Collection<XLAAccountBook> xlaBook;
            if(xlaContext.getOrgAndAcctBookMap().containsKey(key)){
                xlaBook = xlaContext.getOrgAndAcctBookMap().get(key);
            }else{
                // Books are resolved once per org and purpose pair and cached even when empty, so
                // later events of the same org skip the lookup and fail at the emptiness check
                // again.
                xlaBook = apGroup.getAcctBookHandle().getValue(bizOrgId, accountPurposeId);
                xlaContext.putOrgAndAcctBookMap(key, xlaBook);
            }
            if(xlaBook.isEmpty()){
                // An empty book set both adds a report message for the event and writes an error
                // header row.
                xlaContext.getReportContext().genErrorMessage(eventId, GenerateXLAErrorCode.XLA_ACCTBOOK_ERROR_RULE);
                generateErrorXLAHeadData(singleGenXLADataSource,
                        srcId, xlaContext,
                        XLAHeadData,
                        data, eventId,
                        GenerateXLAErrorCode.XLA_ACCTBOOK_ERROR_RULE,
                        apGroup,
                        fieldAliasInfos, isPreview,
                        requestId);
                continue;
            }
            //校验会计主体，期间等
            for(XLAAccountBook acctBook : xlaBook){
                // One header is allowed per event, purpose and book; if the key already exists an
                // earlier call wrote that header, good or failed, so skipping prevents duplicate
                // rows when several entries of one bill share an event.
                String XLAHeadKey = xlaContext.createKey(eventId, accountPurposeId, acctBook.getId());
                if(xlaContext.getXlaHeadIdMap().containsKey(XLAHeadKey)){
                    continue;
                }

                // The id is drawn before any book check so that failing rows also carry an id that
                // can be put into the error set.
                Long XLAHeadId = getXLAHeaderId();
                //获取参数行Buffer
                ISqlParamBuffer sqlParamBuffer = XLAHeadData.getSqlParamBuffer();
                //赋值数据
                sqlParamBuffer.set(FahXLAHeadField.FID.getIndex(), XLAHeadId);
                sqlParamBuffer.set(FahXLAHeadField.FISERROR.getIndex(), "0");
                sqlParamBuffer.set(FahXLAHeadField.FERRORMESSAGE.getIndex(), "");
                sqlParamBuffer.set(FahXLAHeadField.FSRC_BILLID.getIndex(), srcId);
                sqlParamBuffer.set(FahXLAHeadField.FSRC_BILLNO.getIndex(), data[0]);
                sqlParamBuffer.set(FahXLAHeadField.FSRC_BILLTYPE.getIndex(), singleGenXLADataSource.getBillEntityName());
                sqlParamBuffer.set(FahXLAHeadField.FSRC_SYSID.getIndex(), singleGenXLADataSource.getSysId());
                sqlParamBuffer.set(FahXLAHeadField.FSRC_SYSTYPE.getIndex(), singleGenXLADataSource.getSysType());
                sqlParamBuffer.set(FahXLAHeadField.FSRCEVENTID.getIndex(), eventId);
                sqlParamBuffer.set(FahXLAHeadField.FACCTRULEID.getIndex(), singleGenXLADataSource.getAcctRuleId());
                sqlParamBuffer.set(FahXLAHeadField.FACCTRULEVERSIONID.getIndex(), singleGenXLADataSource.getRuleVersion());
                sqlParamBuffer.set(FahXLAHeadField.FCREATETIME.getIndex(), TimeServiceHelper.now());
                sqlParamBuffer.set(FahXLAHeadField.FREVERSESTATUS.getIndex(), "0");
                sqlParamBuffer.set(FahXLAHeadField.FRELATEID.getIndex(), 0L);
                sqlParamBuffer.set(FahXLAHeadField.FLOC_DEBITAMT.getIndex(), new BigDecimal(0));
                sqlParamBuffer.set(FahXLAHeadField.FLOC_CREDITAMT.getIndex(), new BigDecimal(0));
                //规则头配置的字段赋值
                apGroup.getFieldHandle().stream().forEach(f -> f.execute(data, fieldAliasInfos, sqlParamBuffer));
                sqlParamBuffer.set(FahXLAHeadField.FACCTPURPOSEID.getIndex(), accountPurposeId);
                // The period starts at 0 and only gets a real period id once the period and date
                // check passes.
                sqlParamBuffer.set(FahXLAHeadField.FPERIODID.getIndex(), 0L);
                sqlParamBuffer.set(FahXLAHeadField.FREQUESTID.getIndex(), requestId);
                sqlParamBuffer.set(FahXLAHeadField.FACCTPURPOSEVERSION.getIndex(), 0);
                sqlParamBuffer.set(FahXLAHeadField.FISPREVIEW.getIndex(), isPreview);
                sqlParamBuffer.set(FahXLAHeadField.FMERGERULEID.getIndex(), apGroup.getGroupmergeruleId());
                sqlParamBuffer.set(FahXLAHeadField.FNUMBER.getIndex(), "");
                // The merge key is built from the rule group's bill merge fields, so headers with
                // equal values in those fields share a key.
                sqlParamBuffer.set(FahXLAHeadField.FMERGEGRPKEY.getIndex(), genMergeKey(apGroup.getBillMergeField(), data, fieldAliasInfos));

                //检查创建人，创建人不可以为0
                if(!XLABusinessDataCheckUtil.checkCreator(sqlParamBuffer, xlaContext.getReportContext(), eventId)){
                    //创建人校验不通过时暂时赋值为0
                    sqlParamBuffer.set(FahXLAHeadField.FCREATORID.getIndex(), 0L);
                    xlaContext.putXlaHeadIdMap(XLAHeadKey, XLAHeadId);
                    xlaContext.addXlaErrorHeadIds(XLAHeadId);
                }
                //设置账簿相关信息
                sqlParamBuffer.set(FahXLAHeadField.FBOOKTYPEID.getIndex(), acctBook.getBookTypeId());
                sqlParamBuffer.set(FahXLAHeadField.FBOOKID.getIndex(), acctBook.getId());
                sqlParamBuffer.set(FahXLAHeadField.FORGID.getIndex(), acctBook.getOrgId());
                sqlParamBuffer.set(FahXLAHeadField.FLOC_CURRENCYID.getIndex(), acctBook.getCurrencyId());

                //校验账簿相关信息
                if(!XLABusinessDataCheckUtil.checkAcctBook(acctBook, sqlParamBuffer, xlaContext.getReportContext(), eventId)){
                    // Each failing check records the key and error id and still advances the
                    // buffer, so the failed header stays in the insert batch as its own row.
                    xlaContext.putXlaHeadIdMap(XLAHeadKey, XLAHeadId);
                    xlaContext.addXlaErrorHeadIds(XLAHeadId);
                    sqlParamBuffer.moveToNextParamRow();
                    continue;
                }
                //校验期间信息、日期控制
                Date bizDate = (Date)eventData[2];
                Date bookedDate = (Date)eventData[3];
                //获取期间信息
                XLAPeriod period = FahGenerateXLADataDao.getPeriod(bookedDate, acctBook.getPeriodTypeId(), acctBook.getCurrPeriodId());
                if(!XLABusinessDataCheckUtil.checkPeriodAndDate(bizDate, bookedDate, period, sqlParamBuffer, xlaContext.getReportContext(), eventId)){
                    xlaContext.putXlaHeadIdMap(XLAHeadKey, XLAHeadId);
                    xlaContext.addXlaErrorHeadIds(XLAHeadId);
                    sqlParamBuffer.moveToNextParamRow();
                    continue;
                }
                //期间和日期赋值
                sqlParamBuffer.set(FahXLAHeadField.FPERIODID.getIndex(), period.getId());
                sqlParamBuffer.set(FahXLAHeadField.FBIZDATE.getIndex(), bizDate);
                sqlParamBuffer.set(FahXLAHeadField.FBOOKEDDATE.getIndex(), bookedDate);
                //校验凭证字信息
                Object pre_voucherType = apGroup.getVoucherType().getValue(data, fieldAliasInfos);
                if(!XLABusinessDataCheckUtil.checkVoucherType(pre_voucherType, sqlParamBuffer, acctBook.getOrgId(), xlaContext.getReportContext(), eventId)){
                    xlaContext.putXlaHeadIdMap(XLAHeadKey, XLAHeadId);
                    xlaContext.addXlaErrorHeadIds(XLAHeadId);
                    sqlParamBuffer.moveToNextParamRow();
                    continue;
                }
                // A fully valid header is recorded only in the key map, not the error set, which
                // is what lets generateXLALine build lines under it.
                xlaContext.putXlaHeadIdMap(XLAHeadKey, XLAHeadId);
                sqlParamBuffer.moveToNextParamRow();
            }
        }
        //更新单据和当前核算用途的构建情况
        singleGenXLADataSource.hasBuildXLAHeadData(srcId, srcEntryId, accountPurposeId);
    }

    private static Long getXLAHeaderId(){

        // Header ids come from the id sequence for the t_fah_ae_headers_tmp table.
        return DB.genLongId("t_fah_ae_headers_tmp");
    }

    /**
     * Builds line rows for one rule line and one bill entry, one per event and account book that
     * has a valid header, taking amounts from the in-memory event lines and other columns from the
     * rule line's field handles.
     */
    public static void generateXLALine(Long srcId, Long srcEntryId,
                                       Long srcEnteryId_real,
                                       XLADataContext xlaContext,
                                       BaseInsertSqlBuilder xlaLineData,
                                       XLARuleLineConfig ruleLine, Object[] data,
                                       BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos,
                                       Long accountPurposeId){
        if(srcId == 0 || srcEntryId == 0){
            return;
        }
        SingleGenXLADataSource singleGenXLADataSource = xlaContext.getSingleGenXLADataSource();
        // Events are not filtered by purpose here; the purpose only enters through the book cache
        // key and the header key, which act as the filter.
        Set<Long> eventIds = singleGenXLADataSource.getEventIds(srcId, srcEntryId);
        if(eventIds.isEmpty()){
            return;
        }
        for(Long eventId: eventIds){
            //获取eventId对应的业务组织
            Object[] eventData = singleGenXLADataSource.getSupData().get(eventId);
            Long bizOrgId = (Long)eventData[1];
            // The cache is filled only by generateXLAHead; it is null when the header pass never
            // resolved books for this org and purpose, for example after a purpose or org failure.
            Collection<XLAAccountBook> accountBooks =xlaContext.getOrgAndAcctBookMap().get(bizOrgId + "-" + accountPurposeId);
            //获取事件单当前句柄规则行引用的EventId的所有分录。在每一次判断进行筛选，筛选出当前单据当前规则行应该生成的分录行。
            List<Object[]> eventLineData = singleGenXLADataSource.getEventLineData(eventId);
            // Only event lines whose index 1 equals this rule line's event line id are candidates
            // for this rule line.
            List<Object[]> eventLineData_currRule = eventLineData.stream().filter(f -> ruleLine.getEventLineId().equals(f[1])).collect(Collectors.toList());

            //没有对应账簿时结束
            if(accountBooks==null || accountBooks.isEmpty()){
                // Only this event is passed over: events later in the set still get their lines.
                continue;
            }
            for(XLAAccountBook acctBook : accountBooks){
                Long acctBookId = acctBook.getId();
                //如果当前分录对应的会计主体有多条，则每条会计主体都需要一条分录
                //判断当前分录是否应该由当前规则行构建，如果是，去内存数据中取出分录数据和相关信息。
                Object[] sup_param = singleGenXLADataSource.getCurrNeedBuildLine(eventLineData_currRule, srcId, srcEntryId, srcEnteryId_real, accountPurposeId, eventId, acctBookId);
                if(sup_param == null || sup_param.length<1){
                    continue;
                }

                //写入行字段。
                Long mainEntryId = Long.parseLong(sup_param[0].toString());
                Long lineTypeId = Long.parseLong(sup_param[5].toString());
                Long oriCurrencyId = Long.parseLong(sup_param[3].toString());

                //获取参数行Buffer
                ISqlParamBuffer sqlParamBuffer = xlaLineData.getSqlParamBuffer();
                //设置辅助属性分录信息
                SupplementaryField sf = new SupplementaryField(acctBook.getOrgId(), (Date)singleGenXLADataSource.getSupData().get(eventId)[3], acctBook.getAccountTableId());
                // 通过eventId+acctBookId,定位到Head_Id
                Long headId = xlaContext.getXlaHeadIdMap().get(xlaContext.createKey(eventId, accountPurposeId, acctBookId));
                //若Head出错，则不组建分录行。
                if(null == headId || headId == 0 || xlaContext.getXlaErrorHeadIds().contains(headId)){
                    continue;
                }
                //写入关联的Head_Id
                sqlParamBuffer.set(FahXLALineField.FID.getWriteIndex(), headId);
                sqlParamBuffer.set(FahXLALineField.FSEQ.getWriteIndex(), ruleLine.getSeq());
                //执行预处理，先加载辅助属性
                ruleLine.getFieldHandle().forEach(f -> f.getGetValueHandle().preSupData(sf));
                //执行字段匹配
                ruleLine.getFieldHandle().forEach(f -> f.execute(data, fieldAliasInfos, sqlParamBuffer));

                //获取当前规则行的方向性，若反向，则会在借贷方外用负号控制方向
                sqlParamBuffer.set(FahXLALineField.FAMOUNTREVERSE.getWriteIndex(), ruleLine.getAmountReverse());
                BigDecimal ori_amount = ObjectConverterFactory.getBigDecimal(sup_param[2]);
                // For example an original amount of 100 on a reversed rule line becomes -100
                // before it is placed on the debit or credit side.
                if(ruleLine.getAmountReverse()){
                    ori_amount = ori_amount.negate();
                }
                // Only the exact value "DR" goes to the debit side; any other value goes to the
                // credit branch. A reversed DR line with amount 100 and a handle-written local
                // debit of 650 ends as ORI_DEBIT -100, ORI_CREDIT 0, LOCAL_CREDIT 0, LOCAL_DEBIT
                // -650, ENTRYDC "1".
                if(ruleLine.getDc().equals("DR")){
                    sqlParamBuffer.set(FahXLALineField.FORI_CREDIT.getWriteIndex(), new BigDecimal(0));
                    sqlParamBuffer.set(FahXLALineField.FORI_DEBIT.getWriteIndex(), ori_amount);
                    //本位币匹配完后，将对立的行置零
                    sqlParamBuffer.set(FahXLALineField.FLOCAL_CREDIT.getWriteIndex(), new BigDecimal(0));
                    sqlParamBuffer.set(FahXLALineField.FENTRYDC.getWriteIndex(), "1");
                    if(ruleLine.getAmountReverse()){
                        // The local debit was written by a field handle, so it is read back from
                        // the buffer and only its sign is changed here.
                        BigDecimal local_debit = ObjectConverterFactory.getBigDecimal(sqlParamBuffer.get(FahXLALineField.FLOCAL_DEBIT.getWriteIndex()));
                        sqlParamBuffer.set(FahXLALineField.FLOCAL_DEBIT.getWriteIndex(), local_debit.negate());
                    }
                }else{
                    sqlParamBuffer.set(FahXLALineField.FORI_CREDIT.getWriteIndex(), ori_amount);
                    sqlParamBuffer.set(FahXLALineField.FORI_DEBIT.getWriteIndex(), new BigDecimal(0));
                    //本位币匹配完后，将对立的行置零
                    sqlParamBuffer.set(FahXLALineField.FLOCAL_DEBIT.getWriteIndex(), new BigDecimal(0));
                    sqlParamBuffer.set(FahXLALineField.FENTRYDC.getWriteIndex(), "-1");
                    if(ruleLine.getAmountReverse()){
                        // Same as the debit side: the handle-written local credit keeps its size
                        // and only flips sign on a reversed line.
                        BigDecimal local_credit = ObjectConverterFactory.getBigDecimal(sqlParamBuffer.get(FahXLALineField.FLOCAL_CREDIT.getWriteIndex()));
                        sqlParamBuffer.set(FahXLALineField.FLOCAL_CREDIT.getWriteIndex(), local_credit.negate());
                    }
                }
                //根据配置设置是否需要合并
                sqlParamBuffer.set(FahXLALineField.FNEEDMERGE.getWriteIndex(), ruleLine.getIsNeedMerge());
                //写入数据src_单据，用作track
                sqlParamBuffer.set(FahXLALineField.FSOURCEENTRY.getWriteIndex(), singleGenXLADataSource.getSupData().get(eventId)[5]);
                sqlParamBuffer.set(FahXLALineField.FSRC_EVENTLINEID.getWriteIndex(), sup_param[4]);
                sqlParamBuffer.set(FahXLALineField.FSRC_BILLENTRYID.getWriteIndex(), mainEntryId);
                sqlParamBuffer.set(FahXLALineField.FLINETYPEID.getWriteIndex(), sup_param[5]);
                sqlParamBuffer.set(FahXLALineField.FMAINCF_AMOUNT.getWriteIndex(), new BigDecimal(0));
                sqlParamBuffer.set(FahXLALineField.FSUPCF_AMOUNT.getWriteIndex(), new BigDecimal(0));
                sqlParamBuffer.set(FahXLALineField.FISERROR.getWriteIndex(), "0");
                sqlParamBuffer.set(FahXLALineField.FERRORMESSAGE.getWriteIndex(), "");

                //记录当前分录已构建
                singleGenXLADataSource.hasBuildXLALineData(srcId, mainEntryId, accountPurposeId, eventId, acctBookId, lineTypeId);

                // 与账簿本位币对比币别。若发现不对，生成错误
                Object[] currLine = sqlParamBuffer.getCurrentRow();
                Object currency = currLine[FahXLALineField.FCURRENCYID.getReadIndex()];
                // At this point the currency column holds what a field handle wrote and is
                // compared with the book's local currency; a mismatch flags the row but keeps it.
                if(!acctBook.getCurrencyId().equals(currency)){
                    currLine[FahXLALineField.FISERROR.getReadIndex()] = "1";
                    currLine[FahXLALineField.FERRORMESSAGE.getReadIndex()] =
                            GenerateXLAErrorCode.XLA_LINE_LOCALCURRENCY_ERROR.getErrorMessage();
                }
                //再次校验精度，发现不对，生成错误
                Object localDebit = currLine[FahXLALineField.FLOCAL_DEBIT.getReadIndex()];
                // Local amounts are checked against the precision of that currency; each failure
                // overwrites the error message, so if both sides fail the credit message is the
                // one kept.
                if(!BuildEvtDataUtil.checkAmountWithCurrency(localDebit, currency)){
                    Currency currencyInfo = FahCheckXLADataDao.getCurrencyFromThreadCache((Long) currency);
                    currLine[FahXLALineField.FISERROR.getReadIndex()] = "1";
                    currLine[FahXLALineField.FERRORMESSAGE.getReadIndex()] =  String.format(ResManager.loadKDString("币种精度：%1$s，借方（本位币）金额：%2$s，不满足币种精度。", "BuildXLADataUtil_01", "fi-ai-mservice", new Object[0]),
                            currencyInfo.getAmtprecision(), localDebit);
                }
                Object localCredit = currLine[FahXLALineField.FLOCAL_CREDIT.getReadIndex()];
                if(!BuildEvtDataUtil.checkAmountWithCurrency(localCredit, currency)){
                    Currency currencyInfo = FahCheckXLADataDao.getCurrencyFromThreadCache((Long) currency);
                    currLine[FahXLALineField.FISERROR.getReadIndex()] = "1";
                    currLine[FahXLALineField.FERRORMESSAGE.getReadIndex()] =  String.format(ResManager.loadKDString("币种精度：%1$s，贷方（本位币）金额：%2$s，不满足币种精度。", "BuildXLADataUtil_02", "fi-ai-mservice", new Object[0]),
                            currencyInfo.getAmtprecision(), localCredit);
                }
                //精度校验完成后，将币别改为原币币别。
                currLine[FahXLALineField.FCURRENCYID.getReadIndex()] = oriCurrencyId;

                sqlParamBuffer.moveToNextParamRow();
            }
        }
    }

    private static String genMergeKey(List<String> fields, Object[] data, BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos){
        // No merge fields gives an empty key, the same value error headers store.
        if(fields.isEmpty()){
            return "";
        }
        fields.stream().collect(Collectors.toList()).sort(new Comparator<String>(){
            @Override
            public int compare(String s1, String s2) {
                return s1.compareToIgnoreCase(s2);
            }
        });
        StringBuilder sbd = new StringBuilder();
        // Values are joined in list order, each as JSON and followed by a comma, so values that
        // run together or a null value give a key of their own; for example, values "12" and "3"
        // give "12","3", and values "1" and "23" give "1","23",.
        for(String field : fields){
            // Each merge field name is looked up in the alias storage to find its slot in the bill
            // row data.
            Object value = data[fieldAliasInfos.get(field).getReadPos()];
            sbd.append(JSON.toJSONString(value)).append(',');
        }
        return sbd.toString();
    }

    /**
     * Successful events move to the temporary-storage status at the CREATING_SL stage; failed ones
     * get the failed status and a common error message in the report. A null or empty set is
     * skipped.
     */
    public static void doUpdateEventStatus(Set<Long> succIds, Set<Long> failIds, BuildVoucherReportInfoContext reportContext){
        if (succIds != null && !succIds.isEmpty()){
            BuildEvtDataUtil.batchUpdateHeadStatus(succIds, FahEventStageEnum.CREATING_SL, FahEventHeadStatusEnum.TEMPORARY_STORAGE);
        }
        if (failIds != null && !failIds.isEmpty()){
            BuildEvtDataUtil.batchUpdateHeadStatus(failIds, FahEventStageEnum.CREATING_SL, FahEventHeadStatusEnum.FAIL);
            reportContext.genBatchErrorMessage(failIds, GenerateXLAErrorCode.COMMON_ERROR);
        }

    }

    /**
     * 头信息校验不通过时，生成一条错误的XLA头数据
     */
    private static void generateErrorXLAHeadData(SingleGenXLADataSource singleGenXLADataSource,
                                          Long srcId,
                                          XLADataContext xlaContext,
                                          BaseInsertSqlBuilder XLAHeadData,
                                          Object[] data, Long eventId,
                                          GenerateXLAErrorCode xlaError,
                                          XLARuleAcctPurpGroup apGroup,
                                          BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos,
                                          Boolean isPreview,
                                          Long requestId){
        // The error header never goes into xlaHeadIdMap, only into the error set, so
        // generateXLALine finds no header for it and builds no lines.
        Long XLAHeadId = getXLAHeaderId();
        //获取参数行Buffer
        ISqlParamBuffer sqlParamBuffer = XLAHeadData.getSqlParamBuffer();
        //赋值数据
        sqlParamBuffer.set(FahXLAHeadField.FID.getIndex(), XLAHeadId);
        sqlParamBuffer.set(FahXLAHeadField.FISERROR.getIndex(), "1");
        sqlParamBuffer.set(FahXLAHeadField.FERRORMESSAGE.getIndex(), xlaError.getErrorMessage());
        sqlParamBuffer.set(FahXLAHeadField.FSRC_BILLID.getIndex(), srcId);
        sqlParamBuffer.set(FahXLAHeadField.FSRC_BILLNO.getIndex(), data[0]);
        sqlParamBuffer.set(FahXLAHeadField.FSRC_BILLTYPE.getIndex(), singleGenXLADataSource.getBillEntityName());
        sqlParamBuffer.set(FahXLAHeadField.FSRC_SYSID.getIndex(), singleGenXLADataSource.getSysId());
        sqlParamBuffer.set(FahXLAHeadField.FSRC_SYSTYPE.getIndex(), singleGenXLADataSource.getSysType());
        sqlParamBuffer.set(FahXLAHeadField.FSRCEVENTID.getIndex(), eventId);
        sqlParamBuffer.set(FahXLAHeadField.FACCTRULEID.getIndex(), singleGenXLADataSource.getAcctRuleId());
        sqlParamBuffer.set(FahXLAHeadField.FACCTRULEVERSIONID.getIndex(), singleGenXLADataSource.getRuleVersion());
        sqlParamBuffer.set(FahXLAHeadField.FCREATETIME.getIndex(), TimeServiceHelper.now());
        sqlParamBuffer.set(FahXLAHeadField.FREVERSESTATUS.getIndex(), "0");
        sqlParamBuffer.set(FahXLAHeadField.FRELATEID.getIndex(), 0L);
        sqlParamBuffer.set(FahXLAHeadField.FLOC_DEBITAMT.getIndex(), new BigDecimal(0));
        sqlParamBuffer.set(FahXLAHeadField.FLOC_CREDITAMT.getIndex(), new BigDecimal(0));
        // Handles run before the fixed values, so purpose, period, book, org, currency and merge
        // key end up 0 or empty whatever a handle wrote.
        apGroup.getFieldHandle().stream().forEach(f -> f.execute(data, fieldAliasInfos, sqlParamBuffer));
        sqlParamBuffer.set(FahXLAHeadField.FACCTPURPOSEID.getIndex(), 0L);
        sqlParamBuffer.set(FahXLAHeadField.FPERIODID.getIndex(), 0L);
        sqlParamBuffer.set(FahXLAHeadField.FREQUESTID.getIndex(), requestId);
        sqlParamBuffer.set(FahXLAHeadField.FACCTPURPOSEVERSION.getIndex(), 0);
        sqlParamBuffer.set(FahXLAHeadField.FISPREVIEW.getIndex(), isPreview);
        sqlParamBuffer.set(FahXLAHeadField.FMERGERULEID.getIndex(), apGroup.getGroupmergeruleId());
        sqlParamBuffer.set(FahXLAHeadField.FNUMBER.getIndex(), "");
        sqlParamBuffer.set(FahXLAHeadField.FMERGEGRPKEY.getIndex(), "");
        sqlParamBuffer.set(FahXLAHeadField.FBOOKTYPEID.getIndex(), 0L);
        sqlParamBuffer.set(FahXLAHeadField.FBOOKID.getIndex(), 0L);
        sqlParamBuffer.set(FahXLAHeadField.FORGID.getIndex(), 0L);
        sqlParamBuffer.set(FahXLAHeadField.FLOC_CURRENCYID.getIndex(), 0L);
        xlaContext.addXlaErrorHeadIds(XLAHeadId);
        sqlParamBuffer.moveToNextParamRow();
    }

    /**
     * Numbers only header rows whose ids are in succIds, grouping them by the numbers of their
     * org, accounting purpose and period and drawing one block of numbers per group.
     */
    public static void generateXLANumber(BaseInsertSqlBuilder xlaHeadData, XLADataContext currContext, Set<Long> succIds) {
        List<Object[]> sqlParams_head = xlaHeadData.getSqlParams();
        Map<Long, String> orgIdAndNumberCache = new HashMap<>(16);
        Map<Long, String> acctPurpIdAndNumberCache = new HashMap<>(16);
        Map<Long, String> periodIdAndNumberCache = new HashMap<>(16);
        Map<Long, ThreeTuple<Long, Long, Long>> groupNumber = new HashMap<>(succIds.size());
        //需要谨慎Read Index
        for (Object[] param_head : sqlParams_head) {
            // Head rows from getSqlParams are read with getIndex, the same index used to write
            // them, and ids are parsed through toString.
            Long headId = Long.parseLong(param_head[FahXLAHeadField.FID.getIndex()].toString());
            if(succIds.contains(headId)) {
                Long orgId = Long.parseLong(param_head[FahXLAHeadField.FORGID.getIndex()].toString());
                Long acctprupId = Long.parseLong(param_head[FahXLAHeadField.FACCTPURPOSEID.getIndex()].toString());
                Long periodId = Long.parseLong(param_head[FahXLAHeadField.FPERIODID.getIndex()].toString());
                groupNumber.put(headId, new ThreeTuple(orgId, acctprupId, periodId));
                // Ids are collected with null placeholders; the three loads below are given each
                // map with its base data table and the maps are then read as id-to-number lookups.
                orgIdAndNumberCache.put(orgId, null);
                acctPurpIdAndNumberCache.put(acctprupId, null);
                periodIdAndNumberCache.put(periodId, null);
            }
        }
        FahGenerateXLADataDao.loadBaseDataNumebr(orgIdAndNumberCache, "bos_org");
        FahGenerateXLADataDao.loadBaseDataNumebr(acctPurpIdAndNumberCache, "fah_evt_accountpurpose");
        FahGenerateXLADataDao.loadBaseDataNumebr(periodIdAndNumberCache, "bd_period");

        Map<XLANumberSrcModel, Set<Long>> mapCache = new HashMap<>(16);
        for(Map.Entry<Long, ThreeTuple<Long, Long, Long>> entries : groupNumber.entrySet()){
            Long key = entries.getKey();
            ThreeTuple<Long, Long, Long> value = entries.getValue();
            String orgnum = orgIdAndNumberCache.get(value.item1);
            String acctpurpnum = acctPurpIdAndNumberCache.get(value.item2);
            String periodnum = periodIdAndNumberCache.get(value.item3);
            XLANumberSrcModel model = new XLANumberSrcModel(orgnum, acctpurpnum, periodnum);
            // Headers whose org, purpose and period numbers are equal land in one group; for
            // example three headers where two share all three give two groups.
            mapCache.computeIfAbsent(model, v -> new HashSet<>()).add(key);
        }
        Map<Long, String> numberCache = new HashMap<>(16);
        for(Map.Entry<XLANumberSrcModel, Set<Long>> entries : mapCache.entrySet()) {
            XLANumberSrcModel key = entries.getKey();
            int size = entries.getValue().size();
            // One number request is made per group for as many numbers as the group has headers,
            // so the groups above ask for 2 and 1 numbers.
            List<String> numbers = FahGenerateXLADataDao.generateXLANumber(key, size);
            Set<Long> value = entries.getValue();
            int numSeq = 0;
            // Numbers are handed out in the set's iteration order, not in header id order.
            for (Long v : value) numberCache.put(v, numbers.get(numSeq++));
        }
        //需要谨慎设值Write Index
        for (Object[] param_head : sqlParams_head) {
            Long headId = Long.parseLong(param_head[FahXLAHeadField.FID.getIndex()].toString());
            if (succIds.contains(headId)){
                // A successful header with no generated number gets an empty string; rows not in
                // succIds keep the empty number set when they were built.
                param_head[FahXLAHeadField.FNUMBER.getIndex()] = numberCache.get(headId) == null ? "" : numberCache.get(headId);
            }
        }
    }
}
