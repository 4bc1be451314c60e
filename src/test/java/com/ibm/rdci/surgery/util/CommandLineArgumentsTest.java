package com.ibm.rdci.surgery.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CommandLineArgumentsTest {

    @Test
    void optionsIgnoreCaseAndUnknownOptionsKeepTheirValue() {
        // "--PID", with two dashes and mixed case, must still be read as the PID option; unknown
        // options, their values and bare words stay unparsed in order.
        CommandLineArguments args = CommandLineArguments.parse(new String[] { "--PID", "12", "-Command", "X", "-depth", "3", "pos", "-last" });
        assertEquals(Arrays.asList("12"), args.AttachNames);
        assertEquals(Arrays.asList("X"), args.Commands);
        assertEquals(Arrays.asList("-depth", "3", "pos", "-last"), Arrays.asList(args.getUnparsedArguments()));
        assertEquals(0, args.Messages.size());
    }

    @Test
    void commandIsRequiredOnBothSidesAndPidOnlyOnTheClient() {
        // Passing true parses as the agent, which needs a command but no PID.
        assertTrue(CommandLineArguments.parse(new String[] { "-pid", "12" }, true).Messages.get(0).startsWith("ERROR: At least one command"));
        assertTrue(CommandLineArguments.parse(new String[] { "-command", "X" }).Messages.get(0).startsWith("ERROR: At least one PID"));
        assertEquals(0, CommandLineArguments.parse(new String[] { "-command", "X" }, true).Messages.size());
    }

    @Test
    void theAgentParsesWhatTheClientHandsOn() {
        CommandLineArguments client = CommandLineArguments.parse(new String[] { "-verbose", "-command", "A", "-command", "B", "-pid", "12", "-transport", "T", "-consumer", "C",
                "-surgeryjar", "/x/surgery.jar", "-extracp", "/x/plugin.jar", "-socket", "5000", "-depth", "3" });
        // The client's toString output is split on single spaces, so none of the values here may
        // hold a space.
        CommandLineArguments agent = CommandLineArguments.parse(client.toString().split(" "), true);
        assertTrue(agent.Verbose);
        assertEquals(Arrays.asList("A", "B"), agent.Commands);
        assertEquals(Arrays.asList("T"), agent.Transports);
        assertEquals(Arrays.asList("C"), agent.Consumers);
        assertEquals("/x/surgery.jar", agent.JarPath);
        assertTrue(agent.ExtraClasspath.contains("/x/plugin.jar"));
        assertEquals(5000, agent.StartingSocket);
        assertEquals(client.ExecutionID, agent.ExecutionID);
        // The client's own PID is handed on in toString, and both sides run in this JVM here.
        assertEquals(ProcessHandle.current().pid(), agent.ClientPID);
        assertEquals(Arrays.asList("-depth", "3"), Arrays.asList(agent.getUnparsedArguments()));
        // PIDs are not handed on to the agent.
        assertEquals(0, agent.AttachNames.size());
    }
}
