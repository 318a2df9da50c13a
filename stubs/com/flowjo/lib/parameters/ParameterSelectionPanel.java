// Stand-in for the host application's API: a list of the parameter set's names to choose from.
package com.flowjo.lib.parameters;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ParameterSelectionPanel extends JPanel {

    public enum eParameterSelectionMode {
        WithSetsAndParameters
    }

    private final List<String> allParameters;
    private final JList<String> list;

    // The mode and the four display flags are not used by this stand-in.
    public ParameterSelectionPanel(ParameterSetMgrInterface mgr, eParameterSelectionMode mode, boolean flag1,
            boolean flag2, boolean flag3, boolean flag4) {
        super(new BorderLayout());
        allParameters = new ArrayList<>(mgr.getParameterNames());
        list = new JList<>(allParameters.toArray(new String[0]));
        add(new JScrollPane(list));
    }

    // Selects the given names; the selection is taken now, so the caller may change its list after.
    public void setSelectedParameters(List<String> names) {
        list.setSelectedIndices(names.stream().mapToInt(allParameters::indexOf).filter((i) -> i >= 0).toArray());
    }

    public List<String> getParameterSelection() {
        return list.getSelectedValuesList();
    }

    public List<String> getAllParameters() {
        return new ArrayList<>(allParameters);
    }
}
