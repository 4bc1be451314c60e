package stub;

import com.ibm.websphere.runtime.ServerName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Stand-in host JVM for surgery.jar: java -jar stub-host.jar [SERVER_NAME [BUNDLE_NAME]] sets the
 * stand-in ServerName, runs one bundle in the real Felix framework, prints "ready PID" and waits
 * until it is ended.
 */
public class StubHost {
    public static void main(String[] args) throws Exception {
        ServerName.setFullName(args.length > 0 ? args[0] : "stubCell\\stubNode\\server1");
        String bundleName = args.length > 1 ? args[1] : "stub.bundle";

        File cache = Files.createTempDirectory("stub-host").toFile();
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, cache.getPath());
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        Bundle bundle = framework.getBundleContext().installBundle(writeBundle(cache, bundleName).toURI().toString());
        bundle.start();

        System.out.println("ready " + ProcessHandle.current().pid());
        framework.waitForStop(0);
    }

    /**
     * Writes a bundle jar with its own copy of the Activator class.
     */
    private static File writeBundle(File folder, String bundleName) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, bundleName);
        attributes.putValue(Constants.BUNDLE_ACTIVATOR, Activator.class.getName());
        attributes.putValue(Constants.IMPORT_PACKAGE, "org.osgi.framework");

        File jar = new File(folder, "bundle.jar");
        String entry = Activator.class.getName().replace('.', '/') + ".class";
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
        try {
            out.putNextEntry(new JarEntry(entry));
            InputStream in = StubHost.class.getClassLoader().getResourceAsStream(entry);
            try {
                in.transferTo(out);
            } finally {
                in.close();
            }
        } finally {
            out.close();
        }
        return jar;
    }
}
