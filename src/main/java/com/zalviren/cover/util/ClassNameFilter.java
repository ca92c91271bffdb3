package com.zalviren.cover.util;

/**
 * Tells the JDK's own internal classes from all others.
 */
public final class ClassNameFilter {

    private ClassNameFilter() {
    }

    /**
     * False for classes in the JDK's internal packages (sun., com.sun., jdk.), true otherwise.
     */
    public static boolean accepts(String className) {
        return !(className.startsWith("sun.") || className.startsWith("com.sun.")
                || className.startsWith("jdk."));
    }
}
