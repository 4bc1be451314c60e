/*
 * Checks ClassFinder name lookup and ClassInformation's command and transport lists against the
 * built jar.
 */
package com.ibm.rdci.surgery.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.rdci.surgery.ISurgeryCommand;
import com.ibm.rdci.surgery.builtin.commands.PrintHelloWorld;
import com.ibm.rdci.surgery.builtin.commands.Sleep;
import com.ibm.rdci.surgery.builtin.commands.was.PrintInfo;
import com.ibm.rdci.surgery.builtin.consumers.SystemOutConsumer;
import com.ibm.rdci.surgery.builtin.transports.SocketTransport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs against the packaged target/surgery.jar.
 */
class ClassFinderIT {
    /**
     * Reads target/surgery.jar through the test's own class loader; the lookups below are expected
     * to return the very Class objects this test imports.
     */
    private final ClassInformation jar = new ClassInformation(getClass().getClassLoader(), "target/surgery.jar", false);

    @Test
    void findsBareNamesInBothBuiltInPackagesThenBySuffix() throws Exception {
        ClassFinder finder = new ClassFinder();
        finder.JARs.add(jar);
        // Bare simple names are expected to resolve across the built-in commands, commands.was,
        // transports and consumers packages.
        assertEquals(PrintHelloWorld.class, finder.find("PrintHelloWorld"));
        assertEquals(PrintInfo.class, finder.find("PrintInfo"));
        assertEquals(SocketTransport.class, finder.find("SocketTransport"));
        assertEquals(SystemOutConsumer.class, finder.find("SystemOutConsumer"));
        // A slash-separated path matching the end of the class's entry also finds it.
        assertEquals(Sleep.class, finder.find("com/ibm/rdci/surgery/builtin/commands/Sleep"));
        // An unknown name gives null, which callers turn into errors.
        assertNull(finder.find("Nope"));
    }

    @Test
    void listsCommandsBySimpleNameWithoutDebugCommands() throws Exception {
        List<String> names = new ArrayList<String>();
        for (Class<? extends ISurgeryCommand> command : jar.getAllCommands()) {
            names.add(command.getSimpleName());
        }
        assertEquals(Arrays.asList("GetPID", "JavaDump", "PrintHelloWorld", "PrintInfo", "PrintProcessInfo", "SystemDump", "ThrowException", "UninstallOSGiBundle"), names);
        // SocketTransport is expected to be the only transport.
        assertEquals(Arrays.asList(SocketTransport.class), jar.getAllTransports());
    }
}
