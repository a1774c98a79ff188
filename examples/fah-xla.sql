-- XLA and GL example, run after fah-event.sql: the events of rules 30 and 31 are accounted. Each event gets a second line rule
-- (302, 312: the entry amount again, line type 43); rule lines turn line 301/311 into a debit of receivables 1122 and line
-- 302/312 into a credit of revenue 6001 (rule 31: account 9999, which does not exist), in book 901 of org 100.

-- Bill dates; bill 5 (type A, entry 51) is a second bill of rule 30
update t_fah_demo_bill set fbizdate = '2024-01-15' where fid in (1, 3);
update t_fah_demo_bill set fbizdate = '2024-01-16' where fid = 2;
merge into t_fah_demo_bill (fid, fbillno, fbillstatus, forg, fbiztype, fbizdate) key (fid) values (5, 'DEMO-005', 'C', 100, 'A', '2024-01-20');
merge into t_fah_demo_billentry (fentryid, fid, famount, fcurrency, fcustomer) key (fentryid) values (51, 5, 40, 1, 500);

-- The event rules are accounted; their second line rules
update t_fah_evt_rule set faccount = '1' where fid in (30, 31);
merge into t_fah_evt_linetype (fid, fenable) key (fid) values (43, '1');
merge into t_fah_evtline_gen_rule (fentryid, fid, fseq, fenable, flinetypeid, famountfield, fcurrencyfield, fdimgrptypeid) key (fentryid) values
    (302, 30, 1, '1', 43, 'amount', 'currency', 0), (312, 31, 1, '1', 43, 'amount', 'currency', 0);

-- Accounting rules 300 and 310: dates from the bill field bizdate, one XLA line per bill entry
update t_fah_acct_rule set fbizdatefield = 'bizdate', fbookeddatefield = 'bizdate', fentrykey = 'entry.id' where fid in (300, 310);
-- Accounting purpose 801 (book type 1); in each rule: voucher type 1, no merge rule
merge into t_fah_evt_accountpurpose (fid, fnumber, fenable, fbooktypeid) key (fid) values (801, 'ACT', '1', 1);
merge into t_fah_acct_rule_purp (fentryid, fid, fseq, fpurposeid, fvouchertypeid, fmergeruleid, fmergefields) key (fentryid) values
    (3001, 300, 1, 801, 1, 0, ''), (3101, 310, 1, 801, 1, 0, '');
merge into t_fah_acct_rule_line (fentryid, fid, fseq, fevtlineid, fdc, freverse, fneedmerge) key (fentryid) values
    (30011, 3001, 1, 301, 'DR', '0', '1'), (30012, 3001, 2, 302, 'CR', '0', '1'),
    (31011, 3101, 1, 311, 'DR', '0', '1'), (31012, 3101, 2, 312, 'CR', '0', '1');
delete from t_fah_acct_rule_field where fid in (3001, 3101, 30011, 30012, 31011, 31012);
-- XLA head: creator 11, voucher type 1, a description; XLA lines: account, currency and local amount from the entry, a description
insert into t_fah_acct_rule_field (fid, ftarget, ffield, fvalue) values
    (3001, 'FCREATORID', null, '11'), (3001, 'FTYPEID', null, '1'), (3001, 'FDESCRIPTION', 'billno', null),
    (3101, 'FCREATORID', null, '11'), (3101, 'FTYPEID', null, '1'), (3101, 'FDESCRIPTION', 'billno', null),
    (30011, 'FACCOUNTID', null, '1122'), (30011, 'FCURRENCYID', 'entry.currency', null), (30011, 'FLOCAL_DEBIT', 'entry.amount', null),
    (30011, 'FDESCRIPTION', null, '应收账款'),
    (30012, 'FACCOUNTID', null, '6001'), (30012, 'FCURRENCYID', 'entry.currency', null), (30012, 'FLOCAL_CREDIT', 'entry.amount', null),
    (30012, 'FDESCRIPTION', null, '销售收入'),
    (31011, 'FACCOUNTID', null, '1122'), (31011, 'FCURRENCYID', 'entry.currency', null), (31011, 'FLOCAL_DEBIT', 'entry.amount', null),
    (31011, 'FDESCRIPTION', null, '应收账款'),
    (31012, 'FACCOUNTID', null, '9999'), (31012, 'FCURRENCYID', 'entry.currency', null), (31012, 'FLOCAL_CREDIT', 'entry.amount', null),
    (31012, 'FDESCRIPTION', null, '销售收入');

-- Base data: org 100 with book 901 (currency 1, account table 1, period type 1, current period 202401), periods, accounts,
-- voucher type 1
merge into t_org_org (fid, fnumber, fname) key (fid) values (100, 'ORG100', 'Org 100');
merge into t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) key (fid) values (1, 'CNY', 'CNY', 2, 4);
merge into t_gl_accountbook (fid, fnumber, forgid, fbookstypeid, fbasecurrencyid, faccounttableid, fperiodtypeid, fcurperiodid, fexratetableid, fenable) key (fid)
    values (901, 'BOOK-100', 100, 1, 1, 1, 1, 202401, 1, '1');
merge into t_bd_period (fid, fnumber, fname, fperiodtypeid, fbegindate, fenddate) key (fid) values
    (202401, '202401', '2024-01', 1, '2024-01-01', '2024-01-31'), (202402, '202402', '2024-02', 1, '2024-02-01', '2024-02-29');
merge into t_bd_account (fid, fnumber, fname, faccounttableid, fenable, fisleaf, fissunyi) key (fid) values
    (1122, '1122', 'Receivables', 1, '1', '1', '0'), (6001, '6001', 'Revenue', 1, '1', '1', '1');
merge into t_gl_vouchertype (fid, fnumber, fname, fenable) key (fid) values (1, 'JI', 'Ji', '1');
