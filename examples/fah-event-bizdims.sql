-- Events of bills 1 and 2 of examples/fah-event.sql as the event pipeline writes them (request 9): event 1001 of rule 30
-- with the lines of entries 11 and 12, event 1002 of rule 31 with the line of entry 21. Run after examples/fah-event.sql.
merge into t_fah_event_header (fid, fnumber, frequestid, fruleid, fdispatchid, fsrc_billtype, fsrc_billid, fsrc_billno,
    fsourceentry, fsourceentryid, forgid, fpartitiongrpcode, faccount, fcreatestage, fstatus) key (fid) values
    (1001, 'EVT-1001', 9, 30, 10, 'fah_demo_bill', 1, 'DEMO-001', 'fah_demo_bill', 1, 100, 1, '0', 'SL', '4'),
    (1002, 'EVT-1002', 9, 31, 10, 'fah_demo_bill', 2, 'DEMO-002', 'fah_demo_bill', 2, 100, 2, '0', 'SL', '4');
merge into t_fah_event_line (fentryid, fid, fsrclineruleid, flinetypeid, fsrcbillentryid, famount, fcurrencyid) key (fentryid) values
    (2001, 1001, 301, 42, 11, 10, 1), (2002, 1001, 301, 42, 12, 20, 1), (2003, 1002, 311, 42, 21, 30, 1);
