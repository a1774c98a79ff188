-- This module's tables that only raw SQL reaches.
create table if not exists t_fah_evt_tracker (
    fid bigint primary key,
    fsrc_billtype varchar,
    fsrc_billid bigint,
    fgl_header_id bigint,
    fstatus varchar(1)
);
create table if not exists t_ai_sysparam (fkey varchar(100) primary key, fvalue varchar(255));
