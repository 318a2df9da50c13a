// Stand-in for the host application's API: the running host. Its name comes from the system property host.app (FlowJo or SeqGeq).
package com.treestar.flowjo.application.workspace.manager;

public class FJApplication {

    private static final FJApplication instance = new FJApplication();

    public static FJApplication getInstance() {
        return instance;
    }

    public String getAppName() {
        return System.getProperty("host.app", "FlowJo");
    }
}
