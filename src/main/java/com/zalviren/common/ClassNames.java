package com.zalviren.common;

/**
 * Conversions between the JVM's internal class names and Java names.
 */
public final class ClassNames {

    private ClassNames() {
    }

    /**
     * Turns an internal name such as "a/b/C$D" into "a.b.C$D". Null stays null.
     */
    public static String toJavaName(String internalName) {
        return internalName == null ? null : internalName.replace('/', '.');
    }

    /**
     * Returns the package of a dotted class name, or "" for a class in the default package.
     */
    public static String packageOf(String className) {
        int dot = className.lastIndexOf('.');
        return dot < 0 ? "" : className.substring(0, dot);
    }
}
