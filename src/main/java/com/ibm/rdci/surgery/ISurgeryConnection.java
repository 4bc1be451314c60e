package com.ibm.rdci.surgery;

import java.lang.instrument.Instrumentation;

/**
 * The agent's side of a run, handed to each command.
 */
public interface ISurgeryConnection {
    /**
     * Prints the message in the target JVM and sends it to every open transport.
     */
    void printAndSend(String message);

    /**
     * The instrumentation that the target JVM handed to the agent.
     */
    Instrumentation getInstrumentation();
}
