package kd.fi.ai.builder.plugin;

/**
 * The plug-ins of one build task. None is registered in this module.
 */
public class BuildVchPlugProxy {
}
