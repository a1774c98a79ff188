// Stand-in for the platform class: a condition on an entity's property path, with the conditions joined to it by and/or.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * {@code property cp value}: cp is =, !=, >, >=, <, <=, like, in (a Collection or an array), not
 * in, is null or is not null. A sqlExpress filter compares the property with a raw SQL subquery.
 * and/or add to this filter and return it, so {@code a.and(b).or(c)} is {@code (a and b) or c}.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private Object value;
    private final boolean express;
    private final List<Nest> nests = new ArrayList<>();

    /** A filter joined to another, and how. */
    public static final class Nest {

        public final String op;
        public final QFilter filter;

        Nest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }
    }

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    private QFilter(String property, String cp, Object value, boolean express) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.express = express;
    }

    /** {@code property cp (sql)}, e.g. {@code id in (select fsourcebillid from t)}. */
    public static QFilter sqlExpress(String property, String cp, String sql) {
        return new QFilter(property, cp, sql, true);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Nest("and", filter));
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Nest("or", filter));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    /** Stand-in only. */
    public String getCp() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** Stand-in only: whether the value is raw SQL (sqlExpress). */
    public boolean isExpress() {
        return express;
    }

    /** Stand-in only. */
    public List<Nest> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(' ')
                .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        for (Nest nest : nests) {
            sb.insert(0, '(').append(") ").append(nest.op).append(" (").append(nest.filter).append(')');
        }
        return sb.toString();
    }
}
