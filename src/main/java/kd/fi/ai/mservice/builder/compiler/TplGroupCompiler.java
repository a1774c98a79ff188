package kd.fi.ai.mservice.builder.compiler;

import java.util.ArrayList;
import java.util.List;

import kd.fi.ai.VchTplBizGroup;

/**
 * The compiled entries of one entry group of a template.
 */
public class TplGroupCompiler {

    private final VchTplBizGroup bizGroup;
    private final List<TplEntryCompiler> tplEntryCompilers = new ArrayList<>();

    public TplGroupCompiler(VchTplBizGroup bizGroup) {
        this.bizGroup = bizGroup;
    }

    public VchTplBizGroup getBizGroup() {
        return bizGroup;
    }

    public List<TplEntryCompiler> getTplEntryCompilers() {
        return tplEntryCompilers;
    }
}
