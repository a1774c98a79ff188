-- This module's tables that only raw SQL reaches.
create table if not exists t_fah_evt_tracker (
    fid bigint primary key,
    fsrc_billtype varchar,
    fsrc_billid bigint,
    fgl_header_id bigint,
    fstatus varchar(1)
);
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
-- 核算规则（按事件生成规则）
create table if not exists t_fah_acct_rule (fid bigint primary key, fnumber varchar(80), fevtruleid bigint, fenable char(1),
    fcompleteline char(1));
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

-- 事件生成请求、请求的单据批次、单据锁、单据的凭证状态
create table if not exists t_fah_request_task (fid bigint primary key, fstatus varchar(20), fbizdatastatus varchar(20), fbillcount int,
    fmsg varchar, fmodifytime timestamp);
create table if not exists t_fah_task_batch (frequestid bigint, fseq int, fbilltype varchar(80), fbillid bigint);
create table if not exists t_fah_bill_lock (fbilltype varchar(80), fbillid bigint, primary key (fbilltype, fbillid));
create table if not exists t_fah_bill_status (fbilltype varchar(80), fbillid bigint, fvchstatus varchar(20), primary key (fbilltype, fbillid));
