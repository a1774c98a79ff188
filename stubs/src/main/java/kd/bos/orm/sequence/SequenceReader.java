// Stand-in for the platform class: new ids from the stand-in's one id sequence.
package kd.bos.orm.sequence;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SequenceReader {

    public SequenceReader(DBRoute route) {
    }

    public Long[] getSequences(Long[] ids, String table, int count) {
        Long[] result = ids != null && ids.length >= count ? ids : new Long[count];
        for (int i = 0; i < count; i++) {
            result[i] = DB.genLongId(table);
        }
        return result;
    }
}
