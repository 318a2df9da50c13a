// Stand-in for the host application's API: a sample's top node, with the chain of gates below it.
package com.treestar.flowjo.core.nodes;

import java.util.ArrayList;
import java.util.List;

public class SampleNode extends PopNode {

    private final List<String> gatePath;

    public SampleNode(String sampleName, List<String> gatePath) {
        super(sampleName, null);
        this.gatePath = gatePath;
    }

    // Each gate of the path, nested in the one before it.
    public List<PopNode> getAllGates() {
        List<PopNode> gates = new ArrayList<>();
        PopNode parent = this;
        for (String gate : gatePath) {
            parent = new PopNode(gate, parent);
            gates.add(parent);
        }
        return gates;
    }
}
