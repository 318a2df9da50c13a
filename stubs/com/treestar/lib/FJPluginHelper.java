// Stand-in for the host application's API: answers a plug-in's questions from the query element that the host built.
// The element holds the attributes sampleName, numTotalEvents, parameters and compensatedParameters
// (names separated by commas) and a child ExternalPopNode whose path ("Gate/Subgate/PluginNode")
// names the plug-in node.
package com.treestar.lib;

import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.lib.xml.SElement;

import java.util.List;

public class FJPluginHelper {

    public static Sample getSample(SElement fcmlQueryElement) {
        return new Sample(fcmlQueryElement);
    }

    public static String getSampleName(SElement fcmlQueryElement) {
        return fcmlQueryElement.getString("sampleName");
    }

    public static int getNumTotalEvents(SElement fcmlQueryElement) {
        return fcmlQueryElement.getInt("numTotalEvents");
    }

    // The population the plug-in node sits under, or null when it sits under the sample.
    public static Object getParentPopNode(SElement fcmlQueryElement) {
        List<PopNode> gates = getSample(fcmlQueryElement).getSampleNode().getAllGates();
        return gates.isEmpty() ? null : gates.get(gates.size() - 1);
    }
}
