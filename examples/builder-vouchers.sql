-- Voucher builder, part 2 (run after builder-book.sql): sales orders ex_saleorder (examples/metadata) of org 100 and
-- template 711 for them: receivable 1122 debit, revenue 6001 credit, amount qty * price in the order's currency,
-- booked on the order date. Orders 21 and 22 are audited (status C) on 2024-03-10, order 23 is audited in April,
-- outside the book's current period, and order 24 is not audited.
merge into t_bd_account (fid, fnumber, fname, faccounttableid, flongnumber, facctcurrency, fenable, fisqty, faccheck, fisbudget)
    values (1122, '1122', 'Receivables', 130, '1122', 'all', '1', '0', '0', '0'), (6001, '6001', 'Revenue', 130, '6001', 'all', '1', '0', '0', '0');
merge into t_ex_saleorder (fid, fbillno, fbillstatus, forgid, fbizdate, fcurrencyid, fcustomerid) values
    (21, 'SO-21', 'C', 100, '2024-03-10', 2, 31), (22, 'SO-22', 'C', 100, '2024-03-10', 1, 32),
    (23, 'SO-23', 'C', 100, '2024-04-02', 1, 31), (24, 'SO-24', 'A', 100, '2024-03-15', 1, 32);
merge into t_ex_saleorderentry (fentryid, fid, fqty, fprice) values
    (211, 21, 2, 50), (212, 21, 1, 100), (221, 22, 10, 3), (231, 23, 1, 7), (241, 24, 1, 9);
merge into t_ai_vchtemplate (fid, fnumber, fname, fsourcebillid, fenable, fjson) values (711, 'T-ORDER', 'Sales orders', 'ex_saleorder', '1', '{
  "description": "Sales orders", "acctOrgSet": "org", "vchDateSet2": {"singleField": "bizdate"},
  "bizGroups": [{"vchEntrys": [
    {"id": "7111", "seq": 1, "accounts": {"sourcetype": "fix", "accountid": 1122}, "dcDirectory": -1, "currency": "currency",
      "oriAmountSet": "entryentity.qty * entryentity.price", "localAmountSet": "@autoCal", "explanation": "billno"},
    {"id": "7112", "seq": 2, "accounts": {"sourcetype": "fix", "accountid": 6001}, "dcDirectory": 1, "currency": "currency",
      "oriAmountSet": "entryentity.qty * entryentity.price", "localAmountSet": "@autoCal", "explanation": "billno"}]}]}');
