// Stand-in for the host application's API: the sample described by the host's query element (see FJPluginHelper).
package com.treestar.flowjo.core;

import com.treestar.flowjo.core.nodes.SampleNode;
import com.treestar.lib.PluginHelper;
import com.treestar.lib.data.StringUtil;
import com.treestar.lib.xml.SElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Sample {

    private final SElement queryElement;

    public Sample(SElement queryElement) {
        this.queryElement = queryElement;
    }

    public List<String> getParameterNameList() {
        return names("parameters");
    }

    public List<String> getCompensatedParameterNames() {
        return names("compensatedParameters");
    }

    // The sample's node, with the gates above the plug-in node (the path without its last name).
    public SampleNode getSampleNode() {
        SElement popNode = PluginHelper.getExternalPopNodeElement(queryElement);
        List<String> path = new ArrayList<>(StringUtil.stringToPath(popNode == null ? null : popNode.getString("path")));
        if (!path.isEmpty()) {
            path.remove(path.size() - 1);
        }
        return new SampleNode(queryElement.getString("sampleName"), path);
    }

    public Object getWorkspace() {
        return queryElement;
    }

    private List<String> names(String key) {
        String list = queryElement.getString(key, "");
        return list.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(list.split(",")));
    }
}
