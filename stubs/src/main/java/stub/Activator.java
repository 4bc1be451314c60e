package stub;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The stand-in host's bundle activator; it is copied into the bundle's own jar, so the bundle's
 * class loader loads it.
 */
public class Activator implements BundleActivator {
    public void start(BundleContext context) {
        System.out.println("Bundle " + context.getBundle().getSymbolicName() + " started");
    }

    public void stop(BundleContext context) {
        System.out.println("Bundle " + context.getBundle().getSymbolicName() + " stopped");
    }
}
