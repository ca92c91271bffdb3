/*
 * Reads a class's bytecode, found as a class-path resource, into an ASM ClassNode and looks up
 * methods in it by name and descriptor. A missing resource, a read failure or an unmatched method
 * is reported as an empty Optional rather than an exception.
 */
package com.zalviren.index.loader;

import com.zalviren.common.MethodRef;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;

public class ClassNodeLoader {

    private ClassNodeLoader() {
    }

    private static final Logger log = LoggerFactory.getLogger(ClassNodeLoader.class);

    public static Optional<ClassNode> load(String className, ClassLoader classLoader) {
        try {
            ClassNode cn = new ClassNode(Opcodes.ASM7);
            // A null loader falls back to the system class loader.
            ClassLoader loader = classLoader != null ?
                    classLoader : ClassLoader.getSystemClassLoader();
            // Only dots are replaced, so "a.b.C" becomes "a/b/C.class" and a nested class must be
            // passed with its "$" name.
            String resourceName = className.replace(".", "/") + ".class";
            try (InputStream resourceStream = loader.getResourceAsStream(resourceName)) {
                if (resourceStream == null) {
                    return Optional.empty();
                }
                ClassReader reader = new ClassReader(resourceStream);
                // Flags 0 request a full parse, including method bodies and debug information.
                reader.accept(cn, 0);
                return Optional.of(cn);
            }
        }
        catch (IOException e) {
            // I/O failures are treated the same as a class that cannot be found.
            return Optional.empty();
        }
    }

    public static Optional<MethodNode> findMethod(MethodRef methodReference,
            ClassNode classNode) {
        for (MethodNode methodNode : classNode.methods) {
            // Both name and descriptor must match, so overloads are told apart by descriptor and
            // the first match is returned.
            if (methodNode.name.equals(methodReference.methodName)
                            && methodNode.desc.equals(methodReference.descriptor)) {
                return Optional.of(methodNode);
            }
        }
        return Optional.empty();
    }

}
