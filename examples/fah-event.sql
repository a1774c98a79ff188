-- Event pipeline example: a sample bill type fah_demo_bill (metadata in examples/metadata), its bills, and an event
-- configuration that dispatches them by business type: 'A' to event rule 30, 'B' to event rule 31, anything else to no rule.

-- Bills: 1 (type A, entries 11 and 12; entry 12 has no customer), 2 (type B, entry 21), 3 (type X: no rule matches)
merge into t_fah_demo_bill (fid, fbillno, fbillstatus, forg, fbiztype) key (fid) values
    (1, 'DEMO-001', 'C', 100, 'A'), (2, 'DEMO-002', 'C', 100, 'B'), (3, 'DEMO-003', 'C', 100, 'X');
merge into t_fah_demo_billentry (fentryid, fid, famount, fcurrency, fcustomer) key (fentryid) values
    (11, 1, 10, 1, 500), (12, 1, 20, 1, 0), (21, 2, 30, 1, 700), (31, 3, 40, 1, 800);

-- Dispatch scheme 10 for org 100: one value zone on the bill header with the condition field biztype
merge into t_fah_dispatch_scheme (fid, fsrcbilltype, fbillpkfield, fbillnofield, forgfield, fdefaultorg, fenable) key (fid) values
    (10, 'fah_demo_bill', 'id', 'billno', 'org', 0, '1');
delete from t_fah_dispatch_scheme_org where fid = 10;
insert into t_fah_dispatch_scheme_org (fid, forgid) values (10, 100);
merge into t_fah_dispatch_zone (fentryid, fid, fentityname) key (fentryid) values (11, 10, 'fah_demo_bill');
delete from t_fah_dispatch_cond where fentryid = 11;
insert into t_fah_dispatch_cond (fentryid, fseq, ffield) values (11, 0, 'biztype');
-- Rule data of the scheme's default org (0): biztype A -> rule group 20, B -> rule group 21
merge into t_fah_dispatch_rule (fid, fzoneid, forgid, fcondvalues, feffectdate, fexpiredate, fneedgenevt, fgrpid) key (fid) values
    (12, 11, 0, 'A', '2000-01-01', '2999-12-31', '1', 20), (13, 11, 0, 'B', '2000-01-01', '2999-12-31', '1', 21);
delete from t_fah_evt_rule_grp where fid in (20, 21);
insert into t_fah_evt_rule_grp (fid, fruleid) values (20, 30), (21, 31);

-- Event rules 30 and 31: one event per bill; business class 40, business type 41
merge into t_fah_evt_rule (fid, fenable, feventclassid, feventtypeid, fsourcepage, fsourceentry, fbillnofield, forgfield, faccount) key (fid) values
    (30, '1', 40, 41, 'fah_demo_bill', 'fah_demo_bill', 'billno', 'org', '0'),
    (31, '1', 40, 41, 'fah_demo_bill', 'fah_demo_bill', 'billno', 'org', '0');
merge into t_fah_biz_class (fid, fenable) key (fid) values (40, '1');
merge into t_fah_biz_type (fid, fenable) key (fid) values (41, '1');
merge into t_fah_evt_linetype (fid, fenable) key (fid) values (42, '1');
-- Their line rules: one event line per bill entry, amount and currency from the entry fields amount and currency, customer as business dimension
merge into t_fah_evtline_gen_rule (fentryid, fid, fseq, fenable, flinetypeid, famountfield, fcurrencyfield, fdimgrptypeid) key (fentryid) values
    (301, 30, 0, '1', 42, 'amount', 'currency', 50), (311, 31, 0, '1', 42, 'amount', 'currency', 50);
delete from t_fah_evtline_dim where fentryid in (301, 311);
insert into t_fah_evtline_dim (fentryid, fdiminnerid, ffield) values (301, 60, 'customer'), (311, 60, 'customer');
-- The accounting rules of both event rules
merge into t_fah_acct_rule (fid, fnumber, fevtruleid, fenable, fcompleteline) key (fid) values
    (300, 'ACR-A', 30, '1', '1'), (310, 'ACR-B', 31, '1', '1');

-- Business dimension group type 50: one dimension (customer, base data); enabled and required for every org (0)
merge into t_fah_dimgrp_type (fid, fenable) key (fid) values (50, '1');
merge into t_fah_dimgrp_item (fentryid, fid, fseq, fdiminnerid, fdatatype, fnumber, falias, frefentity) key (fentryid) values
    (51, 50, 0, 60, 'BaseProp', 'customer', 'fcustomer', 'bd_customer');
delete from t_fah_dimgrp_custom where fid = 50;
insert into t_fah_dimgrp_custom (fid, forgid, fenabledflags, frequiredflags) values (50, 0, '1', '1');
