package com.ibm.rdci.surgery.util;

import com.ibm.rdci.surgery.ISurgeryConnection;

/**
 * Finds OSGi objects in the target JVM by reflection, as surgery.jar has no OSGi dependency.
 */
public class OSGiUtil {
    /**
     * Finds the bundle with the given symbolic name through the class loader of a loaded bundle
     * class, or null.
     */
    public static Object findBundle(ISurgeryConnection connection, String symbolicName) throws ReflectiveOperationException {
        Class<?>[] allClasses = connection.getInstrumentation().getAllLoadedClasses();
        // Without this class loaded there is no OSGi framework, so null.
        Class<?> bundleReference = Util.findClass(allClasses, "org.osgi.framework.BundleReference");
        if (bundleReference == null) {
            return null;
        }
        for (Class<?> cls : allClasses) {
            // Any class loaded by a bundle leads to a context that lists all bundles.
            if (bundleReference.isInstance(cls.getClassLoader())) {
                Object context = Util.invokeObject(Util.invokeObject(cls.getClassLoader(), "getBundle"), "getBundleContext");
                // A null context sends the search on to the next class.
                if (context != null) {
                    for (Object bundle : (Object[]) Util.invokeObject(context, "getBundles")) {
                        if (symbolicName.equals(Util.invokeObject(bundle, "getSymbolicName"))) {
                            return bundle;
                        }
                    }
                    // The first context decides: a name missing there gives null without trying
                    // other classes.
                    return null;
                }
            }
        }
        return null;
    }
}
