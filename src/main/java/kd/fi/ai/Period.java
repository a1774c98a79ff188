/*
 * Holds an accounting period's id, name and begin and end dates. Nothing here checks that begin
 * comes before end or works out whether a date falls inside.
 */
package kd.fi.ai;

import java.util.Date;

/**
 * An accounting period.
 */
public class Period {

    private Long id;
    private String name;
    /**
     * Both dates are mutable and passed in and out as the same instance.
     */
    private Date begindate;
    private Date enddate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getBegindate() {
        return begindate;
    }

    public void setBegindate(Date begindate) {
        this.begindate = begindate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }
}
