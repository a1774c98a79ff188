/*
 * Holds a cash flow item's id, number and direction, read and written through accessors.
 */
package kd.fi.ai;

/**
 * A cash flow item (bd_cashflowitem).
 */
public class CashFlowItem {

    private Long id;
    private String number;
    /**
     * Kept as a String and returned as set; nothing here checks its value.
     */
    private String direction;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }
}
