package kd.fi.v2.fah.models.flex;

/**
 * One flex field of a flex structure: its id and the field's number.
 */
public class FlexFieldCfg {

    private final Long id;
    private final String number;

    public FlexFieldCfg(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
