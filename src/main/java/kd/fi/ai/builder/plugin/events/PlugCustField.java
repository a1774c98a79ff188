package kd.fi.ai.builder.plugin.events;

/**
 * A custom field a plug-in adds to a build task. No member of it is read yet.
 */
public class PlugCustField {
}
