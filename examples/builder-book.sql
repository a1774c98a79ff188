-- Voucher builder, part 1: a book of org 100 (currency CNY, period 2024-03), a sales bill type
-- ex_salebill (in examples/metadata: run the start with JAVA_OPTS=-Dkd.metadata.dir=examples/metadata),
-- bill 1 with two entries, and template 701 for it: amount = qty * price, currency from the bill,
-- measure unit 7 fixed, the customer group dimension mapped through dimension mapping 801, and the
-- sales region dimension from value mapping 902 by customer and booked date.
--   ./host.sh --data examples/builder-book.sql kd.fi.ai.mservice.builder.helper.TplHelper loadVchTemplates '[[701]]'
--     -> template 701 read from its JSON, with the number, name and source bill of its row
merge into t_org_org (fid, fnumber, fname) values (100, 'HQ', 'Head office');
merge into t_bd_accountbookstype (fid, fnumber, fname) values (110, 'MAIN', 'Main book');
merge into t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) values (1, 'CNY', 'Yuan', 2, 4), (2, 'USD', 'Dollar', 2, 6);
merge into t_bd_periodtype (fid, fnumber, fname) values (120, 'M', 'Months');
merge into t_bd_period (fid, fnumber, fname, fperiodtypeid, fbegindate, fenddate)
    values (202403, '2024-03', '2024 March', 120, '2024-03-01', '2024-03-31');
merge into t_bd_accounttable (fid, fnumber, fname) values (130, 'T1', 'Accounts');
merge into t_bd_exratetable (fid, fnumber, fname) values (140, 'R1', 'Rates');
merge into t_bd_exrate (fid, fexctableid, forgcurid, fcurid, fexcval, fprecision, feffdate, fexpdate)
    values (141, 140, 2, 1, 7.1, 4, '2024-01-01', '2024-12-31'), (142, 140, 2, 1, 7.2, 4, '2024-03-01', '2024-12-31');
merge into t_gl_accountbook (fid, fnumber, forgid, fbookstypeid, fbasecurrencyid, faccounttableid, fperiodtypeid, fcurperiodid,
    fexratetableid, fenable, fisbudget) values (150, 'B1', 100, 110, 1, 130, 120, 202403, 140, '1', '0');
merge into t_ex_customer (fid, fnumber, fname) values (31, 'C31', 'Corner shop'), (32, 'C32', 'Big buyer');
merge into t_ex_salebill (fid, fbillno, forgid, fbizdate, fcurrencyid, fcustomerid) values (1, 'SB-1', 100, '2024-03-05', 2, 31);
merge into t_ex_salebillentry (fentryid, fid, fqty, fprice) values (11, 1, 3, 2.5), (12, 1, 4, 10);
merge into t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluesource, fvaluetype)
    values (160, 'CUST', 'Customer group', 'f0001', null, '3'), (161, 'REG', 'Sales region', 'f0002', null, '1');
merge into t_ai_asstdimmaptype (fid, fnumber, fmasterid, fcreateorgid, fasstacttypeid) values (801, 'M1', 801, 100, 160);
merge into t_ai_asstdimmapfield (fentryid, fid, fentityid, ffieldkey, fdatatype) values (811, 801, 'ex_customer', 'f1', '0');
merge into t_ai_asstdimmapentry (fentryid, fid, fmapiddata, fmapdata, ftext)
    values (821, 801, '{"f1": 31}', '{"f1": 31}', 'Retail'), (822, 801, '{"f1": 32}', '{"f1": 32}', 'Wholesale');
merge into t_fah_valmap_struc (fid, fnumber, fname) values (901, 'S1', 'By customer');
merge into t_fah_valmap_strucinput (fentryid, fid, fflexfield) values (911, 901, 'customer');
merge into t_fah_valmap_type (fid, fnumber, fname, fstrucid) values (902, 'V1', 'Region of customer', 901);
merge into t_fah_valmap (fid, fmaptypeid, finputvalue, foutputvalue, fstartdate, fenddate)
    values (931, 902, '31', 5001, '2024-01-01', '2024-06-30'), (932, 902, '31', 5002, '2024-07-01', '2099-12-31');
merge into t_ai_vchtemplate (fid, fnumber, fname, fsourcebillid, fenable, fjson) values (701, 'T-SALE', 'Sales', 'ex_salebill', '1', '{
  "description": "Sales to customers", "acctOrgSet": "org", "vchDateSet2": {"singleField": "bizdate"},
  "bizGroups": [{"vchEntrys": [{"id": "7011", "seq": 1, "oriAmountSet": "entryentity.qty * entryentity.price",
    "localAmountSet": "@autoCal", "currency": "currency", "measureUnit": {"sourcetype": "fix", "constid": 7},
    "asst": {"itemClassMaps": [{"itemClass": "160", "itemName": "Customer group", "asstDimMapID": 801},
        {"itemClass": "161", "itemName": "Sales region"}], "flexMappingItem": {"161": 902},
      "asstFactors": [{"factorKey": "ex_customer", "factorName": "Customer", "sourceFieldKey": "customer", "dataType": "0"}]}}]}]}');
