// Stand-in for the host application's API: the host's set of parameters.
package com.flowjo.lib.parameters;

import java.util.List;

public interface ParameterSetMgrInterface {

    List<String> getParameterNames();
}
