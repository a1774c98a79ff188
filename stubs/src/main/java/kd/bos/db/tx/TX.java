// Stand-in for the platform class: the thread's transaction scopes over the stand-in's one database.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    /** Joins the thread's transaction, or begins one. */
    public static TXHandle required() {
        TXHandle current = SCOPES.get().peek();
        if (current == null || current.connection == null) {
            return begin();
        }
        return push(new TXHandle(current.connection, current.owner()));
    }

    public static TXHandle requiresNew() {
        return begin();
    }

    public static TXHandle requiresNew(String name) {
        return begin();
    }

    /** Runs what follows outside any transaction. */
    public static TXHandle notSupported() {
        return push(new TXHandle(null, null));
    }

    /** The connection of the thread's transaction, or null outside one. */
    public static Connection currentConnection() {
        TXHandle current = SCOPES.get().peek();
        return current == null ? null : current.connection;
    }

    private static TXHandle begin() {
        try {
            Connection connection = DB.openConnection();
            connection.setAutoCommit(false);
            return push(new TXHandle(connection, null));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static TXHandle push(TXHandle handle) {
        SCOPES.get().push(handle);
        return handle;
    }

    static void pop(TXHandle handle) {
        SCOPES.get().remove(handle);
    }
}
