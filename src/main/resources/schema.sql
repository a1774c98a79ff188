-- This module's tables that only raw SQL reaches.
create table if not exists t_fah_evt_tracker (
    fid bigint primary key,
    fsrc_billtype varchar,
    fsrc_billid bigint,
    fgl_header_id bigint,
    fstatus varchar(1),
    fxlaid bigint,
    fsrceventid bigint,
    frequestid bigint
);
-- 跟踪的分录：XLA分录与总账凭证分录
create table if not exists t_fah_evt_trackerentry (fentryid bigint primary key, fid bigint, fxlaentryid bigint, fglentryid bigint);
create table if not exists t_ai_sysparam (fkey varchar(100) primary key, fvalue varchar(255));

-- 分流方案：来源单据的主键、编号、用途组织字段，默认组织
create table if not exists t_fah_dispatch_scheme (fid bigint primary key, fsrcbilltype varchar(80), fbillpkfield varchar(80),
    fbillnofield varchar(80), forgfield varchar(80), fdefaultorg bigint default 0, fenable char(1) default '1');
-- 使用分流方案的组织
create table if not exists t_fah_dispatch_scheme_org (fid bigint, forgid bigint);
-- 值域：分流方案取条件值的单据实体
create table if not exists t_fah_dispatch_zone (fentryid bigint primary key, fid bigint, fentityname varchar(80));
-- 值域的条件字段
create table if not exists t_fah_dispatch_cond (fentryid bigint, fseq int, ffield varchar(200));
-- 分流规则数据：组织（0 为方案默认组织）、条件值（按条件字段顺序，逗号分隔）、生效与失效日期、是否生成事件、规则组
create table if not exists t_fah_dispatch_rule (fid bigint primary key, fzoneid bigint, forgid bigint default 0, fcondvalues varchar(2000),
    feffectdate timestamp, fexpiredate timestamp, fneedgenevt char(1), fgrpid bigint);
-- 规则组的目标事件生成规则
create table if not exists t_fah_evt_rule_grp (fid bigint, fruleid bigint);

-- 事件生成规则
create table if not exists t_fah_evt_rule (fid bigint primary key, fenable char(1), feventclassid bigint,
    feventtypeid bigint, fsourcepage varchar(80), fsourceentry varchar(80), fbillnofield varchar(80), forgfield varchar(80),
    faccount char(1) default '0');
-- 事件生成规则行：事件行类型、金额与币别字段、业务维度组类型
create table if not exists t_fah_evtline_gen_rule (fentryid bigint primary key, fid bigint, fseq int, fenable char(1),
    flinetypeid bigint, famountfield varchar(200), fcurrencyfield varchar(200), fdimgrptypeid bigint default 0);
-- 规则行上业务维度的取值字段
create table if not exists t_fah_evtline_dim (fentryid bigint, fdiminnerid bigint, ffield varchar(200));
-- 业务大类、业务小类、事件行类型
create table if not exists t_fah_biz_class (fid bigint primary key, fenable char(1));
create table if not exists t_fah_biz_type (fid bigint primary key, fenable char(1));
create table if not exists t_fah_evt_linetype (fid bigint primary key, fenable char(1));
-- 核算规则（按事件生成规则）：来源单据的业务日期与记账日期字段，取数实体的主键字段（空为单据主键）
create table if not exists t_fah_acct_rule (fid bigint primary key, fnumber varchar(80), fevtruleid bigint, fenable char(1),
    fcompleteline char(1), fbizdatefield varchar(200), fbookeddatefield varchar(200), fentrykey varchar(200));
-- 核算规则的核算用途：凭证字、凭证分组合并规则（0 为不合并）、按来源单据字段分开的合并字段（逗号分隔）
create table if not exists t_fah_acct_rule_purp (fentryid bigint primary key, fid bigint, fseq int, fpurposeid bigint,
    fvouchertypeid bigint, fmergeruleid bigint default 0, fmergefields varchar(200));
-- 核算规则行：由哪种事件行（事件行生成规则）生成、借贷方向 DR/CR、金额是否反向、是否参与合并
create table if not exists t_fah_acct_rule_line (fentryid bigint primary key, fid bigint, fseq int, fevtlineid bigint, fdc varchar(2),
    freverse char(1) default '0', fneedmerge char(1) default '1');
-- 核算用途（XLA头）或规则行（XLA分录）的字段取值：目标列、来源单据字段，或常量
create table if not exists t_fah_acct_rule_field (fid bigint, ftarget varchar(40), ffield varchar(200), fvalue varchar(200));
-- 凭证分组合并规则：是否清除零金额分录、重算位（逗号分隔）、合并时重算的头字段（逗号分隔）
create table if not exists t_fah_merge_rule (fid bigint primary key, fclearzero char(1), frecalc varchar(40), frebuild varchar(200));
-- XLA编号：按核算组织、核算用途、期间编码的流水号
create table if not exists t_fah_xla_number (fprefix varchar(200) primary key, fserial bigint);
-- 业务维度组类型、其维度项、按组织的启用与必录标记（按维度序号，'1' 为是）
create table if not exists t_fah_dimgrp_type (fid bigint primary key, fenable char(1));
create table if not exists t_fah_dimgrp_item (fentryid bigint primary key, fid bigint, fseq int, fdiminnerid bigint,
    fdatatype varchar(20), fnumber varchar(80), falias varchar(80), frefentity varchar(80));
create table if not exists t_fah_dimgrp_custom (fid bigint, forgid bigint, fenabledflags varchar(100), frequiredflags varchar(100));

-- 事件头、事件行、事件行错误
create table if not exists t_fah_event_header (fid bigint primary key, fnumber varchar(80), frequestid bigint, fruleid bigint,
    fdispatchid bigint, fsrc_billtype varchar(80), fsrc_billid bigint, fsrc_billno varchar(80), fsourceentry varchar(80),
    fsourceentryid bigint, forgid bigint, fsrc_systype int, fsrc_sysid bigint, fpartitiongrpcode int, faccount char(1),
    fispreview char(1), fcreatestage varchar(10), fstatus varchar(1), fbizstatus varchar(1), fcreatetime timestamp);
create table if not exists t_fah_event_line (fentryid bigint primary key, fid bigint, fsrclineruleid bigint, flinetypeid bigint,
    fsrcbillentryid bigint, famount decimal(23,10), fcurrencyid bigint);
create table if not exists t_fah_event_line_err (fentryid bigint primary key, fid bigint, fsrclineruleid bigint,
    fsrcbillentryid bigint, fmsg varchar(2000));

-- 请求中跳过或失败的单据、无需生成事件的单据
create table if not exists t_fah_task_failbill (frequestid bigint, fbilltype varchar(80), fbillid bigint, fdispatchid bigint,
    fversion int, fcategory varchar(40), fmsg varchar);
create table if not exists t_fah_task_noevtbill (frequestid bigint, fbilltype varchar(80), fbillid bigint, fbillno varchar(80),
    fentityname varchar(80), fentryid bigint, fdispatchid bigint, fversion int, fmsg varchar);
-- 后台任务日志、操作日志
create table if not exists t_fah_bgtask_log (ftaskid bigint, frequestid bigint, ftasktype varchar(40), flevel varchar(10),
    fmsg varchar, fcreatetime timestamp);
create table if not exists t_fah_operation_log (fentity varchar(80), fopname varchar(200), fopdesc varchar(200), fuserid bigint,
    fcreatetime timestamp);

-- 事件生成请求、请求的单据批次、单据的凭证状态
create table if not exists t_fah_request_task (fid bigint primary key, fstatus varchar(20), fbilltype varchar(80), ftasktype varchar(40), fbizdatastatus varchar(20), fbillcount int,
    fmsg varchar, fmodifytime timestamp);
create table if not exists t_fah_task_batch (frequestid bigint, fseq int, fbilltype varchar(80), fbillid bigint);
create table if not exists t_fah_bill_status (fbilltype varchar(80), fbillid bigint, fvchstatus varchar(20), primary key (fbilltype, fbillid));

-- XLA头与分录（子分类账）：生成时写入临时表，请求结束时转入正式表（预览只留在临时表）。
-- 正式表的 fstatus：4 为可生成总账凭证，3 为头或分录有错误；fglstatus：4 为已生成总账凭证（或无需生成），3 为失败
create table if not exists t_fah_ae_headers_tmp (fid bigint primary key, fiserror char(1), ferrormessage varchar, fsrc_billid bigint, fsrc_billno varchar(80),
    fsrc_billtype varchar(80), fsrc_sysid bigint, fsrc_systype int, fsrceventid bigint, facctruleid bigint, facctruleversionid bigint,
    fcreatetime timestamp, freversestatus char(1), frelateid bigint, floc_debitamt decimal(23,10), floc_creditamt decimal(23,10),
    facctpurposeid bigint, fperiodid bigint, frequestid bigint, facctpurposeversion int, fispreview char(1), fmergeruleid bigint,
    fnumber varchar(80), fmergegrpkey varchar(400), fcreatorid bigint, fbooktypeid bigint, fbookid bigint, forgid bigint,
    floc_currencyid bigint, fbizdate date, fbookeddate date, ftypeid bigint, fdescription varchar(400), fattachments int default 0,
    fmodifierid bigint, fmodifytime timestamp, fstatus char(1), fglstatus char(1));
create table if not exists t_fah_ae_headers (fid bigint primary key, fiserror char(1), ferrormessage varchar, fsrc_billid bigint, fsrc_billno varchar(80),
    fsrc_billtype varchar(80), fsrc_sysid bigint, fsrc_systype int, fsrceventid bigint, facctruleid bigint, facctruleversionid bigint,
    fcreatetime timestamp, freversestatus char(1), frelateid bigint, floc_debitamt decimal(23,10), floc_creditamt decimal(23,10),
    facctpurposeid bigint, fperiodid bigint, frequestid bigint, facctpurposeversion int, fispreview char(1), fmergeruleid bigint,
    fnumber varchar(80), fmergegrpkey varchar(400), fcreatorid bigint, fbooktypeid bigint, fbookid bigint, forgid bigint,
    floc_currencyid bigint, fbizdate date, fbookeddate date, ftypeid bigint, fdescription varchar(400), fattachments int default 0,
    fmodifierid bigint, fmodifytime timestamp, fstatus char(1), fglstatus char(1));
create table if not exists t_fah_ae_lines_tmp (fentryid bigint primary key, fid bigint, fseq int, famountreverse char(1), fori_debit decimal(23,10),
    fori_credit decimal(23,10), flocal_debit decimal(23,10), flocal_credit decimal(23,10), fentrydc varchar(2), fneedmerge char(1),
    fsourceentry varchar(80), fsrc_eventlineid bigint, fsrc_billentryid bigint, flinetypeid bigint, fmaincf_amount decimal(23,10),
    fsupcf_amount decimal(23,10), fiserror char(1), ferrormessage varchar, fcurrencyid bigint, faccountid bigint, fassgrpid bigint,
    fmaincf_itemid bigint, fmaincf_assgrpid bigint, fsupcf_itemid bigint, fdescription varchar(400), fmeasureunitid bigint,
    fquantity decimal(23,10), fprice decimal(23,10), fexpire_date date, fbusinessnum varchar(80), flocal_exchangerate decimal(23,10));
create table if not exists t_fah_ae_lines (fentryid bigint primary key, fid bigint, fseq int, famountreverse char(1), fori_debit decimal(23,10),
    fori_credit decimal(23,10), flocal_debit decimal(23,10), flocal_credit decimal(23,10), fentrydc varchar(2), fneedmerge char(1),
    fsourceentry varchar(80), fsrc_eventlineid bigint, fsrc_billentryid bigint, flinetypeid bigint, fmaincf_amount decimal(23,10),
    fsupcf_amount decimal(23,10), fiserror char(1), ferrormessage varchar, fcurrencyid bigint, faccountid bigint, fassgrpid bigint,
    fmaincf_itemid bigint, fmaincf_assgrpid bigint, fsupcf_itemid bigint, fdescription varchar(400), fmeasureunitid bigint,
    fquantity decimal(23,10), fprice decimal(23,10), fexpire_date date, fbusinessnum varchar(80), flocal_exchangerate decimal(23,10));
-- 凭证接口表：合并后待推送总账的凭证头与分录
create table if not exists t_fah_vch_headers (fid bigint primary key, fnumber varchar(80), fbillstatus varchar(1), fbooktypeid bigint, fbookid bigint, forgid bigint,
    fperiodid bigint, ftypeid bigint, fdescription varchar(400), fvdescription varchar(400), fbizdate timestamp, fbookeddate timestamp,
    fcreatorid bigint, fcreatetime timestamp, fmodifierid bigint, fmodifytime timestamp, fattachments int, fsourcebilltype varchar(80),
    fsourcebillid bigint, fsourcesys varchar(80), fsourcetype varchar(10), fdebitlocamount decimal(23,10), fcreditlocamount decimal(23,10),
    floccurrency bigint, fmergekey varchar(400), fsourcebillno varchar(80), frequestid bigint);
create table if not exists t_fah_vch_lines (fentryid bigint primary key, fid bigint, fseq int, faccountid bigint, fcurrencyid bigint, fmeasureunitid bigint,
    fassgrpid bigint, foriginaldebit decimal(23,10), foriginalcredit decimal(23,10), flocaldebit decimal(23,10), flocalcredit decimal(23,10),
    fquantity decimal(23,10), fprice decimal(23,10), flocalexchangerate decimal(23,10), fentrydc varchar(2), fdescription varchar(400),
    fmaincfitemid bigint, fmaincfassgrpid bigint, fmaincfamount decimal(23,10), fsuppcfitemid bigint, fsuppcfamount decimal(23,10),
    fexpiredate timestamp, fbusinessnum varchar(80), fisdap char(1), forgid bigint, fperiodid bigint);
-- 生成XLA与总账凭证的报告：请求、单据类型、报告类型、事件或XLA的id、信息
create table if not exists t_fah_build_report (frequestid bigint, fentity varchar(80), fbuildtype varchar(40), fdataid bigint,
    fmsg varchar, fcreatetime timestamp);
