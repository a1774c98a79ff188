// Stand-in for the platform class: a special column's cell values.
package kd.bos.list.service;

public class PackageDataServiceResults {

    private final Object data;

    public PackageDataServiceResults(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
