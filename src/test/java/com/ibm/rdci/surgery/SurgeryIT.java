/*
 * Integration tests that run the built client jar as separate processes against JVMs started once
 * for the class. Those are two plain Target JVMs and a host JVM from stub-host.jar running in a
 * fresh temp directory. A daemon thread gathers each started JVM's output into its own
 * StringBuffer, so a test can check what the target printed as well as what the client printed.
 * surgery and run block until the client exits and record its exit code in status.
 */
package com.ibm.rdci.surgery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the packaged target/surgery.jar as a user does, against JVMs that the test starts.
 */
class SurgeryIT {
    static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    /**
     * Every process started here, destroyed after all tests.
     */
    static final List<Process> started = new ArrayList<Process>();
    /**
     * StringBuffer, not StringBuilder, because collector threads append while tests read.
     */
    static StringBuffer target = new StringBuffer();
    static StringBuffer other = new StringBuffer();
    static StringBuffer host = new StringBuffer();
    static File hostDirectory;
    static String targetPid;
    static String otherPid;
    static String hostPid;
    /**
     * Exit code of the last command that run started, checked by versionPrintsTheJarsVersion.
     */
    static int status;

    /**
     * A plain target JVM.
     */
    public static class Target {
        public static void main(String[] args) throws Exception {
            // start waits for this line, so a test does not attach before the JVM's main has
            // begun.
            System.out.println("ready");
            Thread.sleep(Long.MAX_VALUE);
        }
    }

    @BeforeAll
    static void startTargets() throws Exception {
        targetPid = start(target, null, JAVA, "-cp", "target/test-classes", Target.class.getName());
        otherPid = start(other, null, JAVA, "-cp", "target/test-classes", Target.class.getName());
        hostDirectory = Files.createTempDirectory("stub-host").toFile();
        // The host runs in its own directory so that dumpsOnlyWhereTheDumpApiIs can count the
        // files written there.
        hostPid = start(host, hostDirectory, JAVA, "-jar", new File("stubs/target/stub-host.jar").getAbsolutePath(), "cell\\node\\test", "test.bundle");
    }

    @AfterAll
    static void stopTargets() {
        for (Process process : started) {
            process.destroyForcibly();
        }
    }

    /**
     * Starts a JVM in the directory, collects its output and waits for its first line.
     */
    static String start(final StringBuffer output, File directory, String... command) throws Exception {
        // Standard error merges into standard output so one reader sees both; a null directory
        // keeps the test's working directory.
        Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
        started.add(process);
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Blocks until the JVM prints its first line.
        output.append(reader.readLine()).append('\n');
        Thread collector = new Thread() {
            public void run() {
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        output.append(line).append('\n');
                    }
                } catch (Exception e) {
                    // The JVM ended.
                }
            }
        };
        collector.setDaemon(true);
        collector.start();
        // Process.pid gives the OS process ID, passed on as a -pid value.
        return process.pid() + "";
    }

    /**
     * Runs the client with the arguments and returns its standard output and error.
     */
    static String surgery(String... args) throws Exception {
        // Relative to the working directory, so the tests expect to run from the project root
        // where target/surgery.jar is built.
        List<String> command = new ArrayList<String>(Arrays.asList(JAVA, "-jar", "target/surgery.jar"));
        command.addAll(Arrays.asList(args));
        return run(command);
    }

    /**
     * Runs the command, keeps its exit status and returns its standard output and error.
     */
    static String run(List<String> command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to its end before waitFor, so a client that prints a lot cannot block on
        // a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        status = process.waitFor();
        return output;
    }

    /**
     * Waits a little for a JVM to print the text.
     */
    static boolean printed(StringBuffer output, String text) throws Exception {
        // Polls up to 50 times at 100 ms, so about five seconds, for output the target prints
        // after the client has returned.
        for (int i = 0; i < 50 && output.indexOf(text) < 0; i++) {
            Thread.sleep(100);
        }
        return output.indexOf(text) >= 0;
    }

    @Test
    void usageListsThePluginsAndErrorsNeedIt() throws Exception {
        String usage = surgery("-help");
        assertTrue(usage.contains("+ PrintHelloWorld - Prints Hello World."), usage);
        assertTrue(usage.contains("+ SocketTransport - "), usage);
        assertTrue(usage.contains("+ SystemOutConsumer - "), usage);
        assertFalse(usage.contains("Sleep"), usage);
        String error = surgery("-command", "GetPID");
        // Without -pid the client prints an error followed by the command list, so both must
        // appear.
        assertTrue(error.startsWith("ERROR: At least one PID must be specified."), error);
        assertTrue(error.contains("List of available commands"), error);
    }

    @Test
    void commandsRunInEachJvmAndReportOverTheSocket() throws Exception {
        String output = surgery("-command", "PrintHelloWorld", "-command", "GetPID", "-pid", targetPid, "-pid", otherPid, "-transport", "SocketTransport", "-consumer", "SystemOutConsumer");
        // Attach names run in order and each agent runs PrintHelloWorld before GetPID, so the
        // greeting and PID appear once per JVM, target first.
        assertTrue(output.contains("Hello World\n" + targetPid + "\nHello World\n" + otherPid + "\n"), output);
        // With an option before -jar, the JVM's input arguments are not empty and hold no class path.
        output = run(Arrays.asList(JAVA, "-Xmx64m", "-jar", "target/surgery.jar", "-command", "GetPID", "-pid", targetPid, "-transport", "SocketTransport", "-consumer", "SystemOutConsumer"));
        assertTrue(output.contains(targetPid + "\n"), output);
    }

    @Test
    void withoutTransportOutputStaysInTheTarget() throws Exception {
        // With no -transport the agent opens nothing, so printAndSend reaches only the target's
        // output; the 300 is expected back in the target's Sleeping for 300 ms line.
        String output = surgery("-command", "PrintHelloWorld", "-command", "Sleep", "300", "-pid", targetPid);
        assertFalse(output.contains("Hello World"), output);
        assertTrue(printed(target, "Hello World\nSleeping for 300 ms\nDone sleeping."), target.toString());
    }

    @Test
    void printProcessInfo() throws Exception {
        String output = surgery("-command", "PrintProcessInfo", "-pid", targetPid, "-transport", "SocketTransport", "-consumer", "SystemOutConsumer");
        assertTrue(output.contains("PrintProcessInfo: Current Date= "), output);
        assertTrue(output.contains("PrintProcessInfo: System property java.home = "), output);
    }

    @Test
    void failuresReachTheConsumers() throws Exception {
        // The first PID cannot be attached, so that attempt's IOException is reported under both
        // names. The second JVM runs both commands and reports each failure under its own name:
        // ThrowException's exception, then Nope's failed lookup.
        String output = surgery("-command", "ThrowException", "-command", "Nope", "-pid", "2147483647", "-pid", targetPid, "-transport", "SocketTransport", "-consumer", "SystemOutConsumer");
        assertTrue(output.contains("Error processing ThrowException, Nope\njava.io.IOException"), output);
        assertTrue(output.contains("Error processing ThrowException\ncom.ibm.rdci.surgery.builtin.commands.CustomException1: SurgeryAgent error"), output);
        assertTrue(output.contains("Error processing Nope\ncom.ibm.rdci.surgery.SurgeryException: Could not find command Nope"), output);
    }

    @Test
    void dumpsOnlyWhereTheDumpApiIs() throws Exception {
        String output = surgery("-command", "JavaDump", "-command", "SystemDump", "-pid", hostPid, "-pid", targetPid, "-transport", "SocketTransport", "-consumer", "SystemOutConsumer");
        String[] files = hostDirectory.list();
        Arrays.sort(files);
        // Exactly two files are expected, and sorting puts the core. name before the javacore.
        // one, as c sorts before j.
        assertTrue(files.length == 2 && files[0].startsWith("core.") && files[1].startsWith("javacore."), Arrays.toString(files));
        assertTrue(printed(host, new File(hostDirectory, files[0]).getAbsolutePath()), host.toString());
        // The plain target has no com.ibm.jvm.Dump class, so both commands fail there with
        // ClassNotFoundException, wrapped in different exception types.
        assertTrue(output.contains("Error processing JavaDump\ncom.ibm.rdci.surgery.SurgeryException: java.lang.ClassNotFoundException: com.ibm.jvm.Dump"), output);
        assertTrue(output.contains("Error processing SystemDump\njava.lang.Error: java.lang.ClassNotFoundException: com.ibm.jvm.Dump"), output);
    }

    @Test
    void printInfoFindsWebSphereOnlyInTheHost() throws Exception {
        String output = surgery("-command", "PrintInfo", "-pid", hostPid, "-pid", targetPid, "-transport", "SocketTransport", "-consumer", "SystemOutConsumer");
        // The expected full name is the cell\node\test argument given to the host at start, and
        // the ASID is the host's PID.
        assertTrue(output.contains("Full Name: cell\\node\\test\nASID: " + hostPid + "\nCould not find ServerName class"), output);
    }

    @Test
    void uninstallOSGiBundle() throws Exception {
        String[] args = { "-command", "UninstallOSGiBundle", "-bundle", "test.bundle", "-pid", hostPid, "-transport", "SocketTransport", "-consumer", "SystemOutConsumer" };
        // The first run stops and uninstalls test.bundle, the second then finds no such bundle,
        // and the third omits -bundle and is expected to fail on that.
        String output = surgery(args);
        assertTrue(output.contains("Bundle state: 0x20\nBundle successfully stopped\nBundle successfully uninstalled"), output);
        output = surgery(args);
        assertTrue(output.contains("Error processing UninstallOSGiBundle\ncom.ibm.rdci.surgery.SurgeryException: com.ibm.rdci.surgery.SurgeryException: Could not find bundle test.bundle"), output);
        output = surgery("-command", "UninstallOSGiBundle", "-pid", hostPid, "-transport", "SocketTransport", "-consumer", "SystemOutConsumer");
        assertTrue(output.contains("-bundle not specified"), output);
    }

    @Test
    void pluginJarsAreListedAndRunInTheTarget() throws Exception {
        // A relative path, which the stand-in host's working directory does not resolve.
        File plugin = new File("target/plugin.jar");
        // The class's entry path inside the jar, built from its package name, for example
        // com/ibm/rdci/surgery/PluginCommand.class.
        String entry = PluginCommand.class.getName().replace('.', '/') + ".class";
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(plugin));
        jar.putNextEntry(new JarEntry(entry));
        jar.write(Files.readAllBytes(new File("target/test-classes", entry).toPath()));
        jar.close();
        // The relative path is passed on purpose; the usage text is expected to show it as an
        // absolute path.
        String usage = surgery("-extracp", plugin.getPath(), "-help");
        assertTrue(usage.contains("= " + plugin.getAbsolutePath() + "\n+ PluginCommand - Sends a line from a plug-in."), usage);
        // The stand-in host's class path holds no test classes.
        String output = surgery("-extracp", plugin.getPath(), "-command", "PluginCommand", "-pid", hostPid, "-transport", "SocketTransport", "-consumer", "SystemOutConsumer");
        assertTrue(output.contains("Hello from a plug-in"), output);
    }

    @Test
    void versionPrintsTheJarsVersion() throws Exception {
        String output = surgery("-version");
        // Expects surgery.jar followed by a three-part dotted version and only trailing
        // whitespace, then an exit code of zero.
        assertTrue(output.matches("surgery.jar \\d+\\.\\d+\\.\\d+\\s*"), output);
        assertEquals(0, status);
    }
}
