-- Reconciliation schemes on an account table switch.
-- Org 1 moves from account table 10 to table 20; account 101 of table 10 becomes account 201 of table 20.
-- Account 101 carries the assist types 5, 7 and 9; account 201 only 5 and 9.
-- Scheme 1001 of org 1 is already on table 20: its assist entry 7 compares account 201 by the types 5, 7 and 9.
-- Run (REF = {"oldAccountTableId": 10, "newAccountTableId": 20, "accountRef": {"oldAndNewAccountRef": {"101": 201}}}):
--   ./host.sh --data examples/reconplan.sql kd.fi.ai.mservice.service.AccountTableRefReconPlanService enable '[1, "2024-07-01", REF]'
--     -> type 7 leaves t_ai_reconschemeasst_mulassist; t_bd_asstacttype_update keeps the old list [5, 7, 9]
--   ./host.sh --data examples/reconplan-switch-back.sql kd.fi.ai.mservice.service.AccountTableRefReconPlanService disable '[1, "2024-07-01", REF]'
--     -> the types are 5, 7 and 9 again and the record is gone
merge into t_bd_asstacttype (fid, fnumber, fname) values (5, 'customer', 'Customer'), (7, 'supplier', 'Supplier'), (9, 'dept', 'Department');
merge into t_bd_account (fid, fnumber, fname, faccounttableid) values (101, '1122', 'Receivables', 10), (201, '1122', 'Receivables', 20);
merge into t_bd_accountasst (fentryid, fid, fasstacttypeid) values (1, 101, 5), (2, 101, 7), (3, 101, 9), (4, 201, 5), (5, 201, 9);
merge into t_ai_reconscheme (fid, fcreateorgid, forgid, faccounttableid) values (1001, 1, 1, 20);
merge into t_ai_reconschemeasst (fentryid, fid, ftab1_accountid, famounttype1) values (7, 1001, 201, 'local');
delete from t_ai_reconschemeasst_mulassist where fid = 7;
insert into t_ai_reconschemeasst_mulassist (fpkid, fid, fbasedataid) values (71, 7, 5), (72, 7, 7), (73, 7, 9);
delete from t_bd_asstacttype_update_befassttype where fid in (select fid from t_bd_asstacttype_update where fdataid = 1001);
delete from t_bd_asstacttype_update where fdataid = 1001;
