-- The voucher number column of a bill list. The bill type ex_listbill is in examples/metadata:
-- run the start with JAVA_OPTS=-Dkd.metadata.dir=examples/metadata.
-- Bills 1 and 2 made voucher V-0001 (9001) by their save and bill 2 made V-0002 (9002) by its audit;
-- the event pipeline made V-0003 (9003) from bill 3, whose field voucherid holds it too.
-- Bill 4 waits for its voucher (t_ex_listbill_dapw); bill 5 makes none (t_ex_listbill_dapn).
-- Search "voucher number equals V-0001" (compare 67), then show the numbers of bills 1 to 5:
--   ./host.sh --data examples/voucherno.sql kd.fi.ai.mservice.service.ListColumnServiveImpl search
--     '[{"@type": "CompareSearchValue", "entityId": "ex_listbill", "listColumnMeta": "VoucherNoListColumn", "compareId": "67", "values": ["V-0001"]}]'
--     -> the filter id in [1, 2]
--   ./host.sh kd.fi.ai.mservice.service.ListColumnServiveImpl packageData
--     '[{"pks": [1, 2, 3, 4, 5], "entityId": "ex_listbill", "abstractColumnDesc": {"@type": "VoucherNoColumnDesc"}}]'
--     -> {1: "V-0001", 2: "V-0001,V-0002", 3: "V-0003"}
create table if not exists t_ex_listbill_dapw (fsourcebillid bigint, foper varchar);
create table if not exists t_ex_listbill_dapn (fsourcebillid bigint);
merge into t_ex_listbill (fid, fbillno, fvoucherid) values (1, 'B-1', 0), (2, 'B-2', 0), (3, 'B-3', 9003), (4, 'B-4', 0), (5, 'B-5', 0);
merge into t_gl_voucher (fid, fnumber) values (9001, 'V-0001'), (9002, 'V-0002'), (9003, 'V-0003');
merge into t_ai_daptracker (fid, fsourcebillid, fvoucherid, fbilltype, foper)
    values (8001, 1, 9001, 'ex_listbill', 'save'), (8002, 2, 9001, 'ex_listbill', 'save'), (8003, 2, 9002, 'ex_listbill', 'audit');
merge into t_fah_evt_tracker (fid, fsrc_billid, fgl_header_id, fsrc_billtype, fstatus) values (8101, 3, 9003, 'ex_listbill', '4');
delete from t_ex_listbill_dapw;
insert into t_ex_listbill_dapw (fsourcebillid, foper) values (4, 'save');
delete from t_ex_listbill_dapn;
insert into t_ex_listbill_dapn (fsourcebillid) values (5);
