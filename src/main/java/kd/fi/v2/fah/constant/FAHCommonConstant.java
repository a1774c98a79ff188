/*
 * Database routes named ai and fi; the DAO and cache code shown here queries through AI.
 */
package kd.fi.v2.fah.constant;

import kd.bos.db.DBRoute;

public class FAHCommonConstant {

    public static final DBRoute AI = DBRoute.of("ai");

    public static final DBRoute FI = DBRoute.of("fi");
}
