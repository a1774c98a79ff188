package kd.fi.ai.mservice.builder.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * The compiled entries of one entry group of a template.
 */
public class TplGroupCompiler {

    private final List<TplEntryCompiler> tplEntryCompilers = new ArrayList<>();

    public List<TplEntryCompiler> getTplEntryCompilers() {
        return tplEntryCompilers;
    }
}
