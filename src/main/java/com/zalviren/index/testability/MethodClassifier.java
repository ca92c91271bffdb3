/*
 * Assigns a testability code to each method of one parsed class and returns the codes keyed by
 * name and descriptor. Checks run in a fixed order and the first one that applies decides the
 * code. Static initialisers, synthetic methods and the static values()/valueOf(String) methods of
 * enums get no entry at all. Every method of an enclosed class is ANONYMOUS_CLASS. Trivial
 * no-argument constructors, annotated framework helpers and public static main methods are then
 * singled out. Remaining methods are SHOULD_BE_TESTED or NOT_CALLABLE depending on class and
 * method access flags.
 */
package com.zalviren.index.testability;

import org.slf4j.LoggerFactory;
import com.zalviren.index.MethodKey;
import com.zalviren.index.purity.GetterDetector;
import com.zalviren.index.watch.WatchRegistry;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;

/**
 * Classifies methods as testable or not. Given a java class,
 * returns details about testability of all methods in that class.
 */
public final class MethodClassifier {
    private static final Logger log =
            LoggerFactory.getLogger(MethodClassifier.class);
    private ClassNode classNode;

    public MethodClassifier(ClassNode classNode) {
        this.classNode = classNode;
    }

    public final Map<MethodKey, Testability.Code> classify() {
        Map<MethodKey, Testability.Code> results = new HashMap<>();

        // ASM fills outerClass from the EnclosingMethod attribute, and any class carrying it lands
        // in the ANONYMOUS_CLASS branch.
        boolean anonymousClass = classNode.outerClass != null;

        for (MethodNode method : classNode.methods) {
            MethodKey methodKey = new MethodKey(method.name, method.desc);

            if (method.name.equals("<clinit>")) {
                continue;
            }
            if ((method.access & Opcodes.ACC_SYNTHETIC) != 0) {
                continue;
            }

            // Filter out the static values() and valueOf(String) methods of enums.
            if ((classNode.access & Opcodes.ACC_ENUM) != 0) {
                if ((method.access & Opcodes.ACC_STATIC) != 0) {
                    boolean enumValues =
                            method.name.equals("values") && method.desc.startsWith("()");
                    // Matches any static method named values with no parameters, whatever its
                    // return type.
                    if (enumValues) {
                        continue;
                    }
                    if (method.name.equals("valueOf") && method.desc
                            .startsWith("(Ljava/lang/String;)")) {
                        continue;
                    }
                }
            }

            // This comes before the constructor, annotation and main checks, so even a main method
            // inside such a class is coded ANONYMOUS_CLASS.
            if (anonymousClass) {
                results.put(
                        methodKey, Testability.Code.ANONYMOUS_CLASS);
                continue;
            }

            // Only the no-argument constructor is inspected. Constructors with parameters fall
            // through to the access-flag check.
            if (method.name.equals("<init>") && method.desc.equals("()V")) {
                GetterDetector constructorDetector = new GetterDetector();
                method.accept(constructorDetector);
                if (constructorDetector.isTrivialConstructor()) {
                    results.put(methodKey,
                            Testability.Code.TRIVIAL_CONSTRUCTOR);
                    continue;
                }
            }

            if (WatchRegistry.hasAnnotation(method)) {
                results.put(methodKey, Testability.Code.FRAMEWORK_HELPER);
                continue;
            }

            int methodAccess = method.access;
            // Both PUBLIC and STATIC must be set. A public but non-static main(String[]) is not
            // treated as a main method.
            boolean mainMethod = methodKey.name.equals("main") && methodKey.descriptor
                    .equals("([Ljava/lang/String;)V") ?
                    (methodAccess & (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC)) ==
                            (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC) :
                    false;
            if (mainMethod) {
                results.put(methodKey, Testability.Code.MAIN_METHOD);
                continue;
            }

            int classAccess = classNode.access;

            // The class may not be synthetic, abstract, an interface or private, and the method
            // may not be synthetic, abstract, native or private. PROTECTED is in neither mask, so
            // a protected method of a public concrete class counts as SHOULD_BE_TESTED. Any public
            // method of an abstract class is NOT_CALLABLE.
            boolean callable = (classAccess & (Opcodes.ACC_SYNTHETIC |
                    Opcodes.ACC_ABSTRACT |
                    Opcodes.ACC_INTERFACE |
                    Opcodes.ACC_PRIVATE)) == 0 &&
                    (methodAccess & (Opcodes.ACC_SYNTHETIC |
                            Opcodes.ACC_ABSTRACT |
                            Opcodes.ACC_NATIVE |
                            Opcodes.ACC_PRIVATE)) == 0;
            if (callable) {
                results.put(methodKey, Testability.Code.SHOULD_BE_TESTED);
            } else {
                results.put(methodKey, Testability.Code.NOT_CALLABLE);
            }
        }
        return results;
    }
}
