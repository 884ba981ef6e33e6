/* Stand-in for the maker's WWT server library (see README): only what the program calls. */
package de.seldelia.wwt.logic.servlet.dataOut.rpc;

public final class SimpleXMLRPCCallFactory {

    private SimpleXMLRPCCallFactory() {
    }

    public static SimpleXMLRPCCall createCall() {
        return new SimpleXMLRPCCall();
    }
}
