// Stand-in for the platform class: kd.bos.kdtx.sdk.session.ec.ECSession; no service takes the registered calls here.
package kd.bos.kdtx.sdk.session.ec;

import java.util.List;

import kd.bos.db.DBRoute;

public class ECSession {

    public ECSession(String name) {
    }

    public void setDbRoute(DBRoute route) {
    }

    public void begin(boolean readOnly) {
    }

    public void setBusinessType(String businessType) {
    }

    public void setBusinessInfo(List<String> businessInfo) {
    }

    public void register(String cloudId, String appId, String service, Object param) {
    }

    public void rollback() {
    }
}
