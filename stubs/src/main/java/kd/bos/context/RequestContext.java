// Stand-in for the platform class: the request's user, from the system property kd.user.id (default 1).
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getUserId() {
        return System.getProperty("kd.user.id", "1");
    }
}
