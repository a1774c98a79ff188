package kd.fi.ai.event;

/**
 * An event and, when set, one of its entries.
 */
public class PkEntryPkPair {

    private final Object pk;
    private final Object entryPk;

    public PkEntryPkPair(Object pk, Object entryPk) {
        this.pk = pk;
        this.entryPk = entryPk;
    }

    public Object getPk() {
        return pk;
    }

    public Object getEntryPk() {
        return entryPk;
    }
}
