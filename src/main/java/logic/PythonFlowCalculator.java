package logic;

import com.treestar.lib.file.FJFileRef;
import com.treestar.lib.file.FJFileRefFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns the merged UMAP file into the derived-parameter file handed to the host
 */
public class PythonFlowCalculator {

    // Writes the merged file without its EventNumberDP column, header first, then at most numExport
    // rows, to "<sample>.DerivedParameters.csv" in outputFolder.
    public FJFileRef generateDerivedParameterCSVFile(FJFileRef csvFile, int numExport, String sampleName, String outputFolder) throws IOException {
        File outFile = new File(outputFolder, sampleName + ".DerivedParameters.csv");
        try (BufferedReader input = new BufferedReader(new FileReader(csvFile.getLocalFile()));
                Writer output = new BufferedWriter(new FileWriter(outFile))) {
            String line = input.readLine();
            // The index comes from the header only. It is -1 when the file has no EventNumberDP
            // column, and then every column is kept. An empty file makes line null, and split
            // throws.
            int eventNumColumnIndex = Arrays.asList(line.split(",")).indexOf("EventNumberDP");
            // Row 0 is the header, so at most numExport + 1 lines are written: 70 events give 71
            // lines.
            for (int row = 0; line != null && row <= numExport; row++) {
                // The limit -1 keeps trailing empty cells, so every row keeps its full width and
                // the removed index hits the same column in each row.
                List<String> columns = new ArrayList<>(Arrays.asList(line.split(",", -1)));
                if (eventNumColumnIndex >= 0) {
                    // An int argument selects the positional remove, not removal by value.
                    columns.remove(eventNumColumnIndex);
                }
                output.write(String.join(",", columns) + "\n");
                line = input.readLine();
            }
        }
        return FJFileRefFactory.make(outFile.getAbsolutePath());
    }
}
