-- Voucher builder rules: accounts (1003 disabled), bill 2 of the big buyer in yuan, bill 3 with no quantity, and
-- templates for ex_salebill on top of examples/builder-book.sql: 711 one voucher a bill, 713 only for the big buyer,
-- 714 crediting the disabled account, 715 crediting the account that account mapping 851 gives the customer,
-- debiting when the quantity is below 2.
merge into t_bd_account (fid, fnumber, fname, faccounttableid, flongnumber, facctcurrency, faccheck, fisbudget, fenable, fisqty, fissunyi)
    values (1001, '1122', 'Receivables', 130, '1122', 'allcurrency', '0', '0', '1', '0', '0'),
           (1002, '6001', 'Revenue', 130, '6001', 'allcurrency', '0', '0', '1', '0', '0'),
           (1003, '6002', 'Old revenue', 130, '6002', 'allcurrency', '0', '0', '0', '0', '0');
merge into t_ex_salebill (fid, fbillno, forgid, fbizdate, fcurrencyid, fcustomerid)
    values (2, 'SB-2', 100, '2024-03-06', 1, 32), (3, 'SB-3', 100, '2024-03-07', 1, 31);
merge into t_ex_salebillentry (fentryid, fid, fqty, fprice) values (21, 2, 1, 100), (31, 3, 0, 5);
merge into t_ai_vchtemplate (fid, fnumber, fname, fsourcebillid, fenable, fjson) values
(711, 'T-711', 'One a bill', 'ex_salebill', '1', '{"acctOrgSet": "org", "vchDateSet2": {"singleField": "bizdate"}, "bizGroups": [{"vchEntrys": [
  {"id": "7111", "seq": 1, "accounts": {"accountid": 1001}, "oriAmountSet": "entryentity.qty * entryentity.price", "localAmountSet": "@autoCal",
   "currency": "currency", "explanation": "''Sale '' + billno"},
  {"id": "7112", "seq": 2, "accounts": {"sourcetype": "formula", "formula": "customer == 32 ? 1002 : 1001"}, "dcDirectory": 1,
   "oriAmountSet": "entryentity.qty * entryentity.price", "localAmountSet": "@autoCal", "currency": "currency"}]}]}'),
(713, 'T-713', 'Big buyer', 'ex_salebill', '1', '{"acctOrgSet": "org", "filterSet": {"expression": "customer == 32"}, "bizGroups": [{"vchEntrys": [
  {"id": "7131", "seq": 1, "accounts": {"accountid": 1001}, "oriAmountSet": "entryentity.qty * entryentity.price", "localAmountSet": "@autoCal", "currency": "@bookCurrencyID"},
  {"id": "7132", "seq": 2, "accounts": {"accountid": 1002}, "dcDirectory": 1, "oriAmountSet": "entryentity.qty * entryentity.price", "localAmountSet": "@autoCal", "currency": "@bookCurrencyID"}]}]}'),
(714, 'T-714', 'Old revenue', 'ex_salebill', '1', '{"acctOrgSet": "org", "bizGroups": [{"vchEntrys": [
  {"id": "7141", "seq": 1, "accounts": {"accountid": 1001}, "oriAmountSet": "entryentity.qty * entryentity.price", "localAmountSet": "@autoCal", "currency": "@bookCurrencyID"},
  {"id": "7142", "seq": 2, "accounts": {"accountid": 1003}, "dcDirectory": 1, "oriAmountSet": "entryentity.qty * entryentity.price", "localAmountSet": "@autoCal", "currency": "@bookCurrencyID"}]}]}');
merge into t_ai_accountmaptype (fid, fnumber, fmasterid, fcreateorgid) values (851, 'AM1', 851, 100);
merge into t_ai_accountmapfield (fentryid, fid, fentityid, ffieldkey, fdatatype) values (852, 851, 'ex_customer', 'f1', '0');
merge into t_ai_accountmapentry (fentryid, fid, fmapiddata, faccountid) values (853, 851, '{"f1": 31}', 1001), (854, 851, '{"f1": 32}', 1002);
merge into t_ai_vchtemplate (fid, fnumber, fname, fsourcebillid, fenable, fjson) values
(715, 'T-715', 'Mapped', 'ex_salebill', '1', '{"acctOrgSet": "org", "bizGroups": [{"vchEntrys": [
  {"id": "7151", "seq": 1, "accounts": {"sourcetype": "mapping", "mappingid": 851, "factorMaps": [{"factor": "ex_customer", "sourceField": "customer"}]},
   "dcDirectory": 1, "dcConditions": {"entryentity.qty < 2": "-1"}, "oriAmountSet": "entryentity.qty * entryentity.price",
   "localAmountSet": "@autoCal", "currency": "@bookCurrencyID"}]}]}');
