// Stand-in for the host application's API: what a plug-in's run hands back, kept for the host to read.
package com.treestar.lib.core;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExternalAlgorithmResults {

    private String errorMessage;
    private String workspaceString;
    private File csvFile;
    private final Map<String, File> clusterParameters = new LinkedHashMap<>();

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setWorkspaceString(String workspaceString) {
        this.workspaceString = workspaceString;
    }

    public String getWorkspaceString() {
        return workspaceString;
    }

    public void setCSVFile(File csvFile) {
        this.csvFile = csvFile;
    }

    public File getCSVFile() {
        return csvFile;
    }

    public void addClusterParameter(String name, File file) {
        clusterParameters.put(name, file);
    }

    public Map<String, File> getClusterParameters() {
        return clusterParameters;
    }
}
