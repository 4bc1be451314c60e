/*
 * Resolves a class name given by the user to a Class by trying each JAR's class loader in the
 * order of the JARs list. A name is first tried as given. A name without dots is also tried with
 * each of the two built-in command package prefixes. Only when no loader yields a class does it
 * ask each ClassInformation to match the name against the plugin classes scanned from its JAR.
 */
package com.ibm.rdci.surgery.util;

import com.ibm.rdci.surgery.builtin.commands.PrintHelloWorld;
import com.ibm.rdci.surgery.builtin.commands.was.PrintInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper to find a class in the list of supported Java classes.
 */
public class ClassFinder {
    /**
     * Holds every JAR to search.
     */
    public List<ClassInformation> JARs = new ArrayList<ClassInformation>();

    /**
     * Keeps everything up to and including the last dot of a qualified name, so a.b.C becomes
     * "a.b.", a package prefix to put in front of a bare class name.
     */
    private static String cutClass(String s) {
        int indexPeriod = s.lastIndexOf('.');
        s = s.substring(0, indexPeriod);
        s = s + ".";
        return s;
    }
    private static final String BUILTIN_COMMANDS_PACKAGE = cutClass(PrintHelloWorld.class.getCanonicalName());
    private static final String WAS_COMMANDS_PACKAGE = cutClass(PrintInfo.class.getCanonicalName());
    
    public Class<?> find(String search) throws IOException {
        // Accepts slash-separated names such as a/b/C by turning them into the dotted binary form
        // a.b.C that loadClass expects.
        search = search.replace('/', '.');
        Class<?> result = null;
        
        for (ClassInformation jar : JARs) {
            ClassLoader cl = jar.getClassLoader();
            
            try {
                result = cl.loadClass(search);
            } catch (ClassNotFoundException e) {
                // Ignore
            }
            
            // Only a bare name with no dot gets the package prefixes, and each prefix is tried
            // only while result is still null.
            if (search.indexOf('.') == -1) {
                if (result == null) {
                    try {
                        result = cl.loadClass(BUILTIN_COMMANDS_PACKAGE + search);
                    } catch (ClassNotFoundException e) {
                        // Ignore
                    }
                }
                
                if (result == null) {
                    try {
                        result = cl.loadClass(WAS_COMMANDS_PACKAGE + search);
                    } catch (ClassNotFoundException e) {
                        // Ignore
                    }
                }
            }
        }
        
        // The inner null check stops at the first JAR whose find matches. That find loads directly
        // again and then matches simple names in that JAR's scanned lists.
        if (result == null) {
            for (ClassInformation jar : JARs) {
                if (result == null) {
                    result = jar.find(search, true);
                }
            }
        }
        
        return result;
    }
}
