// Example host: plays the host application's part for the UMAP plug-in, on the host API stand-in
// in stubs/. Arguments: population export (CSV), the sample's total event count, output folder,
// and the mode, FlowJo (default) or SeqGeq.

import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import logic.UMAP;

public class HostExample {

    public static void main(String[] args) throws IOException {
        File outputFolder = new File(args[2]);
        outputFolder.mkdirs();
        // The mode goes into the system property host.app, which FJApplication.getAppName reads;
        // it is set first, ahead of any call on the plug-in.
        System.setProperty("host.app", args.length > 3 ? args[3] : "FlowJo");
        List<String> lines = Files.readAllLines(new File(args[0]).toPath());
        // The header row gives the parameter names; it is copied into an ArrayList because the
        // fixed-size list from Arrays.asList would throw UnsupportedOperationException on the
        // removals below.
        List<String> parameters = new ArrayList<>(Arrays.asList(lines.get(0).split(",")));
        // Bookkeeping columns are not offered as parameters; remove(Object) drops only the first
        // match and leaves the list as it is when the name is absent.
        parameters.remove("EventNumberDP");
        parameters.remove("CellId");

        UMAP plugin = new UMAP();
        System.out.println("Plug-in " + plugin.getName() + " " + plugin.getVersion() + ", icon " + (plugin.getIcon() != null ? "found" : "missing"));
        // The event count must parse as an int, else NumberFormatException ends the program. The
        // path puts the plug-in node under a gate named Lymphocytes, as in
        // Lymphocytes/UMAP_ID_AB12.
        SElement query = queryElement(new File(args[0]).getName(), Integer.parseInt(args[1]), parameters, "Lymphocytes/" + plugin.getName());
        // The plug-in gets a copy of the names, so nothing it does to that list reaches
        // parameters; a false answer ends the program before anything is exported.
        if (!plugin.promptForOptions(query, new ArrayList<>(parameters))) {
            System.out.println("Options cancelled.");
            System.exit(0);
        }
        // The export comes after the options because it writes the columns the plug-in reports
        // from getParameters, which depend on the choices just made.
        File export = exportPopulation(lines, plugin, new File(outputFolder, "export.csv"));
        ExternalAlgorithmResults results = plugin.invokeAlgorithm(query, export, outputFolder);
        System.out.println("Workspace string: " + results.getWorkspaceString());
        System.out.println("CSV file: " + results.getCSVFile());
        System.out.println("Cluster parameters: " + results.getClusterParameters());
        System.out.println("Error message: " + results.getErrorMessage());

        // The saved element is loaded into a fresh plug-in, as on reopening a workspace, and the
        // printed name shows whether the run id came back with it.
        SElement saved = plugin.getElement();
        System.out.println("Saved element: " + saved);
        UMAP restored = new UMAP();
        restored.setElement(saved);
        System.out.println("Restored name: " + restored.getName());
        // exit ends the JVM even while threads started by the Swing dialogs are still alive.
        System.exit(0);
    }

    // The query element that the host hands the plug-in: the sample and the plug-in node's path.
    public static SElement queryElement(String sampleName, int numTotalEvents, List<String> parameters, String path) {
        // The attributes and the ExternalPopNode child match what FJPluginHelper and PluginHelper
        // read back; the parameters are stored as one comma-joined string.
        SElement query = new SElement("FcmlQuery");
        query.setString("sampleName", sampleName);
        query.setInt("numTotalEvents", numTotalEvents);
        query.setString("parameters", String.join(",", parameters));
        SElement popNode = new SElement("ExternalPopNode");
        popNode.setString("path", path);
        query.addContent(popNode);
        return query;
    }

    // Exports the plug-in's parameters of the population, with EventNumberDP in FlowJo mode.
    public static File exportPopulation(List<String> lines, UMAP plugin, File file) throws IOException {
        List<String> header = Arrays.asList(lines.get(0).split(","));
        List<String> columns = new ArrayList<>(plugin.getParameters());
        // In SeqGeq mode only the plug-in's own columns are written; in FlowJo mode EventNumberDP
        // goes last.
        if (!UMAP.isSeqGeq()) {
            columns.add("EventNumberDP");
        }
        try (PrintWriter out = new PrintWriter(file)) {
            for (String line : lines) {
                List<String> cells = Arrays.asList(line.split(","));
                List<String> row = new ArrayList<>();
                // The header row goes through this loop too, so the first output line names the
                // chosen columns in their new order. With header A,B,C and columns C,A, each line
                // yields its third cell, then its first. A column missing from the header gives
                // indexOf -1, and get then throws IndexOutOfBoundsException.
                columns.forEach((c) -> row.add(cells.get(header.indexOf(c))));
                out.println(String.join(",", row));
            }
        }
        return file;
    }
}
