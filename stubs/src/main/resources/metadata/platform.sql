-- The platform's tables that only raw SQL reaches: code rules, app parameters, temporary GL vouchers, flex value combinations.
create table if not exists t_bas_coderule_serial (fentity varchar(100), forgid varchar(36), fserial bigint);
create table if not exists t_bas_coderule_recycle (fentity varchar(100), forgid varchar(36), fnumber varchar(100));
create table if not exists t_bas_appparam (fappid varchar(50), forgid bigint, fkey varchar(100), fvalue varchar(255));
create table if not exists t_gl_voucher_temp (fid bigint primary key);
create table if not exists t_bd_budgetentry (fentryid bigint, fbookid bigint, fperiodid bigint);
create table if not exists t_botp_billtracker (fsbilltype varchar(100), fsbillid bigint, ftbilltype varchar(100), ftbillid bigint);
create table if not exists t_bd_flexdata (fid bigint primary key, fkey varchar(2000));
