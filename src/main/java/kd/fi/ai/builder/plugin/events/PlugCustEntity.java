package kd.fi.ai.builder.plugin.events;

/**
 * A custom entity a plug-in adds to a build task.
 */
public class PlugCustEntity {

    private String entityKey;
    private String entityCaption;

    public String getEntityKey() {
        return entityKey;
    }

    public String getEntityCaption() {
        return entityCaption;
    }
}
