package com.ibm.rdci.surgery;

import com.ibm.rdci.surgery.util.CommandLineArguments;

import java.io.IOException;
import java.io.Serializable;

/**
 * Carries messages from the agent to the client.
 */
public interface ISurgeryTransport extends IDescriptionProvider {
    /**
     * Opens the client's side; it may change the arguments that are then handed to the agent.
     */
    void openClient(CommandLineArguments args) throws IOException;

    /**
     * Opens the agent's side with the arguments the client handed on.
     */
    void openAgent(CommandLineArguments args) throws IOException;

    /**
     * Sends a message from the agent.
     */
    void send(Serializable message) throws IOException;

    /**
     * Blocks until the client receives the next message.
     */
    Serializable receive() throws IOException, ClassNotFoundException;

    /**
     * Closes this side.
     */
    void close() throws IOException;
}
