// Stand-in for the host application's API: answers a plug-in's questions from the query element that the host built (see FJPluginHelper).
package com.treestar.lib;

import com.flowjo.lib.parameters.ParameterSetMgrInterface;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.util.List;

public class PluginHelper {

    public static SElement getExternalPopNodeElement(SElement fcmlQueryElement) {
        return fcmlQueryElement.getChild("ExternalPopNode");
    }

    public static int getNumTotalEvents(SElement fcmlQueryElement) {
        return FJPluginHelper.getNumTotalEvents(fcmlQueryElement);
    }

    // The sample's parameters as the host's parameter set.
    public static ParameterSetMgrInterface getParameterSetMgr(SElement fcmlQueryElement) {
        List<String> names = FJPluginHelper.getSample(fcmlQueryElement).getParameterNameList();
        return () -> names;
    }

    public static void createClusterParameter(ExternalAlgorithmResults results, String name, File csvFile) {
        results.addClusterParameter(name, csvFile);
    }
}
