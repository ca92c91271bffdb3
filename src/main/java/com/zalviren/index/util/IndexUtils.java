package com.zalviren.index.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.MethodNode;

public enum IndexUtils {
    // Should be empty
    ;

    /**
     * HashMap allows null values; duplicate elements collapse into one key.
     */
    public static <T> Map<T, Void> makeMapFromCollection(Collection<T> c) {
        // Every element of the collection becomes a key mapped to null.
        final Map<T, Void> result = new HashMap<>();
        c.forEach(x -> result.put(x, null));
        return result;
    }

    /**
     * Anything not ending in .class is excluded, as are package-info.class and module-info.class
     * at any depth. For example "a/b/package-info.class" is excluded and "Foo.class" is kept.
     */
    public static boolean shouldNotBeIndexed(String name) {
        return !name.endsWith(".class")
                || name.matches("^(.*\\/)?package-info.class$")
                || name.matches("^(.*\\/)?module-info.class$");
    }

    /**
     * The extension is matched case-insensitively. An archive counts its entries, which include
     * directory entries. If it can't be opened, or the file is anything else, it counts as 1.
     */
    public static int numberOfFiles(File f) {
        String name = f.getName().toLowerCase();
        if (name.endsWith(".class")) {
            return 1;
        }
        if (name.endsWith(".jar") || name.endsWith(".jmod")) {
            // whatever happens, for this count we don't really care
            try (JarFile jar = new JarFile(f)) {
                return jar.size();
            } catch (IOException ignored) {
            }
        }
        return 1;
    }


    /**
     * @param str
     *            The methodName of a method.
     * @param prefix
     *            The prefix of a Java method as a string.
     * @return whether the method name starts with the prefix, followed by an
     *         upper case character.
     */
    public static boolean identifierStartsWith(String str, String prefix) {
        // The length check keeps charAt in range. For prefix "get": "getName" matches, but "get"
        // and "getter" do not.
        return str.length() >= prefix.length() + 1 && str.startsWith(prefix)
                && (Character.isUpperCase(str.charAt(prefix.length())));
    }

    public static boolean identifierStartsWithAnyOf(String str, String... containedPrefixes) {
        return Arrays.stream(containedPrefixes)
                .anyMatch(p -> identifierStartsWith(str, p));
    }

    /**
     * Determines if a {@link org.objectweb.asm.tree.MethodNode} is a non-static,
     * non-abstract, non-native method that is not a constructor.
     *
     * @param m The method to check
     * @return True if method is non-static, non-abstract, non-native and not a
     *         constructor. False otherwise.
     */
    public static boolean isInstanceMethod(MethodNode m) {
        // "<clinit>" is already excluded by ACC_STATIC, so only constructors need the name check.
        return (m.access & (Opcodes.ACC_STATIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0
                && !m.name.equals("<init>");
    }

}
