package com.fentatra.client.core.privateuse.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Utility class for class reflection, instantiation, etc.
 */
public class ClassUtils {
    /**
     * Prevent instantiation.
     */
    private ClassUtils() {
    }

    /**
     * Instantiate a class by its name by invoking its no-arg constructor.
     *
     * @param className The fully qualified name.
     * @param <T>       The expected type for generification.
     * @return The created instance.
     * @throws Exception when the class cannot be instantiated.
     */
    public static synchronized <T> T instantiate(String className) throws Exception {
        // The context class loader is used, so classes visible to the calling thread resolve, not
        // just those of this class's loader. The class is also initialized. Class.newInstance
        // passes on any exception the constructor throws, checked ones included.
        return (T) Class.forName(className, true, Thread.currentThread().getContextClassLoader()).newInstance();
    }

    /**
     * Checks if this class is present on the classpath.
     *
     * @param className The fully qualified classname.
     * @return {@code true} if it is present, {@code false} otherwise.
     */
    public static boolean isPresent(String className) {
        try {
            Thread.currentThread().getContextClassLoader().loadClass(className);
            return true;
        } catch (Throwable t) {
            // Class or one of its dependencies is not present...
            return false;
        }
    }

    /**
     * Retrieves the short name of this class (for display purposes).
     *
     * @param clazz The class to name.
     * @return The short name.
     */
    public static String getShortName(Class<?> clazz) {
        String name = clazz.getName();
        // With no package, lastIndexOf gives -1 and the whole name is kept. Nested classes keep
        // their "$", e.g. "a.b.Outer$Inner" -> "Outer$Inner".
        return name.substring(name.lastIndexOf(".") + 1);
    }

    /**
     * Retrieves the location of this class on disk.
     *
     * @param clazz The class.
     * @return The location on disk or {@code null} if it could not be determined successfully.
     */
    public static String getLocationOnDisk(Class<?> clazz) {
        try {
            // Decoding turns URL escapes such as %20 back into characters, so paths containing
            // spaces come out readable.
            return URLDecoder.decode(clazz.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
