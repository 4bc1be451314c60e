package com.ibm.rdci.surgery;

/**
 * A command that the agent runs inside the target JVM.
 */
public interface ISurgeryCommand extends IDescriptionProvider {
    /**
     * Runs the command with the arguments that the command line parser did not recognize.
     */
    void run(ISurgeryConnection connection, String[] args) throws SurgeryException;
}
