-- After enable: org 1 switches back to account table 10, so scheme 1001 is on table 10 and account 101 again.
update t_ai_reconscheme set faccounttableid = 10 where fid = 1001;
update t_ai_reconschemeasst set ftab1_accountid = 101 where fentryid = 7;
