// Stand-in for the kd.fi.bd class: helpers for building filters and SQL.
package kd.fi.bd.util.filter;

public class QFilterBuilder {

    /**
     * "(?,?,?)" for 3: one placeholder per parameter, with the parentheses.
     */
    public static String buildSQLParamHolder(int count) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(')').toString();
    }
}
