/*
 * Wraps an accounting period id, fixed at construction; the id may be null.
 */
package kd.fi.v2.fah.models.xla;

import java.io.Serializable;

/**
 * 会计期间
 */
public class XLAPeriod implements Serializable {

    private final Long id;

    public XLAPeriod(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
