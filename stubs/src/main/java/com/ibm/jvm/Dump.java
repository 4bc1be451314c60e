package com.ibm.jvm;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Map;

/**
 * Stand-in for the IBM JVM's dump API: each dump is a plain text file of this JVM's thread stacks
 * in the working directory.
 */
public class Dump {
    private static int sequence;

    /**
     * Writes a javacore-like file.
     */
    public static void JavaDump() throws IOException {
        write("javacore", "txt");
    }

    /**
     * Writes a core-like file.
     */
    public static void SystemDump() throws IOException {
        write("core", "dmp");
    }

    /**
     * Writes a core-like file for a "system" request, else a javacore-like file, and returns its
     * path.
     */
    public static String triggerDump(String request) throws IOException {
        // Requests other than "system", even "heap", give a javacore file here; the IBM JVM writes
        // the kind named.
        return request.startsWith("system") ? write("core", "dmp") : write("javacore", "txt");
    }

    private static synchronized String write(String prefix, String suffix) throws IOException {
        File file = new File(String.format("%s.%tY%<tm%<td.%<tH%<tM%<tS.%d.%04d.%s", prefix, new Date(), ProcessHandle.current().pid(), ++sequence, suffix));
        PrintWriter out = new PrintWriter(file);
        try {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                out.println("Thread \"" + thread.getKey().getName() + "\"");
                for (StackTraceElement element : thread.getValue()) {
                    out.println("\tat " + element);
                }
            }
        } finally {
            out.close();
        }
        System.out.println("Dump written to " + file.getAbsolutePath());
        return file.getAbsolutePath();
    }
}
