package kd.fi.ai.mservice.builder.context;

import kd.fi.ai.VCHTemplate;

/**
 * Gives the name of a template for the build messages.
 */
public interface IGetTplName {

    String GetName(VCHTemplate template);
}
