/*
 * Drives UMAP the way HostExample does, building the query with queryElement and the export with
 * exportPopulation, while background threads answer the modal dialogs that promptForOptions opens.
 * Each answer is started before the call that opens its dialog, because that call returns only
 * after the dialog is closed. Each answer waits for its own dialog by title, so several can be
 * queued at once for a chain of dialogs. The system property host.app is shared by every test and
 * is reset to FlowJo after each one. Saved settings are read back under keys suffixed with the
 * plug-in's run id.
 */
import com.flowjo.lib.parameters.ParameterSelectionPanel;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.gui.numberfields.RangedDoubleTextField;
import com.treestar.lib.gui.numberfields.RangedIntegerTextField;
import com.treestar.lib.xml.SElement;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import logic.JFileChooserMV;
import logic.UMAP;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The plug-in's jobs, called as the example host calls them; the dialogs are answered by the test.
 */
public class UMAPTest {

    /**
     * The query's parameter list and the dialog's choices; list indices in the tests refer to this
     * order, so indices 0 and 2 mean FSC-A and FITC-A.
     */
    private static final List<String> PARAMETERS = Arrays.asList("FSC-A", "SSC-A", "FITC-A", "PE-A");

    /**
     * Gives each test a fresh folder, deleted after it, so output files of one test never meet
     * another's.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * System properties are JVM-wide, so without this reset a SeqGeq test would leave later tests
     * in SeqGeq mode.
     */
    @After
    public void flowJoMode() {
        System.setProperty("host.app", "FlowJo");
    }

    /**
     * The path is relative, so the tests must run with the project root as working directory; the
     * first line is the header row.
     */
    private static List<String> population() throws IOException {
        return Files.readAllLines(new File("example/population.csv").toPath());
    }

    private static SElement query(UMAP plugin, List<String> parameters) {
        // 70 is the sample's total event count that the run checks against, and the path puts the
        // plug-in node under the gate Lymphocytes.
        return HostExample.queryElement("sample1.fcs", 70, parameters, "Lymphocytes/" + plugin.getName());
    }

    /**
     * Depth-first over the component tree, a container before its children, so get(0) on the
     * result is the first match in that order.
     */
    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    private static AbstractButton button(Container container, String text) {
        // Only buttons on screen count; when none has the text, get throws NoSuchElementException
        // and the dialog stays open.
        return find(container, AbstractButton.class).stream().filter((b) -> b.isShowing() && text.equals(b.getText())).findFirst().get();
    }

    // Waits for the dialog titled title, sets it up on the event thread, then presses its button.
    private static void answer(String title, Consumer<JDialog> setUp, String buttonText) {
        // Polls every 50 ms with no time limit until a showing JDialog with the title appears; if
        // several match, the last one in getWindows wins.
        Thread thread = new Thread(() -> {
            try {
                JDialog dialog = null;
                while (dialog == null) {
                    Thread.sleep(50);
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                            dialog = (JDialog) w;
                        }
                    }
                }
                // The option pane resets its value once the dialog's shown event is handled.
                Thread.sleep(200);
                JDialog shown = dialog;
                // Swing components are touched only on the event thread; invokeAndWait keeps the
                // setup ahead of the click. An exception here ends just this background thread, so
                // the test sees it only through what promptForOptions does next.
                SwingUtilities.invokeAndWait(() -> {
                    setUp.accept(shown);
                    button(shown, buttonText).doClick();
                });
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // A daemon thread still waiting for a dialog that never shows does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private static String runId(UMAP plugin) {
        // The run id is the name after its fixed prefix, so UMAP_ID_AB12 gives AB12.
        return plugin.getName().substring("UMAP_ID_".length());
    }

    private static String key(UMAP plugin, String name) {
        // Settings are stored with the run id appended to their names: with run id AB12,
        // n_neighbors is read as n_neighborsAB12.
        return name + runId(plugin);
    }

    @Test
    public void nameIsFixedAndIconFound() {
        UMAP plugin = new UMAP();
        String name = plugin.getName();
        // The name must be the prefix plus four upper-case letters or digits and must not change
        // between calls.
        assertTrue(name, name.matches("UMAP_ID_[A-Z0-9]{4}"));
        assertEquals(name, plugin.getName());
        assertEquals("1.0", plugin.getVersion());
        assertTrue(plugin.getIcon().getIconWidth() > 0);
    }

    @Test
    public void flowJoDialogKeepsChoices() {
        UMAP plugin = new UMAP();
        SElement query = query(plugin, PARAMETERS);
        // The compensated names carry labels such as FITC-A :: CD3, yet the test expects the plain
        // names back from getParameters.
        query.setString("compensatedParameters", "FSC-A,SSC-A,FITC-A :: CD3,PE-A :: CD19");
        answer("UMAP Plugin", (d) -> {
            // Selects rows 0 and 2 of PARAMETERS, FSC-A and FITC-A, the list asserted below.
            find(d, JList.class).get(0).setSelectedIndices(new int[]{0, 2});
            find(d, JComboBox.class).get(0).setSelectedItem("Cosine");
            find(d, RangedIntegerTextField.class).get(0).setText("7");
            find(d, RangedDoubleTextField.class).get(0).setText("0.25");
        }, "OK");
        assertTrue(plugin.promptForOptions(query, new ArrayList<>(PARAMETERS)));
        assertEquals(Arrays.asList("FSC-A", "FITC-A"), plugin.getParameters());
        SElement saved = plugin.getElement();
        // The metric chosen as Cosine in the combo box is saved in lower case.
        assertEquals("cosine", saved.getString(key(plugin, "distanceMetric")));
        assertEquals(7, saved.getInt(key(plugin, "n_neighbors")));
        assertEquals(0.25, saved.getDouble(key(plugin, "min_dist"), 0), 1e-9);

        // A second prompt on the same plug-in answered with Cancel must give false.
        answer("UMAP Plugin", (d) -> { }, "Cancel");
        assertFalse(plugin.promptForOptions(query, new ArrayList<>(PARAMETERS)));
    }

    @Test
    public void cancelledDirectoryRejectsPrompt() {
        UMAP plugin = new UMAP();
        // Three dialogs in a chain: the options dialog opens the directory chooser, whose Cancel
        // leads to a message; a refused prompt must save no output directory.
        answer("UMAP Plugin", (d) -> button(d, "Change Output Directory").doClick(), "OK");
        answer("Select Directory", (d) -> { }, "Cancel");
        answer("Message", (d) -> { }, "OK");
        assertFalse(plugin.promptForOptions(query(plugin, PARAMETERS), new ArrayList<>(PARAMETERS)));
        assertNull(plugin.getElement().getString(key(plugin, "selectedOutputFile")));
    }

    @Test
    public void seqGeqDialogKeepsChoicesWithCellId() {
        System.setProperty("host.app", "SeqGeq");
        UMAP plugin = new UMAP();
        SElement query = query(plugin, PARAMETERS);
        // In SeqGeq mode the choice goes through ParameterSelectionPanel, and CellId is appended
        // after the chosen names.
        answer("UMAP Plugin", (d) -> find(d, ParameterSelectionPanel.class).get(0).setSelectedParameters(Arrays.asList("SSC-A", "PE-A")), "OK");
        assertTrue(plugin.promptForOptions(query, new ArrayList<>(PARAMETERS)));
        assertEquals(Arrays.asList("SSC-A", "PE-A", "CellId"), plugin.getParameters());

        // The plug-in's own list, CellId included, is passed back in; after selecting all, CellId
        // still appears once, at the end.
        answer("UMAP Plugin", (d) -> button(d, "Select all parameters").doClick(), "OK");
        assertTrue(plugin.promptForOptions(query, new ArrayList<>(plugin.getParameters())));
        assertEquals(Arrays.asList("FSC-A", "SSC-A", "FITC-A", "PE-A", "CellId"), plugin.getParameters());
    }

    @Test
    public void flowJoRunWritesToChosenDirectory() throws IOException {
        UMAP plugin = new UMAP();
        String id = runId(plugin);
        File chosen = tmp.newFolder("chosen");
        File hostFolder = tmp.newFolder("host");
        SElement query = query(plugin, PARAMETERS);
        answer("UMAP Plugin", (d) -> button(d, "Change Output Directory").doClick(), "OK");
        // Choosing the folder in the chooser makes it the run's output directory instead of the
        // host's folder.
        answer("Select Directory", (d) -> find(d, JFileChooserMV.class).get(0).setSelectedFile(chosen), "OK");
        assertTrue(plugin.promptForOptions(query, new ArrayList<>(PARAMETERS)));
        // Kept from before the run, so it still describes a confirmed run that has not finished
        // yet, which the last part of this test relies on.
        SElement confirmed = plugin.getElement();

        List<String> lines = population();
        File export = HostExample.exportPopulation(lines, plugin, new File(hostFolder, "export.csv"));
        // The stub PopNode.open prints the graph spec, so stdout is captured to check the graph
        // window; the finally restores it even when the run throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        ExternalAlgorithmResults results;
        try {
            results = plugin.invokeAlgorithm(query, export, hostFolder);
        } finally {
            System.setOut(stdout);
        }

        File umapResults = new File(chosen, "Results_UMAP_" + id + ".csv");
        List<String> embedding = Files.readAllLines(umapResults.toPath());
        assertEquals("UMAP_X_" + id + ",UMAP_Y_" + id, embedding.get(0));
        // One header plus one row per exported event, the same count as the population file.
        assertEquals(lines.size(), embedding.size());
        embedding.subList(1, embedding.size()).forEach((row) -> Arrays.stream(row.split(","))
                .forEach((v) -> assertTrue(row, Double.isFinite(Double.parseDouble(v)))));

        // One row per sample event, zeros where the event was not exported.
        List<String> merged = Files.readAllLines(new File(chosen, "Lymphocytes.sample1.EPA.csv").toPath());
        // 71 is the header plus one row for each of the sample's 70 events.
        assertEquals(71, merged.size());
        List<String> exported = new ArrayList<>();
        // Column 4 of the population file holds each event's number.
        lines.subList(1, lines.size()).forEach((l) -> exported.add(l.split(",")[4]));
        for (int event = 1; event <= 70; event++) {
            String row = merged.get(event);
            // An exported event's row starts with its number, e.g. 5,...; an event not in the
            // export is all zeros in three columns.
            assertTrue(row, exported.contains("" + event) ? row.startsWith(event + ",") : row.equals("0.0,0.0,0.0"));
        }

        // The run registers its derived-parameter file under the name plugin, and that file must
        // sit in the chosen folder.
        File derived = results.getClusterParameters().get("plugin");
        assertEquals(chosen, derived.getParentFile());
        List<String> derivedLines = Files.readAllLines(derived.toPath());
        assertEquals(embedding.get(0), derivedLines.get(0));
        assertEquals(71, derivedLines.size());
        assertEquals("Finished UMAP.", results.getWorkspaceString());
        // The graph window opens on the parent gate with the run's two embedding axes.
        assertTrue(printed.toString(), printed.toString().contains("Graph window on Lymphocytes: <GraphSpec xAxis=\"UMAP_X_" + id
                + "\" yAxis=\"UMAP_Y_" + id + "\""));
        assertTrue(printed.toString().contains("type=\"Pseudocolor\""));
        assertFalse(new File(hostFolder, umapResults.getName()).exists());

        // A finished run is neither offered again nor run again.
        assertFalse(plugin.promptForOptions(query, new ArrayList<>(PARAMETERS)));
        // The result file is deleted first so that its absence after the second run proves nothing
        // was written again.
        assertTrue(umapResults.delete());
        results = plugin.invokeAlgorithm(query, export, hostFolder);
        assertNull(results.getWorkspaceString());
        assertFalse(umapResults.exists());

        // Restored with debug off, the run merges the export before it deletes it.
        confirmed.setBool(key(plugin, "debug"), false);
        UMAP quiet = new UMAP();
        quiet.setElement(confirmed);
        // The first 13 lines are the header and 12 events, a small export for a fast run.
        File quietExport = HostExample.exportPopulation(lines.subList(0, 13), quiet, new File(hostFolder, "quiet.csv"));
        assertEquals("Finished UMAP.", quiet.invokeAlgorithm(query, quietExport, hostFolder).getWorkspaceString());
        // With debug off the export file is gone after the run.
        assertFalse(quietExport.exists());
    }

    @Test
    public void seqGeqRunReturnsCellIdsAndEmbedding() throws IOException {
        System.setProperty("host.app", "SeqGeq");
        UMAP plugin = new UMAP();
        String id = runId(plugin);
        SElement query = query(plugin, PARAMETERS);
        answer("UMAP Plugin", (d) -> { }, "OK");
        assertTrue(plugin.promptForOptions(query, new ArrayList<>(PARAMETERS)));

        List<String> lines = population();
        File export = HostExample.exportPopulation(lines, plugin, tmp.newFile("export.csv"));
        // The SeqGeq run returns its result file itself, in the output folder it was given.
        ExternalAlgorithmResults results = plugin.invokeAlgorithm(query, export, tmp.getRoot());
        assertEquals(new File(tmp.getRoot(), "Results_UMAP_" + id + ".csv"), results.getCSVFile());
        List<String> rows = Files.readAllLines(results.getCSVFile().toPath());
        assertEquals("CellId,UMAP_X_" + id + ",UMAP_Y_" + id, rows.get(0));
        assertEquals(lines.size(), rows.size());
        // The first data row must begin with the event's CellId, column 5 of the population file.
        assertTrue(rows.get(1), rows.get(1).startsWith(lines.get(1).split(",")[5] + ","));
    }

    @Test
    public void runBeforeConfirmedDialogIsRefused() throws IOException {
        UMAP plugin = new UMAP();
        // No dialog was confirmed, so the run must return empty results and write nothing into the
        // folder.
        ExternalAlgorithmResults results = plugin.invokeAlgorithm(query(plugin, PARAMETERS), new File("example/population.csv"), tmp.getRoot());
        assertNull(results.getWorkspaceString());
        assertNull(results.getCSVFile());
        assertTrue(results.getClusterParameters().isEmpty());
        assertEquals(0, tmp.getRoot().list().length);
    }

    @Test
    public void settingsComeBackInNewSession() {
        UMAP saved = new UMAP();
        answer("UMAP Plugin", (d) -> {
            // Rows 1 and 3 are SSC-A and PE-A, the parameters the restored plug-in must report.
            find(d, JList.class).get(0).setSelectedIndices(new int[]{1, 3});
            find(d, JComboBox.class).get(0).setSelectedItem("Manhattan");
            find(d, RangedIntegerTextField.class).get(0).setText("9");
        }, "OK");
        assertTrue(saved.promptForOptions(query(saved, PARAMETERS), new ArrayList<>(PARAMETERS)));
        SElement element = saved.getElement();

        new UMAP().getName(); // another node, or a new session's plug-in, takes its own run id
        // Making another plug-in must leave the settings saved by this one unchanged.
        assertEquals(element.toString(), saved.getElement().toString());
        UMAP restored = new UMAP();
        restored.setElement(element);
        // The restored plug-in takes the saved run id, not a new one.
        assertEquals(saved.getName(), restored.getName());
        assertEquals(Arrays.asList("SSC-A", "PE-A"), restored.getParameters());
        assertEquals(element.toString(), restored.getElement().toString());
    }

    @Test
    public void everyListedMetricRuns() throws IOException {
        // Header plus 12 events, with two parameters, keeps each of the 21 runs small.
        List<String> lines = population().subList(0, 13);
        List<String> twoParameters = Arrays.asList("FSC-A", "SSC-A");
        for (String metric : Arrays.asList("Euclidean", "Manhattan", "Chebyshev", "Minkowski", "Canberra", "Braycurtis",
                "Mahalanobis", "Wminkowski", "Seuclidean", "Cosine", "Correlation", "Haversine", "Hamming", "Jaccard", "Dice",
                "Russelrao", "Kulsinski", "Rogerstanimoto", "Sokalmichener", "Sokalsneath", "Yule")) {
            UMAP plugin = new UMAP();
            SElement query = query(plugin, twoParameters);
            answer("UMAP Plugin", (d) -> {
                find(d, JComboBox.class).get(0).setSelectedItem(metric);
                // Five neighbours stays below the 12 exported events.
                find(d, RangedIntegerTextField.class).get(0).setText("5");
            }, "OK");
            assertTrue(plugin.promptForOptions(query, new ArrayList<>(twoParameters)));
            // Each listed metric name is saved in lower case, e.g. Braycurtis as braycurtis.
            assertEquals(metric.toLowerCase(), plugin.getElement().getString(key(plugin, "distanceMetric")));
            File folder = tmp.newFolder(metric);
            File export = HostExample.exportPopulation(lines, plugin, new File(folder, "export.csv"));
            // Each metric gets its own folder, so no run finds another run's files.
            assertEquals(metric, "Finished UMAP.", plugin.invokeAlgorithm(query, export, folder).getWorkspaceString());
        }
    }
}
