// Stand-in for the platform class: SQL text built from fragments, with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String fragment, Object... values) {
        sql.append(' ').append(fragment);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** Appends {@code column in (?,...)}; an empty list matches nothing. */
    public SqlBuilder appendIn(String column, Collection<?> values) {
        sql.append(' ').append(column).append(" in (");
        if (values.isEmpty()) {
            sql.append("null");
        }
        int i = 0;
        for (Object value : values) {
            sql.append(i++ == 0 ? "?" : ",?");
            params.add(value);
        }
        sql.append(')');
        return this;
    }

    public SqlBuilder appendIn(String column, Object[] values) {
        return appendIn(column, Arrays.asList(values));
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
