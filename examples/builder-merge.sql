-- Template 711 merges the vouchers of the orders of one org into one (run after builder-vouchers.sql).
update t_ai_vchtemplate set fjson = replace(fjson, '"acctOrgSet"', '"unionType": "Merge", "unionKey": "org", "acctOrgSet"') where fid = 711;
