// Stand-in for the platform class: one scope of a thread's transaction; close commits, or rolls back once marked.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {

    /** The connection of the transaction, or null outside any transaction. */
    final Connection connection;
    /** The handle that opened the connection; a joined scope marks the rollback there. */
    private final TXHandle owner;
    private boolean rollback;

    TXHandle(Connection connection, TXHandle owner) {
        this.connection = connection;
        this.owner = owner == null ? this : owner;
    }

    public void markRollback() {
        owner.rollback = true;
    }

    TXHandle owner() {
        return owner;
    }

    @Override
    public void close() {
        TX.pop(this);
        if (owner != this || connection == null) {
            return;
        }
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
