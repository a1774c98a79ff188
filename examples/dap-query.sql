-- Bill/voucher relation queries: two bill types open for vouchers, and the trackers of
-- both pipelines (voucher 500 from bills 11 and 12, voucher 600 from bill 13 by the event pipeline).
delete from t_ai_dapconfig where fid in (1, 2, 3);
insert into t_ai_dapconfig (fid, fbillentity, fisdap) values (1, 'ar_finarbill', '1'), (2, 'ap_finapbill', '1'), (3, 'cas_paybill', '0');
delete from t_ai_daptracker where fid in (21, 22, 23);
insert into t_ai_daptracker (fid, fbilltype, fsourcebillid, fvoucherid) values
    (21, 'ar_finarbill', 11, 500), (22, 'ar_finarbill', 12, 500), (23, 'ap_finapbill', 31, 502);
delete from t_fah_evt_tracker where fid in (41, 42);
insert into t_fah_evt_tracker (fid, fsrc_billtype, fsrc_billid, fgl_header_id, fstatus) values
    (41, 'ar_finarbill', 13, 600, '4'), (42, 'ar_finarbill', 14, 601, '3');
