/*
 * Wraps a list of ClientStrategyException entries, each under the entry name
 * "client_strategy_exception".
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "client_strategy_exceptions")
public class ClientStrategyExceptions implements java.io.Serializable {

    /**
     * Null by default. The getter returns the list itself, so edits made through it change this
     * object.
     */
    @ElementList(entry = "client_strategy_exception", order = 1)
    protected List<ClientStrategyException> clientStrategyExceptions;


    public List<ClientStrategyException> getClientStrategyExceptions() {
        return clientStrategyExceptions;
    }

    public void setClientStrategyExceptions(List<ClientStrategyException> clientStrategyExceptions) {
        this.clientStrategyExceptions = clientStrategyExceptions;
    }

}
