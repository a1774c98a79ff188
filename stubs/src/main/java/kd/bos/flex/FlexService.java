// Stand-in for the platform class: saves combinations of flex values (assist groups), one id per distinct combination.
package kd.bos.flex;

import java.util.List;
import java.util.StringJoiner;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.flex.FlexEntireData;

public class FlexService {

    /**
     * Gives each combination its id in t_bd_flexdata, the id it already has there or a new one;
     * a combination without values gets 0.
     */
    public static void batchSaveFlexData(int type, List<FlexEntireData> flexDatas) {
        DBRoute route = DBRoute.of("bd");
        for (FlexEntireData data : flexDatas) {
            StringJoiner key = new StringJoiner(";", type + ":", "");
            data.getFlexDatas().stream().map(f -> f.getProperty().getFlexField() + "=" + f.getValue()).sorted().forEach(key::add);
            if (data.getFlexDatas().isEmpty()) {
                data.setId(0L);
                continue;
            }
            Long id = DB.query(route, "select fid from t_bd_flexdata where fkey = ?", new Object[]{key.toString()},
                    rs -> rs.next() ? rs.getLong(1) : null);
            if (id == null) {
                id = DB.genLongId("t_bd_flexdata");
                DB.update(route, "insert into t_bd_flexdata (fid, fkey) values (?, ?)", new Object[]{id, key.toString()});
            }
            data.setId(id);
        }
    }
}
