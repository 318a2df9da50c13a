// Stand-in for the host application's API: a graph's settings, held in an element.
package com.treestar.flowjo.core;

import com.treestar.lib.fjml.types.DisplayType;
import com.treestar.lib.xml.SElement;

public class GraphSpec {

    private final SElement element;

    public GraphSpec() {
        this(new SElement("GraphSpec"));
    }

    public GraphSpec(SElement element) {
        this.element = element;
    }

    public SElement getElement() {
        return element;
    }

    public void setType(DisplayType type) {
        element.setString("type", type.name());
    }

    public void setXAxisName(String name) {
        element.setString("xAxis", name);
    }

    public void setYAxisName(String name) {
        element.setString("yAxis", name);
    }

    public void setHeatMapStatParameter(String name) {
        element.setString("heatMapStatParameter", name);
    }

    public void setShowGates(boolean show) {
        element.setBool("showGates", show);
    }

    public void setShowGateNames(boolean show) {
        element.setBool("showGateNames", show);
    }
}
