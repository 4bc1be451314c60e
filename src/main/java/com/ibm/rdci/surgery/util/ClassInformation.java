/*
 * Scans one JAR's entries, loading each class through a given class loader, to collect its
 * concrete command, transport and transport-consumer classes, each list sorted by simple name. The
 * getAll methods, and find when it needs the lists, go through ensureLoaded, which calls load
 * while _loaded is false; load rebuilds the three lists from the JAR. find first tries a direct
 * load of the name and then matches a dotless name against the canonical names in those lists.
 */
package com.ibm.rdci.surgery.util;

import com.ibm.rdci.surgery.ISurgeryCommand;
import com.ibm.rdci.surgery.ISurgeryTransport;
import com.ibm.rdci.surgery.ISurgeryTransportConsumer;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * This class will open a ClassLoader and determine the list of supported plugin classes.
 */
public class ClassInformation {
    /**
     * Concrete plugin classes found in the JAR; null until load has run, then filled and sorted by
     * load.
     */
    private List<Class<? extends ISurgeryCommand>> _commands;
    private List<Class<? extends ISurgeryTransport>> _transports;
    private List<Class<? extends ISurgeryTransportConsumer>> _transportConsumers;
    
    private ClassLoader _classLoader;
    /**
     * Path of the JAR to scan; when null, load leaves all three lists empty.
     */
    private String _jarPath;
    /**
     * When set, load prints the stack trace of every class that fails to load or link.
     */
    private boolean _verbose;
    private boolean _loaded;

    public ClassInformation(ClassLoader classLoader, String jarPath, boolean verbose) {
        _classLoader = classLoader;
        _jarPath = jarPath;
        _verbose = verbose;
    }
    
    /**
     * The ClassLoader being described.
     */
    public ClassLoader getClassLoader() {
        return _classLoader;
    }
    
    /**
     * The JAR file path being described.
     */
    public String getJARPath() {
        return _jarPath;
    }

    /**
     * List of all supported commands.
     */
    public List<Class<? extends ISurgeryCommand>> getAllCommands() throws IOException {
        ensureLoaded();
        return _commands;
    }

    /**
     * List of all supported transports.
     */
    public List<Class<? extends ISurgeryTransport>> getAllTransports() throws IOException {
        ensureLoaded();
        return _transports;
    }

    /**
     * List of all supported transport consumers.
     */
    public List<Class<? extends ISurgeryTransportConsumer>> getAllTransportConsumers() throws IOException {
        ensureLoaded();
        return _transportConsumers;
    }
    
    /**
     * Guards the getters and find so that the lists exist before they are read.
     */
    private void ensureLoaded() throws IOException {
        if (!_loaded) {
            load();
        }
    }

    private void load() throws IOException {
        // The lists are created before the null path check, so even without a JAR they come out
        // empty rather than null.
        _commands = new ArrayList<Class<? extends ISurgeryCommand>>();
        _transports = new ArrayList<Class<? extends ISurgeryTransport>>();
        _transportConsumers = new ArrayList<Class<? extends ISurgeryTransportConsumer>>();
        
        if (_jarPath != null) {
            // Opened outside the try, so if opening fails the IOException goes to the caller and
            // there is no stream to close.
            FileInputStream fileStream = new FileInputStream(_jarPath);
            JarInputStream jarStream = null;
            try {
                jarStream = new JarInputStream(fileStream);
                for (JarEntry entry = jarStream.getNextJarEntry(); entry != null; entry = jarStream.getNextJarEntry()) {
                    String name = entry.getName();
                    if (name.endsWith(".class")) {
                        // An entry such as com/x/Foo.class becomes com.x.Foo; a nested class such
                        // as Foo$Bar.class keeps the $ form that the loader expects.
                        name = name.replace(".class", "");
                        name = name.replace('/', '.');
                        Class<?> mycls;
                        try {
                            mycls = _classLoader.loadClass(name);
                            // A command that also implements IDebugCommand is left out. Interfaces
                            // and abstract classes are skipped in every branch. The else-if chain
                            // puts a class in at most one list, checking commands first, then
                            // transports, then consumers.
                            if (ISurgeryCommand.class.isAssignableFrom(mycls) && !IDebugCommand.class.isAssignableFrom(mycls) && !mycls.isInterface() && !Modifier.isAbstract(mycls.getModifiers())) {
                                _commands.add(mycls.asSubclass(ISurgeryCommand.class));
                            }
                            else if (ISurgeryTransport.class.isAssignableFrom(mycls) && !mycls.isInterface() && !Modifier.isAbstract(mycls.getModifiers())) {
                                _transports.add(mycls.asSubclass(ISurgeryTransport.class));
                            }
                            else if (ISurgeryTransportConsumer.class.isAssignableFrom(mycls) && !mycls.isInterface() && !Modifier.isAbstract(mycls.getModifiers())) {
                                _transportConsumers.add(mycls.asSubclass(ISurgeryTransportConsumer.class));
                            }
                        } catch (Throwable t) {
                            // Throwable is caught so that a class which cannot load or link, such
                            // as one whose dependency is absent and which raises an Error, does
                            // not stop the scan of the rest of the JAR.
                            if (_verbose) {
                                t.printStackTrace();
                            }
                        }
                    }
                }
            } finally {
                // Closing the JarInputStream also closes the file stream it wraps; the file stream
                // is closed directly only when the wrapper was never built.
                if (jarStream != null) {
                    jarStream.close();
                }
                else {
                    fileStream.close();
                }
            }
        }
        
        // Sorted by simple name, ignoring package, so usage lists each kind alphabetically.
        Collections.sort(_commands, new Comparator<Class<?>>() {
            public int compare(Class<?> x, Class<?> y) {
               return classCompare(x, y);
            }
         });
        Collections.sort(_transports, new Comparator<Class<?>>() {
            public int compare(Class<?> x, Class<?> y) {
               return classCompare(x, y);
            }
         });
        Collections.sort(_transportConsumers, new Comparator<Class<?>>() {
            public int compare(Class<?> x, Class<?> y) {
               return classCompare(x, y);
            }
         });
    }
    /**
     * Compares only the part of the canonical name after the last dot, so x.y.Alpha sorts before
     * a.b.Zed.
     */
    private static int classCompare(Class<?> x, Class<?> y) {
        String xName = x.getCanonicalName();
        int dotIndex = xName.lastIndexOf('.');
        if (dotIndex != -1) {
            xName = xName.substring(dotIndex + 1);
        }
        String yName = y.getCanonicalName();
        dotIndex = yName.lastIndexOf('.');
        if (dotIndex != -1) {
            yName = yName.substring(dotIndex + 1);
        }
        return xName.compareTo(yName);
    }

    /**
     * Finds a class of the specified name, or NULL if none found.
     */
    public Class<?> find(String classSearch, boolean checkDirectLoad) throws IOException {
        Class<?> result = null;
        // ClassFinder passes true, so a full binary name is tried on the loader before any list
        // lookup.
        if (checkDirectLoad) {
            try {
                result = _classLoader.loadClass(classSearch);
            } catch (ClassNotFoundException e) {
                // Ignore
            }
        }
        // Only dotless names are matched against the lists, using the suffix "." plus the name so
        // that Info does not match PrintInfo. Each loop stops at its first match in sorted order.
        // A later loop overwrites result, so for the same simple name a consumer wins over a
        // transport and a transport wins over a command.
        if (classSearch.indexOf('.') == -1) {
            if (result == null) {
                ensureLoaded();
                String search = "." + classSearch;
                for (Class<? extends ISurgeryCommand> c : _commands) {
                    if (c.getCanonicalName().endsWith(search)) {
                        result = c;
                        break;
                    }
                }
                for (Class<? extends ISurgeryTransport> c : _transports) {
                    if (c.getCanonicalName().endsWith(search)) {
                        result = c;
                        break;
                    }
                }
                for (Class<? extends ISurgeryTransportConsumer> c : _transportConsumers) {
                    if (c.getCanonicalName().endsWith(search)) {
                        result = c;
                        break;
                    }
                }
            }
        }
        return result;
    }
}
