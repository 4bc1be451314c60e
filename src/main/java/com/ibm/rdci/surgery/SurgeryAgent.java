/*
 * Runs inside the target JVM. agentmain rebuilds the client's arguments, opens each named
 * transport and runs each named command in turn. It then sends one CommandResults of failures and
 * a ClosingMessage before closing the transports. Commands reach the agent only through
 * ISurgeryConnection, whose printAndSend writes to the target's standard output and to every
 * transport that opened.
 */
package com.ibm.rdci.surgery;

import com.ibm.rdci.surgery.util.ClosingMessage;
import com.ibm.rdci.surgery.util.CommandLineArguments;
import com.ibm.rdci.surgery.util.CommandResults;

import java.io.IOException;
import java.io.Serializable;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;

/**
 * The agent that the client loads into the target JVM; it runs the commands there.
 */
public class SurgeryAgent implements ISurgeryConnection {
    private Instrumentation instrumentation;
    /**
     * Holds only transports whose openAgent succeeded; send and the final close walk this list.
     */
    private List<ISurgeryTransport> transports = new ArrayList<ISurgeryTransport>();

    private SurgeryAgent(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    /**
     * Entry point when the agent is loaded; agentArgs is the client's CommandLineArguments.toString().
     */
    public static void agentmain(String agentArgs, Instrumentation instrumentation) {
        CommandLineArguments args = CommandLineArguments.parse(agentArgs.split(" "), true);
        // Messages left by parsing are printed in the target and the agent stops there, opening no
        // transport and running no command.
        if (args.Messages.size() > 0) {
            for (String message : args.Messages) {
                System.out.print(message);
            }
            return;
        }

        SurgeryAgent agent = new SurgeryAgent(instrumentation);
        for (String name : args.Transports) {
            try {
                ISurgeryTransport transport = (ISurgeryTransport) args.ClassFinder.find(name).newInstance();
                transport.openAgent(args);
                // Added only after openAgent returns, so a transport that failed to open is
                // neither sent to nor closed; the loop goes on with the next name.
                agent.transports.add(transport);
            } catch (Throwable t) {
                System.err.println("Could not open transport " + name);
                t.printStackTrace();
            }
        }

        // Failures are collected under the command's name and sent once all commands have run.
        CommandResults results = new CommandResults();
        for (String name : args.Commands) {
            try {
                Class<?> command = args.ClassFinder.find(name);
                if (command == null) {
                    throw new SurgeryException("Could not find command " + name);
                }
                ((ISurgeryCommand) command.newInstance()).run(agent, args.getUnparsedArguments());
            } catch (Throwable t) {
                // Any Throwable, including a failed cast for a class that is not a command, is
                // kept under that name and the next command still runs.
                results.Map.put(name, t);
            }
        }

        // Sent even when empty, and before the ClosingMessage, since the client's receiver for a
        // transport stops once it reads that marker.
        agent.send(results);
        agent.send(new ClosingMessage());
        for (ISurgeryTransport transport : agent.transports) {
            try {
                transport.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void send(Serializable message) {
        for (ISurgeryTransport transport : transports) {
            try {
                // Each transport is tried on its own, so an IOException on one is printed and the
                // others still get the message.
                transport.send(message);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void printAndSend(String message) {
        System.out.println(message);
        send(message);
    }

    @Override
    public Instrumentation getInstrumentation() {
        return instrumentation;
    }
}
