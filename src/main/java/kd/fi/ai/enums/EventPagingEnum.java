package kd.fi.ai.enums;

/**
 * The paging state of an accounting event: NO_COMMIT while its pages are not all committed.
 */
public enum EventPagingEnum {
    NO_COMMIT("0"), COMMIT("1");

    private final String status;

    EventPagingEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
