-- Tables of this module that only SQL reaches.
create table if not exists t_ai_sysparam (fkey varchar(100) primary key, fvalue varchar(255));
create table if not exists t_fah_evt_tracker (fid bigint primary key, fsrc_billtype varchar(100), fsrc_billid bigint, fgl_header_id bigint, fstatus varchar(1));
