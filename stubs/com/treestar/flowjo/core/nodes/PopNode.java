// Stand-in for the host application's API: a population node; open() stands for the host's graph window and prints the graph.
package com.treestar.flowjo.core.nodes;

import com.treestar.flowjo.core.GraphSpec;

public class PopNode {

    private final String name;
    private final PopNode parent;
    private GraphSpec graphSpec;

    public PopNode(String name, PopNode parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public PopNode getParentPop() {
        return parent;
    }

    public PopNode getSampleNode() {
        return parent == null ? this : parent.getSampleNode();
    }

    public GraphSpec getGraphSpec() {
        if (graphSpec == null) {
            graphSpec = new GraphSpec();
        }
        return graphSpec;
    }

    public void setGraphSpec(GraphSpec graphSpec) {
        this.graphSpec = graphSpec;
    }

    // The host redraws the node's views here; this stand-in has none.
    public void update() {
    }

    public void open(Object workspace) {
        System.out.println("Graph window on " + name + ": " + getGraphSpec().getElement());
    }
}
