/* Stand-in for the maker's WWT server library (see README): only what the program calls. */
package de.seldelia.wwt.logic.servlet.dataOut.rpc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A call of a server method with named parameters; sent by {@link SimpleXMLRPCClient}.
 */
public class SimpleXMLRPCCall {

    private String method;
    private final Map<String, Object> parameters = new LinkedHashMap<>();

    SimpleXMLRPCCall() {
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void addParameter(String name, Object value) {
        parameters.put(name, value);
    }

    String getMethod() {
        return method;
    }

    Map<String, Object> getParameters() {
        return parameters;
    }
}
