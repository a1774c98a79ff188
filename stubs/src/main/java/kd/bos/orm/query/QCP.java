// Stand-in for the platform class: the compare operators of QFilter.
package kd.bos.orm.query;

public class QCP {

    public static final String in = "in";
}
