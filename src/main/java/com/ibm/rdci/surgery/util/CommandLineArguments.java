/*
 * Parses the client's or the agent's argument array into public fields, builds the ClassFinder
 * used to resolve command, transport and consumer names, builds usage text, and serializes the
 * settings back into arguments for the agent. On the client, parse first gathers extra JARs from
 * the JVM's own class path. It then walks the arguments, fills JarPath and registers one
 * ClassInformation per JAR. It returns either a ready object or one whose Messages hold an error
 * and usage text. createAgentArguments writes the fields in the flag form that parse(args, true)
 * reads back.
 */
package com.ibm.rdci.surgery.util;

import com.ibm.rdci.surgery.IDescriptionProvider;
import com.ibm.rdci.surgery.ISurgeryCommand;
import com.ibm.rdci.surgery.ISurgeryTransport;
import com.ibm.rdci.surgery.ISurgeryTransportConsumer;
import com.ibm.rdci.surgery.builtin.commands.GetPID;
import com.ibm.rdci.surgery.builtin.commands.JavaDump;
import com.ibm.rdci.surgery.builtin.commands.PrintProcessInfo;
import com.ibm.rdci.surgery.builtin.consumers.SystemOutConsumer;
import com.ibm.rdci.surgery.builtin.transports.SocketTransport;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Contains and parses the command line arguments.
 */
public class CommandLineArguments {
    /**
     * Original arguments that were passed on the command line. 
     */
    public String[] OriginalArguments;

    /**
     * True if the -verbose option was passed on the command line.
     */
    public boolean Verbose;

    /**
     * The path to surgery.jar, guessed or set via -surgeryjar.
     */
    public String JarPath;

    /**
     * Unparsed arguments that were not recognized by the command line parser. 
     */
    public String[] getUnparsedArguments() {
        // Copies the list into a new array, so changes to the returned array do not affect
        // UnparsedArguments.
        String[] result = new String[UnparsedArguments.size()];
        UnparsedArguments.toArray(result);
        return result;
    }

    /**
     * List of commands to run, as passed by -command on the command line.
     */
    public List<String> Commands = new ArrayList<String>();

    /**
     * List of transports to open, as passed by -transport on the command line.
     */
    public List<String> Transports = new ArrayList<String>();

    /**
     * List of transport consumers to attach, as passed by -consumer on the command line.
     */
    public List<String> Consumers = new ArrayList<String>();

    /**
     * The names of the JVMs to attach to, as passed by -pid on the command line.
     */
    public List<String> AttachNames = new ArrayList<String>();

    /**
     * The process ID that attaches to the agents, uses -clientpid on the command line if it is an agent. 
     */
    public int ClientPID;

    /**
     * The execution ID.
     * Can be added via -executionid on the command line.
     */
    public String ExecutionID = UUID.randomUUID().toString();
    
    /**
     * Gets messages that should be printed, and then the process should end.
     */
    public List<String> Messages = new ArrayList<String>();

    /**
     * The starting socket to try connecting on, default is 45679;
     */
    public int StartingSocket = 45679;

    /**
     * The unparsed arguments.
     */
    public List<String> UnparsedArguments = new ArrayList<String>();

    /**
     * The number of times to retry a transport (default is 3 times).
     */
    public int TransportRetryCount = 3;
    
    /**
     * The amount of time to wait (in ms) between retries (default is 1000ms).
     */
    public int TransportRetryWaitTime = 1000;

    /**
     * Additional classpath entries found via -extracp on the command line or guessed.
     */
    public List<String> ExtraClasspath = new ArrayList<String>();
    
    /**
     * Used to find the classes with the necessary prefix or list them.
     */
    public ClassFinder ClassFinder;
    
    /**
     * Set once usage text has been built, so later usage calls only add their error line to
     * Messages and do not add a second copy of the listings.
     */
    private boolean addedUsage;
    /**
     * Set by parse. In the agent, traces from building usage text are not printed and a
     * RuntimeException from usage is ignored.
     */
    private boolean isAgent;

    /**
     * Arguments are lower-cased before they are compared, so each flag constant must be lower case
     * to ever match.
     */
    public static final String ARG_COMMAND = "-command";
    public static final String ARG_VERBOSE = "-verbose";
    public static final String ARG_VERSION = "-version";
    public static final String ARG_VERSION_SHORT = "-v";
    public static final String ARG_SURGERYJAR = "-surgeryjar";
    public static final String ARG_EXTRACP = "-extracp";
    public static final String ARG_TRANSPORT = "-transport";
    public static final String ARG_CONSUMER = "-consumer";
    public static final String ARG_PID = "-pid";
    public static final String ARG_CLIENTPID = "-clientpid";
    public static final String ARG_SOCKET = "-socket";
    public static final String ARG_EXECUTIONID = "-executionid";

    /**
     * Parses the command line arguments for the client.
     */
    public static CommandLineArguments parse(String[] args) {
        return parse(args, false);
    }
    
    /**
     * Parses the command line arguments, either for the client or for the agent.
     */
    public static CommandLineArguments parse(String[] args, boolean isAgent) {
        CommandLineArguments p = new CommandLineArguments();
        p.OriginalArguments = args;
        p.isAgent = isAgent;
        
        boolean needsUsage = false;
        
        // Only the client reads its own JVM's class path. Every entry ending in "jar" (any case)
        // other than surgery.jar is stored as an absolute path, so createAgentArguments can hand
        // it to the agent as -extracp. For example, a.jar:/opt/surgery.jar with ':' as separator
        // adds only a.jar, made absolute.
        if (!isAgent) {
            List<String> inputArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
            inputArgs = ensureClassPathArg(inputArgs);
            String skip = File.separatorChar + "surgery.jar";
            for (int i = 0; i < inputArgs.size(); i++) {
                String inputArg = inputArgs.get(i);
                if (inputArg.startsWith("-Djava.class.path")) {
                    // Keeps the text after the first '=', which is the class path value.
                    inputArg = inputArg.substring(inputArg.indexOf('=') + 1);
                    String[] parts = splitClasspath(inputArg);
                    for (String part : parts) {
                        if (part.length() > 0) {
                            if (part.toLowerCase().endsWith("jar")) {
                                if (!part.endsWith(skip)) {
                                    if (!part.equals("surgery.jar")) {
                                        p.ExtraClasspath.add(new File(part).getAbsolutePath());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Command, transport and consumer names are held here and copied into the public lists
        // only after the ClassFinder has been built without an IOException.
        List<String> todoCommands = new ArrayList<String>();
        List<String> todoTransports = new ArrayList<String>();
        List<String> todoConsumers = new ArrayList<String>();
        
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("-")) {
                if (arg.length() > 1) {
                    // A double-dash form such as --pid is reduced to -pid. A lone "-" is left as
                    // it is and ends up unparsed together with the argument after it.
                    if (arg.charAt(1) == '-') {
                        arg = arg.substring(1);
                    }
                }
                String larg = arg.toLowerCase();
                if (larg.equals("-help") || larg.equals("-?") || larg.equals("-usage") || larg.equals("-h")) {
                    needsUsage = true;
                }
                else if (larg.equals(ARG_VERSION) || larg.equals(ARG_VERSION_SHORT)) {
                    // getImplementationVersion reads the Implementation-Version of the package's
                    // manifest and gives null when there is none. The process exits without
                    // parsing the remaining arguments.
                    System.out.println("surgery.jar " + CommandLineArguments.class.getPackage().getImplementationVersion());
                    System.exit(0);
                }
                else if (larg.equals(ARG_VERBOSE)) {
                    p.Verbose = true;
                }
                else if (larg.equals(ARG_COMMAND)) {
                    // Each flag that takes a value consumes the next argument through ++i; if such
                    // a flag is the last argument, args[++i] throws
                    // ArrayIndexOutOfBoundsException.
                    todoCommands.add(args[++i]);
                }
                else if (larg.equals(ARG_PID)) {
                    p.AttachNames.add(args[++i]);
                }
                else if (larg.equals(ARG_CLIENTPID)) {
                    // Integer.parseInt throws NumberFormatException for a non-numeric value, which
                    // is not caught anywhere in parse.
                    p.ClientPID = Integer.parseInt(args[++i]);
                }
                else if (larg.equals(ARG_SOCKET)) {
                    p.StartingSocket = Integer.parseInt(args[++i]);
                }
                else if (larg.equals(ARG_SURGERYJAR)) {
                    p.JarPath = args[++i];
                }
                else if (larg.equals(ARG_EXECUTIONID)) {
                    p.ExecutionID = args[++i];
                }
                else if (larg.equals(ARG_EXTRACP)) {
                    // Made absolute, as the agent resolves it in the target JVM's working directory.
                    p.ExtraClasspath.add(new File(args[++i]).getAbsolutePath());
                }
                else if (larg.equals(ARG_TRANSPORT)) {
                    todoTransports.add(args[++i]);
                }
                else if (larg.equals(ARG_CONSUMER)) {
                    todoConsumers.add(args[++i]);
                }
                else {
                    // An unrecognised dash option is taken to carry one value, so the two are
                    // added in order; for example, "--depth 5" keeps "-depth" and "5". A word
                    // without a dash is added on its own.
                    p.UnparsedArguments.add(arg);
                    if (i + 1 < args.length) {
                        p.UnparsedArguments.add(args[++i]);
                    }
                }
            }
            else {
                p.UnparsedArguments.add(arg);
            }
        }
        
        // Without -surgeryjar the path is worked out from this JVM's class path;
        // createAgentArguments always passes -surgeryjar to the agent.
        if (p.JarPath == null) {
            p.JarPath = p.getJARPath();
        }
        
        try {
            ClassFinder classFinder = new ClassFinder();
            p.ClassFinder = classFinder;
            
            // The first entry describes surgery.jar through this class's own loader; usage prints
            // no JAR header for it, while each later entry gets a "= path" line.
            ClassInformation mainJarCI = new ClassInformation(CommandLineArguments.class.getClassLoader(), p.JarPath, p.Verbose);
            classFinder.JARs.add(mainJarCI);
            
            for (String extraJAR : p.ExtraClasspath) {
                // Each extra JAR gets its own URLClassLoader. A bad path makes new URL throw
                // MalformedURLException, an IOException, which is handled by the catch below.
                ClassLoader extraClassLoader = new URLClassLoader(new URL[] { new URL("file:" + extraJAR) });
                ClassInformation extraJarCI = new ClassInformation(extraClassLoader, extraJAR, p.Verbose);
                classFinder.JARs.add(extraJarCI);
            }
            
            for (String cls : todoCommands) {
                p.Commands.add(cls);
            }
            for (String cls : todoTransports) {
                p.Transports.add(cls);
            }
            for (String cls : todoConsumers) {
                p.Consumers.add(cls);
            }
        } catch (IOException t) {
            // The exception is not thrown; its trace is printed and the error and usage text are
            // placed in Messages of the partly filled object.
            return p.usage("Could not load information about available classes.", t);
        }
        
        try {
            // A help flag returns usage even when commands were given. A RuntimeException here is
            // rethrown on the client, but in the agent it is ignored and parsing goes on to the
            // checks below.
            if (needsUsage) {
                return p.usage();
            }
        } catch (RuntimeException re) {
            if (!isAgent) {
                throw re;
            }
        }
        
        // Both sides need at least one -command; only the client also needs a -pid.
        if (p.Commands.size() == 0) {
            return p.usage("At least one command must be specified with " + ARG_COMMAND + " COMMAND.");
        }
        if (!isAgent) {
            if (p.AttachNames.size() == 0) {
                return p.usage("At least one PID must be specified.");
            }
        }
        return p;
    }

    private static String[] splitClasspath(String s) {
        // Pattern.quote makes the platform separator literal, so ';' or ':' splits the path
        // without being read as a regular expression.
        return s.split(Pattern.quote(File.pathSeparator));
    }
    
    /**
     * Gets the JAR Path running the original process.
     */
    protected String getJARPath() {
        // Looks for the first class path entry named exactly surgery.jar or ending in a separator
        // plus surgery.jar. For example, /tmp/x/surgery.jar is returned as that absolute path.
        List<String> cmdline = ManagementFactory.getRuntimeMXBean().getInputArguments();
        String search = "-Djava.class.path=";
        String p = null;
        String find = File.separatorChar + "surgery.jar";
        
        cmdline = ensureClassPathArg(cmdline);
        
        CP:
        for (int i = 0; i < cmdline.size(); i++) {
            String arg = cmdline.get(i);
            if (arg.startsWith(search) && arg.contains("surgery.jar")) {
                String checkArg = arg.substring(arg.indexOf('=') + 1);
                String[] parts = splitClasspath(checkArg);
                for (String part : parts) {
                    if (part.length() > 0) {
                        if (part.equals("surgery.jar") || part.endsWith(find)) {
                            p = part;
                            // The labelled break leaves both loops at the first matching entry.
                            break CP;
                        }
                    }
                }
            }
        }
        
        File myfile = null;
        if (p == null) {
            // With no match, surgery.jar in the current working directory is assumed.
            myfile = new File(new File("."), "surgery.jar");
        }
        else {
            // Absolute (with a drive letter on Windows) or dot-relative paths are used as given.
            // Others are resolved against ".", e.g. "lib/surgery.jar" becomes "./lib/surgery.jar"
            // before being made absolute.
            if (new File(p).isAbsolute() || p.startsWith(".")) {
                myfile = new File(p);
            }
            else {
                myfile = new File(new File("."), p);
            }
        }
        String mypath = myfile.getAbsolutePath();
        
        // A missing file is only reported on stderr; the path is still returned and used.
        if (!myfile.exists()) {
            System.err.println("Cannot find surgery.jar at " + mypath);
        }
        
        return mypath;
    }

    /**
     * When the JVM reports no class path among its input arguments (as with -jar), a class path
     * argument is added from java.class.path so callers can parse one form.
     */
    private static List<String> ensureClassPathArg(List<String> cmdline) {
        for (String arg : cmdline) {
            if (arg.startsWith("-Djava.class.path")) {
                return cmdline;
            }
        }
        // A new list is made, so the list passed in is never modified.
        cmdline = new ArrayList<String>(cmdline);
        // Written in the same "-Djava.class.path=value" form that parse and getJARPath look for,
        // since they take the text after '='.
        cmdline.add("-Djava.class.path=" + System.getProperty("java.class.path"));
        return cmdline;
    }

    private static void newline(StringBuilder sb) {
        sb.append(Util.newline);
    }
    private static void build(StringBuilder sb, Object o) {
        sb.append(o);
    }
    private static void buildln(StringBuilder sb, Object o) {
        sb.append(o);
        newline(sb);
    }
    
    /**
     * Shows usage about command line arguments.
     */
    public CommandLineArguments usage() {
        return usage(null);
    }
    
    /**
     * Shows usage about command line arguments, with the specified error message.
     */
    public CommandLineArguments usage(String error) {
        return usage(error, null);
    }
    
    /**
     * Shows usage about command line arguments, with the specified error message.
     */
    public CommandLineArguments usage(String error, Throwable err) {
        // Nothing is printed here: the error line and the usage text go into Messages, and only
        // err's stack trace goes straight to stderr.
        if (error != null) {
            Messages.add("ERROR: " + error + Util.newline);
        }
        
        if (err != null) {
            err.printStackTrace();
        }
        
        if (!addedUsage) {
            addedUsage = true;
            
            StringBuilder sb = new StringBuilder();
            buildln(sb, "usage: java -jar surgery.jar " + ARG_COMMAND + " COMMAND " + ARG_PID + " PID [" + ARG_VERBOSE + "] [" + ARG_VERSION + "] [... Arguments to the commands ...]");
            buildln(sb, "");
            buildln(sb, ARG_COMMAND + " COMMAND  Required. Specifies the command to execute (see a list below). This option can be specified more than once to execute multiple commands.");
            buildln(sb, ARG_PID + " PID          Required. Specifies the name of the JVM to attach to (by default, its PID). This option can be specified more than once to attach to multiple PIDs.");
            buildln(sb, ARG_VERBOSE + "          Optional. Enables verbose trace.");
            buildln(sb, ARG_TRANSPORT + " CLASS  Optional. Opens an ISurgeryTransport between the client and the agent of the specified class (see a list below). This option can be specified more than once and messages will be sent to all transports.");
            buildln(sb, ARG_CONSUMER + " CLASS   Optional. Attaches an ISurgeryTransportConsumer of the specified class to all of the transports. This option can be specified more than once.");
            buildln(sb, ARG_VERSION + "          Optional. Prints version information and exits. Also works with " + ARG_VERSION_SHORT + ".");
            buildln(sb, "Arguments to the commands: Optional. Some commands may take arguments. These arguments are passed to all of the commands.");

            try {
                // Tracks the simple names already shown in the current section, so a second class
                // with the same simple name is shown by its canonical name; the set is cleared
                // before each section.
                Set<String> simpleNamesPrinted = new HashSet<String>();
                
                buildln(sb, "");
                buildln(sb, "List of available commands (" + ARG_COMMAND + "):");
                buildln(sb, "======================================");
                int i = 0;
                for (ClassInformation info : ClassFinder.JARs) {
                    // No header for the first JAR, which is surgery.jar; each later JAR's classes
                    // follow a "= path" line.
                    if (i++ > 0) {
                        buildln(sb, "= " + info.getJARPath());
                    }
                    // getAllCommands can throw IOException if the JAR cannot be read; the catch
                    // below handles it with the other failures.
                    for (Class<? extends ISurgeryCommand> mycls : info.getAllCommands()) {
                        printClassInfo(sb, mycls, simpleNamesPrinted);
                    }
                }

                newline(sb);
                simpleNamesPrinted.clear();
                
                buildln(sb, "List of available transports (" + ARG_TRANSPORT + "):");
                buildln(sb, "==========================================");
                i = 0;
                for (ClassInformation info : ClassFinder.JARs) {
                    if (i++ > 0) {
                        buildln(sb, "= " + info.getJARPath());
                    }
                    for (Class<? extends ISurgeryTransport> mycls : info.getAllTransports()) {
                        printClassInfo(sb, mycls, simpleNamesPrinted);
                    }
                }

                newline(sb);
                simpleNamesPrinted.clear();
                
                buildln(sb, "List of available transport consumers (" + ARG_CONSUMER + "):");
                buildln(sb, "==================================================");
                i = 0;
                for (ClassInformation info : ClassFinder.JARs) {
                    if (i++ > 0) {
                        buildln(sb, "= " + info.getJARPath());
                    }
                    for (Class<? extends ISurgeryTransportConsumer> mycls : info.getAllTransportConsumers()) {
                        printClassInfo(sb, mycls, simpleNamesPrinted);
                    }
                }

                newline(sb);
                
                buildln(sb, "Examples:");
                buildln(sb, "=========");
                
                buildln(sb, "Example #1: Request a javacore on an IBM JVM:");
                buildln(sb, "\tjava -jar surgery.jar " + ARG_COMMAND + " " + getExampleName(JavaDump.class) + " " + ARG_PID + " 123");
                buildln(sb, "\tSince the JavaDump command has no return result, we don't need a transport or consumer.");
                buildln(sb, "");
                buildln(sb, "Example #2: Print various process information such as ulimits and system properties:");
                buildln(sb, "\tjava -jar surgery.jar " + ARG_COMMAND + " " + getExampleName(PrintProcessInfo.class) + " " + ARG_PID + " 123 " + ARG_TRANSPORT + " " + getExampleName(SocketTransport.class) + " " + ARG_CONSUMER + " " + getExampleName(SystemOutConsumer.class));
            }
            catch (Throwable t) {
                // Any failure while listing, including instantiating a class to read its
                // description, keeps whatever text was already built; that text is still added to
                // Messages below.
                if (!isAgent) {
                    t.printStackTrace();
                }
            }
            Messages.add(sb.toString());
        }
        
        return this;
    }
    
    private static String getExampleName(Class<?> c) {
        return c.getSimpleName();
    }

    /**
     * Instantiates the class with newInstance only to read its description, which needs an
     * accessible no-argument constructor; otherwise the exception ends the listing in usage. For
     * two classes named Foo, the output is "+ Foo - ..." and then "+ b.Foo - ..." with the
     * canonical name.
     */
    private void printClassInfo(StringBuilder sb, Class<? extends IDescriptionProvider> mycls, Set<String> simpleNamesPrinted) throws IllegalAccessException, InstantiationException {
        String nameToDisplay = mycls.getSimpleName();
        if (simpleNamesPrinted.contains(nameToDisplay)) {
            nameToDisplay = mycls.getCanonicalName();
        }
        else {
            simpleNamesPrinted.add(nameToDisplay);
        }
        
        build(sb, "+ ");
        build(sb, nameToDisplay);
        build(sb, " - ");
        IDescriptionProvider inst = mycls.newInstance();
        String desc = inst.getDescription();
        // A null or empty description leaves just "+ Name - " on the line.
        if (desc != null) {
            if (desc.length() > 0) {
                build(sb, desc);
            }
        }
        newline(sb);
    }
    
    /**
     * Generates a comma-separated list of commands specified in this object.
     */
    public String getCommands() {
        // For commands A and B the result is "A, B"; with no commands it is an empty string.
        StringBuilder sb = new StringBuilder();
        for (String command : Commands) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(command);
        }
        return sb.toString();
    }

    /**
     * Serializes the arguments to be passed to the agent.
     */
    public static String[] createAgentArguments(CommandLineArguments args) {
        // Writes the flags in a fixed order that parse(args, true) reads back. -surgeryjar,
        // -executionid, -clientpid and -socket are always written, and -clientpid is this
        // process's own PID from GetPID. AttachNames are not passed. The unparsed arguments come
        // last, in the order they were collected, so each unknown option stays next to its value.
        List<String> newargs = new ArrayList<String>();
        
        if (args.Verbose) {
            newargs.add(ARG_VERBOSE);
        }
        for (String command : args.Commands) {
            newargs.add(ARG_COMMAND);
            newargs.add(command);
        }
        for (String transport : args.Transports) {
            newargs.add(ARG_TRANSPORT);
            newargs.add(transport);
        }
        for (String transportConsumer : args.Consumers) {
            newargs.add(ARG_CONSUMER);
            newargs.add(transportConsumer);
        }
        newargs.add(ARG_SURGERYJAR);
        newargs.add(args.JarPath);
        newargs.add(ARG_EXECUTIONID);
        newargs.add(args.ExecutionID);
        newargs.add(ARG_CLIENTPID);
        newargs.add(GetPID.getCurrentPID() + "");
        newargs.add(ARG_SOCKET);
        newargs.add(args.StartingSocket + "");
        for (String extracp : args.ExtraClasspath) {
            newargs.add(ARG_EXTRACP);
            newargs.add(extracp);
        }
        for (String extraarg : args.UnparsedArguments) {
            newargs.add(extraarg);
        }
        
        String[] finalargs = new String[newargs.size()];
        newargs.toArray(finalargs);
        return finalargs;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        // Joins the agent arguments with single spaces for display; values are not quoted, and
        // building them calls GetPID for the current PID.
        String[] pieces = createAgentArguments(this);
        for (String piece : pieces) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(piece);
        }
        
        return sb.toString();
    }
}
