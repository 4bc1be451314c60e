package com.ibm.rdci.surgery;

/**
 * A plug-in command that SurgeryIT packs into a JAR of its own.
 */
public class PluginCommand implements ISurgeryCommand {
    @Override
    public String getDescription() {
        return "Sends a line from a plug-in.";
    }

    @Override
    public void run(ISurgeryConnection connection, String[] args) {
        // The test looks for this exact text in the client's output.
        connection.printAndSend("Hello from a plug-in");
    }
}
