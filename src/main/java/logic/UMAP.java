/*
 * Runs UMAP as a population plugin inside FlowJo or SeqGeq by launching a bundled script as an
 * external process. The host first calls promptForOptions, which shows a dialog for parameters,
 * distance metric, neighbor count, minimum distance and an optional output directory. On OK the
 * dialog arms the runAgain flag that invokeAlgorithm requires. invokeAlgorithm copies the script
 * into the output folder, runs it with arguments from getArguments and treats the appearance of
 * the results CSV as success. In SeqGeq that CSV goes straight back to the host. In FlowJo it is
 * merged with the exported sample CSV by event number, turned into a cluster parameter and shown
 * on a pseudocolor graph, while getElement and setElement save and restore the settings under keys
 * suffixed with runID.
 */
package logic;

import com.flowjo.lib.parameters.ParameterSelectionPanel;
import com.flowjo.lib.parameters.ParameterSetMgrInterface;
import com.treestar.flowjo.application.workspace.manager.FJApplication;
import com.treestar.flowjo.core.GraphSpec;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.flowjo.core.nodes.SampleNode;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.PluginHelper;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.data.StringUtil;
import com.treestar.lib.file.FJFileRef;
import com.treestar.lib.file.FJFileRefFactory;
import com.treestar.lib.fjml.types.DisplayType;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.HBox;
import com.treestar.lib.gui.numberfields.IntlFormatter;
import com.treestar.lib.gui.numberfields.RangedDoubleTextField;
import com.treestar.lib.gui.numberfields.RangedIntegerTextField;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.gui.panels.FJPanel;
import com.treestar.lib.gui.swing.FJComboBox;
import com.treestar.lib.parsing.interpreter.ParseUtil;
import com.treestar.lib.xml.SElement;

import java.awt.Component;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Population plugin to run UMAP
 */
public class UMAP implements PopulationPluginInterface {

    /**
     * Returned unchanged by getVersion.
     */
    private static final String gVersion = "1.0";

    /**
     * After a dialog opens, this field holds the very list the host passed as pNames, so sorting,
     * clearing and adding below change the host's list as well.
     */
    private List<String> parameterNames = new ArrayList<>();

    //Script and icon resources
    private final String scriptUMAP = "/scripts/UMAP_FJ";
    /**
     * Classpath resource that getIcon loads once and caches in gIcon.
     */
    private final String pluginIcon = "/images/UMAP-tiny.png";
    /**
     * Starts capitalized, but after the dialog it holds the lowercased combo box entry, and
     * getArguments lowercases it again.
     */
    private String distanceMetric = "Euclidean";
    /**
     * Absolute path of the exported input file, set in invokeAlgorithm just before getArguments
     * reads it.
     */
    private String dataFile = "";
    /**
     * Absolute path of Results_UMAP_<runID>.csv, set in invokeAlgorithm before the script runs.
     */
    private String outputFile = "";
    /**
     * The dialog field limits this to 0 through 99.
     */
    private int n_neighbors = 15;
    private String random_state = "np.random.RandomState(1234)";
    private boolean angular = false;
    private String arg4 = "";
    private double min_dist = 0.5;
    private int local_connectivity = 1;
    private boolean verbose = false;

    /**
     * On by default; it echoes commands and script output, and it keeps the copied script and the
     * exported input file on disk after a run.
     */
    private boolean debug = true;
    /**
     * Static, so every instance shares the icon once any of them has loaded it.
     */
    private static Icon gIcon = null;
    /**
     * Directory picked in the dialog; invokeAlgorithm uses it in place of the host's output
     * folder, and null means the host's folder is used.
     */
    private String selectedOutputFilePath = null;

    /**
     * "1" until getName draws a value; it suffixes every saved key, the results file name and the
     * UMAP_X_/UMAP_Y_ axis names.
     */
    private String runID = "1";
    /**
     * Static, so a value restored by setElement on one node is seen by every instance.
     */
    private static String deMethod = "negbinom";
    /**
     * Set true only when a dialog closes with OK; invokeAlgorithm does nothing while it is false
     * and clears it after a successful run.
     */
    private boolean runAgain = false;
    private boolean runQC = false;
    private boolean runCellQC = false;
    private boolean runGeneQC = false;
    private boolean normalizeData = true;
    private boolean saveRdaObject = false;
    /**
     * Saved and restored under the key "tSNE_Perplexity", not under its own name.
     */
    private int umap_perplexity = 50;
    private boolean librarySizeFilter = false;
    private int levelsFound = 0;
    private String pluginName = "";
    /**
     * Set once the results file exists; afterwards both invokeAlgorithm and the dialogs return
     * early unless runAgain is set again.
     */
    private boolean runFinish = false;
    /**
     * Keeps getName from drawing a new runID on every call.
     */
    private boolean nameSet = false;
    private boolean showOutput = false;
    private boolean SG_PLOT_VIOLIN_HEATMAP = false;

    private double meanExpressionFilter = 1.0;
    private double numCellsExpressionFilter = 10.0;
    private double qValThreshold = 0.05;

    /**
     * The first call draws runID and builds the name, for example "UMAP_ID_" followed by the drawn
     * value. Later calls return that same string, and setElement restores nameSet and pluginName
     * so a reloaded node keeps its name.
     */
    @Override
    public String getName() {
        if (!nameSet) {
            // Because getElement calls getName first, runID is fixed before any suffixed key is
            // written.
            runID = Utilities_MVP.getSaltString(4);
            pluginName = "UMAP_ID_" + runID;
            nameSet = true;
            if (debug) {
                System.out.println("Set plugin name SET to: " + pluginName);
            }
            return pluginName;
        } else {
            return pluginName;
        }
    }

    @Override
    public String getVersion() {
        return gVersion;
    }

    /**
     * A missing resource returns null and leaves gIcon null, so the lookup is tried again on the
     * next call.
     */
    public Icon getIcon() {
        if (gIcon == null) {
            URL url = this.getClass().getResource(pluginIcon);
            if (url == null) {
                if (debug) {
                    System.out.println("Could not find icon in jar");
                }
                return null;
            } else {
                if (debug) {
                    System.out.println("Set icon " + url.getPath());
                }
                gIcon = new ImageIcon(url);
            }
        }
        return gIcon;
    }

    public List<String> getParameters() {
        // Returns the live list itself, so callers see later changes made by the dialogs or
        // setElement.
        return parameterNames;
    }

    @Override
    public ExportFileTypes useExportFileType() {
        // The FlowJo merge in generateDerivedParameterCSVFile refuses an input file ending in
        // ".fcs", so it depends on this CSV export.
        return ExportFileTypes.CSV_CHANNEL;
    }

    /**
     * Builds the saved state: a root element named by getName, an optional Parameters child with
     * one P element per selected name in list order, and one attribute per setting.
     */
    @Override
    public SElement getElement() {

        // Calling getName here also assigns runID on the first save, before the suffixed keys
        // below use it.
        SElement result = new SElement(getName());

        // With no selected parameters no Parameters child is written, and setElement then keeps
        // its current list.
        if (!parameterNames.isEmpty()) {
            SElement elem = new SElement("Parameters");
            result.addContent(elem);

            parameterNames.stream().map((pName) -> {
                SElement e = new SElement("P");
                e.setString("name", pName);
                return e;
            }).forEachOrdered((e) -> {
                elem.addContent(e);
            });

        }

        // Each key carries this node's runID suffix; runID itself is saved unsuffixed, so setElement
        // finds it.
        result.setString("runID", runID);
        result.setString("outputFile" + runID, outputFile);
        result.setBool("debug" + runID, debug);
        result.setString("distanceMetric" + runID, distanceMetric);
        result.setString("dataFile" + runID, dataFile);
        result.setInt("n_neighbors" + runID, n_neighbors);
        result.setString("random_state" + runID, random_state);
        result.setBool("angular" + runID, angular);
        result.setString("arg4" + runID, arg4);
        result.setDouble("min_dist" + runID, min_dist);
        result.setInt("local_connectivity" + runID, local_connectivity);
        result.setBool("verbose" + runID, verbose);
        result.setBool("SG_PLOT_VIOLIN_HEATMAP" + runID, SG_PLOT_VIOLIN_HEATMAP);
        result.setBool("showOutput" + runID, showOutput);
        result.setBool("runAgain" + runID, runAgain);
        result.setBool("runFinish" + runID, runFinish);
        result.setBool("nameSet" + runID, nameSet);
        result.setString("pluginName" + runID, pluginName);
        result.setBool("runQC" + runID, runQC);
        result.setBool("runCellQC" + runID, runCellQC);
        result.setBool("runGeneQC" + runID, runGeneQC);
        result.setBool("normalizeData" + runID, normalizeData);
        result.setBool("saveRdaObject" + runID, saveRdaObject);
        result.setBool("librarySizeFilter" + runID, librarySizeFilter);
        // The key must stay the same here and in setElement, or a saved perplexity is lost on
        // reload.
        result.setInt("tSNE_Perplexity" + runID, umap_perplexity);
        result.setInt("levelsFound" + runID, levelsFound);
        result.setString("deMethod" + runID, deMethod);
        result.setDouble("meanExpressionFilter" + runID, meanExpressionFilter);
        result.setDouble("numCellsExpressionFilter" + runID, numCellsExpressionFilter);
        result.setDouble("qValThreshold" + runID, qValThreshold);
        // Omitted when null, so setElement keeps its current value for a node that never picked a
        // directory.
        if (selectedOutputFilePath != null) {
            result.setString("selectedOutputFile" + runID, selectedOutputFilePath);
        }

        return result;
    }

    /**
     * runID has to be read first, because every other key is built from it; for example runID
     * "AB12" makes the neighbor key "n_neighborsAB12". Reads that pass the current field as
     * default leave that field unchanged when the key is missing.
     */
    @Override
    public void setElement(SElement element) {
        runID = element.getString("runID", runID);
        nameSet = element.getBool("nameSet" + runID, nameSet);
        pluginName = element.getString("pluginName" + runID, pluginName);
        debug = element.getBool("debug" + runID, debug);
        // The list is cleared in place and refilled only when a Parameters child is present.
        SElement params = element.getChild("Parameters");

        if (params != null) {
            parameterNames.clear();
            params.getChildren().forEach((elem) -> {
                parameterNames.add(elem.getString("name"));
            });
        }

        outputFile = element.getString("outputFile" + runID, outputFile);
        distanceMetric = element.getString("distanceMetric" + runID, distanceMetric);
        dataFile = element.getString("dataFile" + runID, dataFile);
        n_neighbors = element.getInt("n_neighbors" + runID, n_neighbors);
        random_state = element.getString("random_state" + runID, random_state);
        angular = element.getBool("angular" + runID, angular);
        arg4 = element.getString("arg4" + runID, arg4);
        min_dist = element.getDouble("min_dist" + runID, min_dist);
        local_connectivity = element.getInt("local_connectivity" + runID, local_connectivity);
        verbose = element.getBool("verbose" + runID, verbose);
        SG_PLOT_VIOLIN_HEATMAP = element.getBool("SG_PLOT_VIOLIN_HEATMAP" + runID);
        selectedOutputFilePath = element.getString("selectedOutputFile" + runID, selectedOutputFilePath);
        deMethod = element.getString("deMethod" + runID, deMethod);
        showOutput = element.getBool("showOutput" + runID);
        runAgain = element.getBool("runAgain" + runID);
        runFinish = element.getBool("runFinish" + runID);
        runQC = element.getBool("runQC" + runID);
        runCellQC = element.getBool("runCellQC" + runID);
        runGeneQC = element.getBool("runGeneQC" + runID);
        normalizeData = element.getBool("normalizeData" + runID);
        saveRdaObject = element.getBool("saveRdaObject" + runID);
        librarySizeFilter = element.getBool("librarySizeFilter" + runID);
        umap_perplexity = element.getInt("tSNE_Perplexity" + runID);
        levelsFound = element.getInt("levelsFound" + runID);
        meanExpressionFilter = element.getDouble("meanExpressionFilter" + runID, meanExpressionFilter);
        numCellsExpressionFilter = element.getDouble("numCellsExpressionFilter" + runID, numCellsExpressionFilter);
        qValThreshold = element.getDouble("qValThreshold" + runID, qValThreshold);
    }

    @Override
    public boolean promptForOptions(SElement fcmlQueryElement, List<String> pNames) {

        // Chooses the dialog by the host application's name, as found by isSeqGeq.
        if (isSeqGeq()) {
            return promptForOptionsSeqGeq(fcmlQueryElement, pNames);
        } else {
            return promptForOptionsFlowJo(fcmlQueryElement, pNames);
        }
    }

    /**
     * Returns false without showing anything once a run has finished and has not been re-armed.
     * Otherwise it lists the sample's compensated parameter names, or all its parameter names when
     * there are none, with every entry preselected. On OK it stores the chosen names and settings
     * and arms runAgain.
     */
    public boolean promptForOptionsFlowJo(SElement fcmlQueryElement, List<String> pNames) {
        if (!runAgain && runFinish) {
            if (debug) {
                System.out.println("Run again false and run finshed, true, show gene values.");
            }
            return false;
        }
        parameterNames = pNames;
        JList list;

        List<Object> guiObjects = new ArrayList<>();

        //Step one -- choose parameters for clustering
        DefaultListModel dlm = new DefaultListModel();

        // Sorts the host's own list in place, because parameterNames is that list.
        Collections.sort(parameterNames);
        Sample sample = FJPluginHelper.getSample(fcmlQueryElement);

        // Reached through promptForOptions this is always true, so the else branch below runs only
        // when this method is called directly.
        if (!isSeqGeq()) {
            List<String> compParams = sample.getCompensatedParameterNames();
            // A sample without compensation gives an empty list, so the raw parameter names are
            // used instead.
            if (compParams.size() < 1) {
                compParams = sample.getParameterNameList();
            }

            if (compParams.size() > 0) {
                for (int i = 0; i < compParams.size(); i++) {
                    dlm.add(i, compParams.get(i));
                }
            } else {

                int i = 0;
                Collections.sort(parameterNames);
                for (String parameterName : parameterNames) { //add every parameter name to the list
                    dlm.add(i, parameterName);
                    i++;
                }
            }
        } else {

            int i = 0;
            Collections.sort(parameterNames);
            for (String parameterName : parameterNames) { //add every parameter name to the list
                dlm.add(i, parameterName);
                i++;
            }
        }
        list = new JList(dlm);
        JScrollPane scrollableList = new JScrollPane(list);
        // Builds the indices 0 to size-1 so every listed parameter starts selected.
        int[] vals = new int[list.getModel().getSize()];

        for (int i = 0; i < vals.length; i++) {
            vals[i] = i;
        }
        list.setSelectedIndices(vals);// select all parameters by default
        guiObjects.add(scrollableList);

        //Distance Metric
        String[] distFunctions = {"Euclidean", "Manhattan", "Chebyshev", "Minkowski", "Canberra", "Braycurtis",
            "Mahalanobis", "Wminkowski", "Seuclidean", "Cosine", "Correlation",
            "Haversine", "Hamming", "Jaccard", "Dice", "Russelrao", "Kulsinski",
            "Rogerstanimoto", "Sokalmichener", "Sokalsneath", "Yule"
        };

        FJComboBox distanceMetricComboBox = null;

        distanceMetricComboBox = new FJComboBox(distFunctions);
        final FJPanel distanceMetricPanel = new FJPanel();
        distanceMetricComboBox.setName("DistanceMetricComboBox");
        distanceMetricComboBox.setToolTipText("Metric to calculate distances");
        HBox distanceMetricBox = new HBox(new Component[]{Box.createHorizontalGlue(), distanceMetricComboBox, Box.createHorizontalGlue()});
        distanceMetricPanel.add(distanceMetricBox);
        HBox hboxPanels = new HBox(new Component[]{Box.createHorizontalGlue(), distanceMetricPanel, Box.createHorizontalGlue()});
        guiObjects.add(hboxPanels);

        //N - neighbors
        FJLabel n_neighborsLabel = new FJLabel("Nearest Neighbors: ");
        String n_neighborsLabelTooltip = "The number of neighbors to use to approximate geodesic distance.\n"
                + "Larger numbers induce more global estimates of the manifold that can\n"
                + "miss finer detail, while smaller values will focus on fine manifold\n"
                + "structure to the detriment of the larger picture.";
        n_neighborsLabel.setToolTipText(n_neighborsLabelTooltip);
        RangedIntegerTextField n_neighborsField = new RangedIntegerTextField(0, 99);
        n_neighborsField.setInt(n_neighbors);
        n_neighborsField.setToolTipText(n_neighborsLabelTooltip);
        GuiFactory.setSizes(n_neighborsField, new Dimension(50, 25));
        HBox n_neighborsBox = new HBox(new Component[]{Box.createHorizontalGlue(), n_neighborsLabel, n_neighborsField, Box.createHorizontalGlue()});

        guiObjects.add(n_neighborsBox);

        //Minimum distance
        FJLabel min_distLabel = new FJLabel("Minimum Distance:");
        String min_distLabelTooltip = "The effective minimum distance between embedded points. Smaller values\n"
                + " will result in a more clustered/clumped embedding where nearby points\n"
                + " on the manifold are drawn closer together, while larger values will\n"
                + " result on a more even dispersal of points. The value should be set\n"
                + " relative to the ``spread`` value, which determines the scale at which\n"
                + " embedded points will be spread out.";

        min_distLabel.setToolTipText(min_distLabelTooltip);

        RangedDoubleTextField min_distField = new RangedDoubleTextField(0.000001, Integer.MAX_VALUE - 1, new IntlFormatter(2));
        min_distField.setDouble(min_dist);

        min_distField.setToolTipText(min_distLabelTooltip);
        GuiFactory.setSizes(min_distField, new Dimension(50, 25));
        HBox min_distBox = new HBox(new Component[]{Box.createHorizontalGlue(), min_distLabel, min_distField, Box.createHorizontalGlue()});
        guiObjects.add(min_distBox);

        JCheckBox selectAllParams = new JCheckBox("Select all parameters");
        selectAllParams.setSelected(false);
        selectAllParams.setToolTipText("Select all parameters without having to select below.");
        HBox selectAllParamsBox = new HBox(new Component[]{Box.createHorizontalGlue(), selectAllParams, Box.createHorizontalGlue()});
        guiObjects.add(selectAllParamsBox);

        JCheckBox changeOutputFolder = new JCheckBox("Change Output Directory");
        changeOutputFolder.setSelected(false);
        changeOutputFolder.setToolTipText("Checking will re-direct output folder, leave as default, unless you have permissions issues.");
        HBox changeOutputFolderBox = new HBox(new Component[]{Box.createHorizontalGlue(), changeOutputFolder, Box.createHorizontalGlue()});
        guiObjects.add(changeOutputFolderBox);

        //Citation
        FJLabel citationFJLabel = new FJLabel();
        guiObjects.add(citationFJLabel);
        String citationText = "<html><body>";
        citationText += "<b> Citation </b><br>";
        citationText += "<b>UMAP is developed by McInnes, L, Healy, J, <br>UMAP: Uniform Manifold Approximation and Projection <br>for Dimension Reduction, ArXiv e-prints 1802.03426, 2018</b><br>";
        citationText += "<b>Copyright (c) 2017, Leland McInnes\n"
                + " <br>All rights reserved.<br>";
        citationText += "</body></html>";
        citationFJLabel.setText(citationText);

        // Modal dialog with no parent window; the components are stacked in the order they were
        // added to guiObjects.
        int option = JOptionPane.showConfirmDialog(null, guiObjects.toArray(), "UMAP Plugin", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null);
        if (option == JOptionPane.OK_OPTION) {
            // parameters
            parameterNames.clear();
            // "Select all parameters" takes every listed parameter, whatever the list's selection.
            if (selectAllParams.isSelected()) {
                list.setSelectionInterval(0, dlm.getSize() - 1);
            }
            List<String> params = list.getSelectedValuesList();
            params.forEach((String param) -> {
                // Cuts off the colon and the one character before it; for example "FSC-A :Label"
                // has the colon at index 6, so substring(0, 5) gives "FSC-A".
                if (param.contains(":") && !isSeqGeq()) { //cut the name off before the colon

                    parameterNames.add(param.substring(0, param.indexOf(":") - 1));

                } else {
                    parameterNames.add(param);
                }
            });
            if (debug) {
                for (String parameterName : parameterNames) {
                    System.out.println(parameterName);
                }
            }

            // Arms invokeAlgorithm, which does nothing unless this flag is set.
            runAgain = true;
            // Locale.US keeps the lowercasing independent of the user's locale, so "Braycurtis"
            // becomes "braycurtis".
            distanceMetric = distanceMetricComboBox.getSelectedItem().toString().toLowerCase(Locale.US);
            min_dist = min_distField.getDouble();
            n_neighbors = n_neighborsField.getInt();
            // Opens a second dialog. OK stores the chosen absolute path, while cancel or close
            // clears it and returns false, so the host does not go on to the run.
            if (changeOutputFolder.isSelected()) {
                List<Object> guiObjects2 = new ArrayList<>();
                JFileChooserMV panel = new JFileChooserMV();
                guiObjects2.add(panel);

                int option1 = JOptionPane.showConfirmDialog(null, guiObjects2.toArray(), "Select Directory", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null);
                if (option1 == JOptionPane.OK_OPTION) {
                    selectedOutputFilePath = panel.getSelection().getAbsolutePath();
                    return true;
                } else if (option1 == JOptionPane.CANCEL_OPTION || option1 == JOptionPane.CLOSED_OPTION) {
                    selectedOutputFilePath = null;
                    JOptionPane.showMessageDialog(null, "Directory was not selected, uncheck select directory for automatic selection by SeqGeq");
                    return false;
                }
            }

            return true;
        } else if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
            return false;
        }
        // Reached only for a dialog result other than OK, cancel or closed.
        return false;
    }

    /**
     * Returns early once a run has finished and has not been re-armed, and also when the host
     * provides no parameter set manager. The picker comes from ParameterSelectionPanel and starts
     * with the earlier names selected. On OK it takes the picked or all parameters, adds CellId
     * and stores the settings.
     */
    public boolean promptForOptionsSeqGeq(SElement fcmlQueryElement, List<String> pNames) {
        if (!runAgain && runFinish) {
            if (debug) {
                System.out.println("Run again false and run finshed, true, show gene values.");
            }
            return false;
        }
        parameterNames = pNames;

        List<Object> guiObjects = new ArrayList<>();

        //Step one -- choose parameters for clustering
        //Label
        FJLabel explainTextFJLabel = new FJLabel();
        String textToDisplay = "<html><body>";
        textToDisplay += "<h4><center>UMAP Plugin<center></h4>";
        textToDisplay += "<ul>";
        textToDisplay += "</ul>";
        textToDisplay += "</body></html>";
        explainTextFJLabel.setText(textToDisplay);
        guiObjects.add(explainTextFJLabel);

        String[] distFunctions = {"Euclidean", "Manhattan", "Chebyshev", "Minkowski", "Canberra", "Braycurtis",
            "Mahalanobis", "Wminkowski", "Seuclidean", "Cosine", "Correlation",
            "Haversine", "Hamming", "Jaccard", "Dice", "Russelrao", "Kulsinski",
            "Rogerstanimoto", "Sokalmichener", "Sokalsneath", "Yule"
        };

        ParameterSelectionPanel pane = null;
        FJComboBox distanceMetricComboBox = null;

        ParameterSetMgrInterface mgr = PluginHelper.getParameterSetMgr(fcmlQueryElement);
        if (mgr == null) {
            System.out.println("Parameter manager interface is null");
            return false;
        }

        pane = new ParameterSelectionPanel(mgr, ParameterSelectionPanel.eParameterSelectionMode.WithSetsAndParameters, true, false, false, true);

        Dimension dim = new Dimension(300, 300);
        pane.setMaximumSize(dim);
        pane.setMinimumSize(dim);
        pane.setPreferredSize(dim);
        // The pane gets the earlier names before the list is cleared; since the list is the host's
        // pNames, that list is emptied too.
        pane.setSelectedParameters(parameterNames);
        parameterNames.clear();

        guiObjects.add(pane);

        //Distance Metric
        distanceMetricComboBox = new FJComboBox(distFunctions);
        final FJPanel distanceMetricPanel = new FJPanel();
        distanceMetricComboBox.setName("DistanceMetricComboBox");
        distanceMetricComboBox.setToolTipText("Metric to calculate distances");
        HBox distanceMetricBox = new HBox(new Component[]{Box.createHorizontalGlue(), distanceMetricComboBox, Box.createHorizontalGlue()});
        distanceMetricPanel.add(distanceMetricBox);
        HBox hboxPanels = new HBox(new Component[]{Box.createHorizontalGlue(), distanceMetricPanel, Box.createHorizontalGlue()});
        guiObjects.add(hboxPanels);

        //N - neighbors
        FJLabel n_neighborsLabel = new FJLabel("Nearest Neighbors: ");
        String n_neighborsLabelTooltip = "The number of neighbors to use to approximate geodesic distance.\n"
                + "Larger numbers induce more global estimates of the manifold that can\n"
                + "miss finer detail, while smaller values will focus on fine manifold\n"
                + "structure to the detriment of the larger picture.";
        n_neighborsLabel.setToolTipText(n_neighborsLabelTooltip);
        RangedIntegerTextField n_neighborsField = new RangedIntegerTextField(0, 99);
        n_neighborsField.setInt(n_neighbors);
        n_neighborsField.setToolTipText(n_neighborsLabelTooltip);
        GuiFactory.setSizes(n_neighborsField, new Dimension(50, 25));
        HBox n_neighborsBox = new HBox(new Component[]{Box.createHorizontalGlue(), n_neighborsLabel, n_neighborsField, Box.createHorizontalGlue()});

        guiObjects.add(n_neighborsBox);

        //Minimum distance
        FJLabel min_distLabel = new FJLabel("Minimum Distance:");
        String min_distLabelTooltip = "The effective minimum distance between embedded points. Smaller values\n"
                + " will result in a more clustered/clumped embedding where nearby points\n"
                + " on the manifold are drawn closer together, while larger values will\n"
                + " result on a more even dispersal of points. The value should be set\n"
                + " relative to the ``spread`` value, which determines the scale at which\n"
                + " embedded points will be spread out.";

        min_distLabel.setToolTipText(min_distLabelTooltip);

        RangedDoubleTextField min_distField = new RangedDoubleTextField(0.000001, Integer.MAX_VALUE - 1, new IntlFormatter(2));
        min_distField.setDouble(min_dist);

        min_distField.setToolTipText(min_distLabelTooltip);
        GuiFactory.setSizes(min_distField, new Dimension(50, 25));
        HBox min_distBox = new HBox(new Component[]{Box.createHorizontalGlue(), min_distLabel, min_distField, Box.createHorizontalGlue()});
        guiObjects.add(min_distBox);

        JCheckBox selectAllParams = new JCheckBox("Select all parameters");
        selectAllParams.setSelected(false);
        selectAllParams.setToolTipText("Select all parameters without having to select below.");
        HBox selectAllParamsBox = new HBox(new Component[]{Box.createHorizontalGlue(), selectAllParams, Box.createHorizontalGlue()});
        guiObjects.add(selectAllParamsBox);

        JCheckBox changeOutputFolder = new JCheckBox("Change Output Directory");
        changeOutputFolder.setSelected(false);
        changeOutputFolder.setToolTipText("Checking will re-direct output folder, leave as default, unless you have permissions issues.");
        HBox changeOutputFolderBox = new HBox(new Component[]{Box.createHorizontalGlue(), changeOutputFolder, Box.createHorizontalGlue()});
        guiObjects.add(changeOutputFolderBox);

        //Citation
        FJLabel citationFJLabel = new FJLabel();
        guiObjects.add(citationFJLabel);
        String citationText = "<html><body>";
        citationText += "<b> Citation </b><br>";
        citationText += "<b>UMAP is developed by McInnes, L, Healy, J, <br>UMAP: Uniform Manifold Approximation and Projection <br>for Dimension Reduction, ArXiv e-prints 1802.03426, 2018</b><br>";
        citationText += "<b>Copyright (c) 2017, Leland McInnes\n"
                + " <br>All rights reserved.<br>";
        citationText += "</body></html>";
        citationFJLabel.setText(citationText);

        int option = JOptionPane.showConfirmDialog(null, guiObjects.toArray(), "UMAP Plugin", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null);
        if (option == JOptionPane.OK_OPTION) {
            // parameters
            parameterNames.clear();
            // The checkbox switches between the user's picks and every parameter the pane offers.
            if (!selectAllParams.isSelected()) {
                parameterNames.addAll(pane.getParameterSelection());

            } else {
                parameterNames.addAll(pane.getAllParameters());

            }
            // CellId is always added to the names and never twice.
            if (!parameterNames.contains("CellId")) {
                parameterNames.add("CellId");
            }
            if (debug) {
                for (String parameterName : parameterNames) {
                    System.out.println(parameterName);
                }
            }
            runAgain = true;

            // Same lowercasing as in the FlowJo dialog, so both paths pass the same metric
            // spelling to getArguments.
            distanceMetric = distanceMetricComboBox.getSelectedItem().toString().toLowerCase(Locale.US);

            min_dist = min_distField.getDouble();
            n_neighbors = n_neighborsField.getInt();
            // Same directory flow as in the FlowJo dialog: OK stores the path and returns true,
            // while cancel or close clears it and returns false.
            if (changeOutputFolder.isSelected()) {
                List<Object> guiObjects2 = new ArrayList<>();
                JFileChooserMV panel = new JFileChooserMV();
                guiObjects2.add(panel);

                int option1 = JOptionPane.showConfirmDialog(null, guiObjects2.toArray(), "Select Directory", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null);
                if (option1 == JOptionPane.OK_OPTION) {
                    selectedOutputFilePath = panel.getSelection().getAbsolutePath();
                    return true;
                } else if (option1 == JOptionPane.CANCEL_OPTION || option1 == JOptionPane.CLOSED_OPTION) {
                    selectedOutputFilePath = null;
                    JOptionPane.showMessageDialog(null, "Directory was not selected, uncheck select directory for automatic selection by SeqGeq");
                    return false;
                }
            }

            return true;
        } else if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
            return false;
        }
        return false;

    }

    /**
     * is SeqGeq
     * @return true if SeqGeq, false if FlowJo
     */
    public static boolean isSeqGeq() {
        // A case-insensitive match, so any application name containing "seqgeq" counts; a missing
        // instance or name gives false.
        if (FJApplication.getInstance() != null && FJApplication.getInstance().getAppName() != null && FJApplication.getInstance().getAppName().toLowerCase().contains("seqgeq")) {
            return true;
        }
        return false;
    }

    /**
     * Executes the UMAP script.
     * @param fcmlQueryElement fcml selection results
     * @param inputFCSFileorCSVFile The file (in either fcs or comma separated values format) to analyze.
     * @param outputFolder The folder in which data created during the run should be put. Any returned population should also be put here.
     * @return the algorithm results
     */
    @Override
    public ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File inputFCSFileorCSVFile, File outputFolder) {
        // Returns an empty result unless a dialog has armed this node; a manual re-run of the node
        // is stopped here.
        if (!runAgain) {
            System.out.println("Blocked run again, can only be invoked by opening plugin node.");
            return new ExternalAlgorithmResults();
        }
        // Once the results file has been found, later calls return an empty result, even if
        // runAgain is still set.
        if (runFinish) { //only run once
            return new ExternalAlgorithmResults();
        }

        // A directory chosen in the dialog replaces the host's output folder.
        if (selectedOutputFilePath != null) {
            outputFolder = new File(selectedOutputFilePath);
        }

        // first copy script files to output folder
        File file = null;
        try {
            // A copy failure is logged and leaves file null, which the next check turns into a
            // message and an empty result.
            file = getUMAPScript(scriptUMAP, outputFolder.getAbsolutePath());
        } catch (Exception ex) {
            Logger.getLogger(UMAP.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (file == null) {
            JOptionPane.showMessageDialog(null, "Could not copy script to file system.");
            return new ExternalAlgorithmResults();
        }

        // The name carries runID, so for example runID "AB12" gives Results_UMAP_AB12.csv.
        File umapResults = new File(outputFolder, "Results_UMAP_" + runID + ".csv");
        outputFile = umapResults.getAbsolutePath();
        dataFile = inputFCSFileorCSVFile.getAbsolutePath();
        // dataFile and outputFile must be set above before this call, because getArguments reads
        // both fields.
        List<String> args = getArguments();

        // Blocks until the script ends; its exit status is not read, and success is judged only by
        // the results file below.
        executeUMAP(outputFolder, "UMAP_FJ", args);

        //Establish results
        if (umapResults.exists()) {
            final ExternalAlgorithmResults retVal = new ExternalAlgorithmResults();
            runFinish = true;
            runAgain = false;
            retVal.setWorkspaceString("Finished UMAP.");
            // SeqGeq takes the script's CSV as the result, so no merge is done on this path.
            if (isSeqGeq()) {
                if (!debug) {
                    inputFCSFileorCSVFile.delete();
                }
                retVal.setCSVFile(umapResults);
                runAgain = false;
                return retVal;

            } else {
                //Making a result file
                File restFile = null;
                try {
                    // Merges the script output with the exported sample rows by event number; the
                    // final argument 0 is the value written for events that were not exported.
                    restFile = generateDerivedParameterCSVFile(fcmlQueryElement, retVal, umapResults, inputFCSFileorCSVFile, getName(), outputFolder.getAbsolutePath(), 0);
                } catch (IOException ex) {
                    Logger.getLogger(UMAP.class.getName()).log(Level.SEVERE, null, ex);
                }
                // The merge has read the export, so it can go now unless debug keeps it.
                if (!debug) {
                    inputFCSFileorCSVFile.delete();
                }

                FJFileRef csvFile = null;

                try {
                    csvFile = FJFileRefFactory.make(restFile.getAbsolutePath());
                } catch (IOException ex) {
                    Logger.getLogger(UMAP.class.getName()).log(Level.SEVERE, null, ex);
                }
                // Total event count of the sample, passed on so the calculator knows how many rows
                // the sample has.
                int numExport = FJPluginHelper.getNumTotalEvents(fcmlQueryElement);
                String sampleName = FJPluginHelper.getSampleName(fcmlQueryElement);

                // The merged file, event count, sample name and folder go to PythonFlowCalculator,
                // and the file it returns becomes the cluster parameter source.
                PythonFlowCalculator cal = new PythonFlowCalculator();

                FJFileRef retFile = null;
                try {
                    retFile = cal.generateDerivedParameterCSVFile(csvFile, numExport, sampleName, outputFolder.getAbsolutePath());
                } catch (IOException ex) {
                    Logger.getLogger(UMAP.class.getName()).log(Level.SEVERE, null, ex);
                }

                //Results
                PluginHelper.createClusterParameter(retVal, "plugin", retFile.getLocalFile());

                Sample ss = FJPluginHelper.getSample(fcmlQueryElement);

                // With no parent population the sample node is used, and it is cast to PopNode
                // below to get the gate name.
                Object parentPopNode = FJPluginHelper.getParentPopNode(fcmlQueryElement);
                if (parentPopNode == null) {
                    parentPopNode = ss.getSampleNode();
                }

                // Axis names are built from runID, for example "UMAP_X_AB12" and "UMAP_Y_AB12",
                // and the graph is opened on these names.
                String xUMAP = "UMAP_X_" + runID;
                String yUMAP = "UMAP_Y_" + runID;

                openReportPseudocolorGW(ss, ((PopNode) parentPopNode).getName(), xUMAP, yUMAP);

                if (debug) {
                    System.out.println("Finalized UMAP plugin.");
                }
                runAgain = false;
                return retVal;
            }

        } else {

            // Reached when the script left no results file, whether it failed, was interrupted or
            // could not start.
            JOptionPane.showMessageDialog(null, "Error in calculating UMAP, contact Technical Support.");
            return new ExternalAlgorithmResults();
        }

    }

    /**
     * Finds the population whose name equals gate, ignoring case. With duplicates the last match
     * wins, because the loop does not stop at the first. When none matches it falls back to the
     * node's parent population, then to the sample node, and then sets, updates and opens the
     * graph in the workspace.
     */
    public static void openReportPseudocolorGW(Sample ss, String gate, String xParameter, String yParameter) {
        SampleNode node = ss.getSampleNode();
        PopNode graphPop = null;
        List<PopNode> gates = node.getAllGates();
        for (PopNode popNode : gates) {
            if (popNode.getName().equalsIgnoreCase(gate)) {
                graphPop = popNode;
            }
        }

        if (graphPop == null) {
            graphPop = node.getParentPop();
            if (graphPop == null) {
                graphPop = node.getSampleNode();
            }
        }
        GraphSpec graphSpec = getGraphSpecReporterPseudocolor(graphPop, xParameter, yParameter);
        if (graphSpec != null) {
            graphPop.setGraphSpec(graphSpec);
            graphPop.update();
            graphPop.open(ss.getWorkspace());
        }
    }

    /**
     * With no population it returns a fresh pseudocolor spec that has only the axis names.
     * Otherwise it builds a spec from the element of the population's current spec and changes the
     * axes, the heat map statistic, the type and the gate display on that new object.
     */
    private static GraphSpec getGraphSpecReporterPseudocolor(PopNode graphPop, String xParameter, String yParameter) {
        if (graphPop == null) {

            GraphSpec graphSpec = new GraphSpec();
            graphSpec.setType(DisplayType.Pseudocolor);
            graphSpec.setXAxisName(xParameter);
            graphSpec.setYAxisName(yParameter);
            return graphSpec;
        } else {
            GraphSpec graphSpec = new GraphSpec(
                    graphPop.getGraphSpec().getElement()
            );
            graphSpec.setXAxisName(xParameter);
            graphSpec.setYAxisName(yParameter);
            graphSpec.setShowGateNames(true);
            graphSpec.setHeatMapStatParameter(xParameter);
            graphSpec.setType(DisplayType.Pseudocolor);
            graphSpec.setShowGates(true);
            graphSpec.setShowGateNames(true);
            return graphSpec;
        }
    }

    /**
     * Writes a CSV that has one row per sample event: EventNumberDP followed by the script's
     * columns. It returns null without writing anything when either input file is missing, when
     * the sample file ends in ".fcs" or when the host gives no external population node.
     */
    private static File generateDerivedParameterCSVFile(SElement fcmlElem, ExternalAlgorithmResults algorithmResults,
            File pluginCSVFile, File sampleCSVFile, String pluginName, String outputFolder, double noVal)
            throws IOException {
        if (!pluginCSVFile.exists() || !sampleCSVFile.exists()) {
            return null;
        }

        if (sampleCSVFile.getName().endsWith(".fcs")) { //checks if input flow cytometry data was csv or fcs format
            algorithmResults.setErrorMessage("The Population Plugin must specify CSV for the useExportType to create cluster parameters.");
            return null;
        }

        SElement externalPopNodeElement = PluginHelper.getExternalPopNodeElement(fcmlElem);

        if (externalPopNodeElement == null) {
            return null;
        }

        int numEvents = PluginHelper.getNumTotalEvents(fcmlElem);
        BufferedReader sampleCSVFileReader = new BufferedReader(new FileReader(sampleCSVFile));
        String sampleCSVLine = sampleCSVFileReader.readLine();

        // Stays -1 when no header column contains "EventNumberDP"; with duplicates the last
        // matching column is used.
        int eventNumColumnIndex = -1;
        int colCt = 0;
        StringTokenizer tokenizer = new StringTokenizer(sampleCSVLine, ",");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (token.contains("EventNumberDP")) {
                eventNumColumnIndex = colCt;
            }
            colCt++;
        }

        BufferedReader pluginCSVFileReader = new BufferedReader(new FileReader(pluginCSVFile)); //file with the UMAP results
        String pluginCSVLine = pluginCSVFileReader.readLine(); //reads in first line which is header

        colCt = 0;
        tokenizer = new StringTokenizer(pluginCSVLine, ",");
        // The filler row holds one value per script column plus one for EventNumberDP; with header
        // "UMAP_X,UMAP_Y" and noVal 0 it becomes "0.0,0.0,0.0" followed by a newline.
        String noEventLine = "" + noVal + ",";
        while (tokenizer.hasMoreTokens()) {
            noEventLine += noVal + ",";
            tokenizer.nextToken();
            colCt++;
        }

        if (noEventLine.endsWith(",")) {
            noEventLine = noEventLine.substring(0, noEventLine.length() - 1);
        }
        noEventLine += "\n";

        // The output name is the path elements from StringUtil.stringToPath, without the last one
        // when there is more than one, each followed by a dot; for example [A, B, C] gives "A.B.".
        String pathString = externalPopNodeElement.getString("path");
        List<String> paths = StringUtil.stringToPath(pathString);
        paths = new ArrayList<>(paths);

        if (paths.size() > 1) {
            paths.remove(paths.size() - 1);
        }

        pathString = "";
        for (String p : paths) {
            pathString += p + ".";
        }

        String sampleName = FJPluginHelper.getSampleName(fcmlElem); //gets name of sample which was being analyzed

        // ".csv" and ".txt" are both four characters long, so the ".csv" length strips either one;
        // "s1.fcs" becomes "s1", and the file is then named like "A.B.s1.EPA.csv".
        if (sampleName.endsWith(".fcs")) {
            sampleName = sampleName.substring(0, sampleName.length() - ".fcs".length());
        }
        if (sampleName.endsWith(".csv") || sampleName.endsWith(".txt")) {
            sampleName = sampleName.substring(0, sampleName.length() - ".csv".length());
        }
        String outFileName = pathString + sampleName + ".EPA" + ".csv";
        File outFile = new File(outputFolder, outFileName);

        Writer output = new BufferedWriter(new FileWriter(outFile));

        int ct = 0;
        int eventNum = 0;

        // The header adds EventNumberDP before the script's own header line, matching the event
        // number written at the start of each data row.
        output.write("EventNumberDP," + pluginCSVLine + "\n");

        // Reads the two files in step and stops when either runs out. The sample line is read
        // first, so when only the script file ends, one extra sample line is consumed and dropped.
        while ((sampleCSVLine = sampleCSVFileReader.readLine()) != null && (pluginCSVLine = pluginCSVFileReader.readLine()) != null) {

            tokenizer = new StringTokenizer(sampleCSVLine, ",");
            colCt = 0;
            String line = "";
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                // Only the event number column is copied, truncated to an int, so "12.0" becomes
                // 12.
                if (colCt == eventNumColumnIndex) {
                    eventNum = (int) ParseUtil.getDouble(token);
                    line += eventNum + ",";
                }

                colCt++;
            }

            // A negative event number ends the merge; the filling loop after the main loop then
            // pads up to numEvents.
            if (eventNum < 0) {
                break;
            }
            // fill the gap of events that were not exported
            while (ct < eventNum - 1 && ct < numEvents) {
                output.write(noEventLine);
                ct++;
            }
            line += pluginCSVLine; //combine every line
            output.write(line);
            output.write("\n");
            ct++;
        }
        // Pads the end so the file has numEvents rows when fewer were merged.
        while (ct < numEvents) {
            output.write(noEventLine);
            ct++;
        }

        pluginCSVFileReader.close();
        sampleCSVFileReader.close();
        output.close();
        return outFile;
    }

    /**
     * Each setting is one element in the form --name=value, so a path with spaces stays one
     * argument in executeUMAP; min_dist 0.5 gives "--min_dist=0.5". "-s" is added only in SeqGeq
     * and "-v" always.
     */
    private List<String> getArguments() {

        //Input arguments
        List<String> args = new ArrayList<>();

        args.add("--input=" + dataFile);
        args.add("--output=" + outputFile);
        args.add("--runID=" + runID);
        args.add("--n_neighbors=" + n_neighbors);
        args.add("--metric=" + distanceMetric.toLowerCase());
        args.add("--min_dist=" + min_dist);

        if (isSeqGeq()) {
            args.add("-s");
        }
        args.add("-v"); //verbose by default

        return args;
    }

    // Write UMAP script to the output folder
    private File getUMAPScript(String resourceName, String outputFolder) throws Exception {
        // Copies the resource in 4096-byte chunks to a file named UMAP_FJ in the folder, replacing
        // any earlier copy. A missing resource throws, and both streams are closed in finally
        // whether the copy works or not.
        InputStream stream = null;
        OutputStream resStreamOut = null;
        File outFile = null;
        try {
            stream = UMAP.class.getResourceAsStream(resourceName);
            if (stream == null) {
                throw new Exception("Cannot get resource \"" + resourceName + "\" from Jar file.");
            }

            int readBytes;
            byte[] buffer = new byte[4096];

            // This fixed name must match the name invokeAlgorithm passes to executeUMAP, which
            // rebuilds the path from it.
            outFile = new File(outputFolder, "UMAP_FJ");
            resStreamOut = new FileOutputStream(outFile);

            while ((readBytes = stream.read(buffer)) > 0) {
                resStreamOut.write(buffer, 0, readBytes);
            }

        } catch (Exception ex) {
            System.out.println("Exception at getting umap");
            throw ex;
        } finally {
            if (resStreamOut != null) {
                resStreamOut.close();
            }
            if (stream != null) {
                stream.close();
            }
        }
        if (debug) {
            System.out.println("Wrote UMAP script: " + outFile);
        }
        // The file itself is the command that executeUMAP starts, so it needs execute permission.
        outFile.setExecutable(true);
        return outFile;
    }

    /**
     * Builds the command, starts the script, drains its merged output, then waits for it to exit.
     * IO and interrupt errors are printed rather than thrown, and the script is deleted unless
     * debug is on. The File returned points at dataFile, not the results, and invokeAlgorithm
     * ignores it.
     */
    private File executeUMAP(File outputFolder, String umapFileName, List<String> arguments) {
        File umapFile = new File(outputFolder, umapFileName);
        try {

            // The script path goes first and each argument is its own array element. ProcessBuilder
            // with an array uses no shell, so spaces inside paths stay within one argument.
            String[] cmd = new String[arguments.size() + 1];
            cmd[0] = umapFile.getAbsolutePath();
            for (int i = 0; i < arguments.size(); i++) {
                cmd[i + 1] = arguments.get(i);
            }

            if (debug) {
                for (int i = 0; i < cmd.length; i++) {
                    System.out.print(cmd[i] + " ");
                }
                System.out.println("");

                System.out.println("Start executing script");
            }

            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();

            // Standard error joins standard output, which is always read to the end so the script
            // never blocks on a full pipe. It is only echoed when debug is on.
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String s = null;
            while ((s = stdInput.readLine()) != null) {
                if (debug) {
                    System.out.println(s);
                }
            }

            // Called only after the output has been drained; the exit code is not read.
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            System.err.println("Exception when executing UMAP Unix Executable");
            System.out.println(e);
            if (e instanceof InterruptedException) {
                // Sets the interrupt flag again, because catching InterruptedException clears it
                // and callers could not otherwise see the interrupt.
                Thread.currentThread().interrupt();
            }
        }
        if (debug) {
            System.out.println("End Executing script");
        } else {
            // With debug on the script is kept for inspection; otherwise the copy made by
            // getUMAPScript is removed after each run.
            umapFile.delete(); //delete the script
        }
        return new File(dataFile);
    }
}
