package com.ibm.rdci.surgery;

import java.io.Serializable;

/**
 * Takes the messages that the client receives over the transports.
 */
public interface ISurgeryTransportConsumer extends IDescriptionProvider {
    /**
     * Handles a message sent by the agent.
     */
    void receive(Serializable message);

    /**
     * Handles the failure of the named command, or commands.
     */
    void handleError(String command, Throwable t);
}
