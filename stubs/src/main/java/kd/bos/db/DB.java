// Stand-in for the platform class: runs SQL as written on the stand-in's one H2 database (URL: system property kd.db.url).
package kd.bos.db;

import java.net.URL;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMeta;

public class DB {

    private static final Set<String> READY = Collections.synchronizedSet(new HashSet<>());

    /** Opens a connection to the database, creating its tables on the first one. */
    public static Connection openConnection() throws SQLException {
        String url = System.getProperty("kd.db.url", "jdbc:h2:mem:kd;MODE=MySQL;DB_CLOSE_DELAY=-1");
        Connection connection = DriverManager.getConnection(url, "sa", "");
        synchronized (READY) {
            if (!READY.contains(url)) {
                try (Statement st = connection.createStatement()) {
                    st.execute("create sequence if not exists kd_id_seq start with 1000000");
                    EntityMeta.createTables(st);
                    for (URL script : EntityMeta.resources("schema.sql", ".sql")) {
                        st.execute("runscript from '" + script.toExternalForm().replace("'", "''") + "'");
                    }
                }
                READY.add(url);
            }
        }
        return connection;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, ps -> {
            bind(ps, params);
            return ps.execute();
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(sql, ps -> {
            bind(ps, params);
            return ps.executeUpdate();
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(sql, ps -> {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, ps -> {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    /**
     * The algoKey is ignored here, and every row is read into memory before the result set closes,
     * whereas the platform's DataSet reads its rows from the database as they are consumed and
     * must be closed.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            String[] names = new String[meta.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = meta.getColumnLabel(i + 1).toLowerCase();
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = value(rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return new DataSet(new RowMeta(names), rows);
        });
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return query(route, "select count(1) from information_schema.tables where upper(table_name) = upper(?)",
                new Object[] {table}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    /** A new id from the one sequence that gives every id. */
    public static long genLongId(String table) {
        return query(null, "select next value for kd_id_seq", rs -> {
            rs.next();
            return rs.getLong(1);
        });
    }

    private interface Work<T> {
        T apply(PreparedStatement ps) throws Exception;
    }

    private static <T> T run(String sql, Work<T> work) {
        Connection current = TX.currentConnection();
        try {
            Connection connection = current != null ? current : openConnection();
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                return work.apply(ps);
            } finally {
                if (current == null) {
                    connection.close();
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            if (p instanceof Date && !(p instanceof java.sql.Date) && !(p instanceof Timestamp)) {
                p = new Timestamp(((Date) p).getTime());
            } else if (p instanceof Boolean) {
                p = (Boolean) p ? "1" : "0";
            } else if (p instanceof Character || p instanceof Enum) {
                p = p.toString();
            }
            ps.setObject(i + 1, p);
        }
    }

    private static Object value(Object v) throws SQLException {
        if (v instanceof Clob) {
            Clob clob = (Clob) v;
            return clob.getSubString(1, (int) clob.length());
        }
        if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        return v;
    }
}
