/*
 * Drives one run from the command line. It resolves the transport and consumer classes, then
 * handles each attach name: it opens fresh client transports, loads the agent jar into that JVM
 * with the arguments as a string, and drains one queue that background threads fill. Messages are
 * routed by type. Closing markers and transport failures count transports down, CommandResults
 * become per-command errors, and anything else goes to every consumer.
 */
package com.ibm.rdci.surgery;

import com.ibm.rdci.surgery.util.ClosingMessage;
import com.ibm.rdci.surgery.util.CommandLineArguments;
import com.ibm.rdci.surgery.util.CommandResults;
import com.sun.tools.attach.VirtualMachine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The command line client: attaches to each JVM, loads surgery.jar into it as an agent and hands
 * what the agent sends to the consumers.
 */
public class SurgeryClient {

    /**
     * Runs the client with the command line arguments.
     */
    public static void main(String[] argv) throws Exception {
        CommandLineArguments args = CommandLineArguments.parse(argv);
        List<Class<?>> transportClasses = findAll(args, args.Transports, "transport");
        // Both lookups run before the Messages check, so an unknown transport or consumer name
        // ends the run with its error text.
        List<Class<?>> consumerClasses = findAll(args, args.Consumers, "consumer");
        if (args.Messages.size() > 0) {
            for (String message : args.Messages) {
                System.out.print(message);
            }
            return;
        }

        List<ISurgeryTransportConsumer> consumers = new ArrayList<ISurgeryTransportConsumer>();
        for (Class<?> cls : consumerClasses) {
            consumers.add((ISurgeryTransportConsumer) cls.newInstance());
        }

        // JVMs are handled one after another, and a failure with one is reported while the next
        // attach name still runs.
        for (String attachName : args.AttachNames) {
            List<ISurgeryTransport> transports = new ArrayList<ISurgeryTransport>();
            BlockingQueue<Object> messages = new LinkedBlockingQueue<Object>();
            try {
                // Received in the background, as the agent may send more than a socket buffers
                // while loadAgent blocks.
                for (Class<?> cls : transportClasses) {
                    ISurgeryTransport transport = (ISurgeryTransport) cls.newInstance();
                    // Must come before args.toString() in loadAgent, as openClient may change
                    // args, such as the port the agent connects to.
                    transport.openClient(args);
                    transports.add(transport);
                    receiveInBackground(transport, messages);
                }

                VirtualMachine vm = VirtualMachine.attach(attachName);
                try {
                    vm.loadAgent(args.JarPath, args.toString());
                } finally {
                    // Detached even when loadAgent throws; whatever the receivers queued stays for
                    // the loop below.
                    vm.detach();
                }

                // Each transport ends with the agent's ClosingMessage, or with what broke it.
                int open = transports.size();
                while (open > 0) {
                    Object message = messages.take();
                    if (message instanceof ClosingMessage) {
                        open--;
                    }
                    else if (message instanceof Throwable) {
                        open--;
                        // A transport failure is not tied to one command, so it is reported under
                        // the joined command names from getCommands.
                        handleError(consumers, args.getCommands(), (Throwable) message);
                    }
                    else if (message instanceof CommandResults) {
                        for (Map.Entry<String, Object> result : ((CommandResults) message).Map.entrySet()) {
                            // Each failure the agent collected is reported under its own command's
                            // name.
                            handleError(consumers, result.getKey(), (Throwable) result.getValue());
                        }
                    }
                    else {
                        for (ISurgeryTransportConsumer consumer : consumers) {
                            consumer.receive((Serializable) message);
                        }
                    }
                }
            } catch (Exception e) {
                // Covers opening transports, attaching and loading; SurgeryIT expects an
                // unreachable PID to surface here as an IOException under all command names.
                handleError(consumers, args.getCommands(), e);
            } finally {
                for (ISurgeryTransport transport : transports) {
                    transport.close();
                }
            }
        }
    }

    /**
     * Finds the class of each name; a name that finds nothing adds an error to args.Messages.
     */
    private static List<Class<?>> findAll(CommandLineArguments args, List<String> names, String kind) throws Exception {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (String name : names) {
            Class<?> cls = args.ClassFinder.find(name);
            if (cls == null) {
                args.usage("Could not find " + kind + " " + name);
            }
            // A missing class still adds null, which main never uses because usage leaves a
            // message and main returns first.
            classes.add(cls);
        }
        return classes;
    }

    private static void receiveInBackground(final ISurgeryTransport transport, final BlockingQueue<Object> messages) {
        Thread receiver = new Thread() {
            public void run() {
                try {
                    Serializable message;
                    do {
                        message = transport.receive();
                        messages.add(message);
                    } while (!(message instanceof ClosingMessage));
                } catch (Throwable t) {
                    // A failure is queued as the Throwable itself, which main counts as that
                    // transport's end.
                    messages.add(t);
                }
            }
        };
        // Daemon so that a receiver still blocked on a transport does not keep the client JVM
        // alive.
        receiver.setDaemon(true);
        receiver.start();
    }

    private static void handleError(List<ISurgeryTransportConsumer> consumers, String command, Throwable t) {
        if (consumers.size() == 0) {
            // With no consumers the failure would otherwise be lost, so its stack trace is
            // printed.
            t.printStackTrace();
        }
        for (ISurgeryTransportConsumer consumer : consumers) {
            consumer.handleError(command, t);
        }
    }
}
