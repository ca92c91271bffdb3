/*
 * Answers the testability of one method reference by combining the code stored in the index with
 * two checks made at query time. A class or method the index does not know defaults to "should be
 * tested". Otherwise a trivial getter recorded in the index, or a constructor found trivial by
 * loading the class through the supplied class loader, takes precedence over the stored code. In
 * all other cases the stored code is turned into a Testability with a message and, for some codes,
 * a description and a hint.
 */
package com.zalviren.index.testability;

import com.zalviren.common.ClassNames;
import com.zalviren.common.MethodRef;
import org.slf4j.LoggerFactory;
import com.zalviren.index.CachedKvIndex;
import com.zalviren.index.MethodKey;
import com.zalviren.index.metadata.ClassInfo;
import com.zalviren.index.metadata.MethodInfo;
import com.zalviren.index.purity.TrivialConstructorAnalyzer;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;

public class TestabilityAnalyzer {

    private static final Logger log =
            LoggerFactory.getLogger(TestabilityAnalyzer.class);

    private final CachedKvIndex index;
    private final ClassLoader classLoader;

    public TestabilityAnalyzer(CachedKvIndex index, ClassLoader classLoader) {
        this.index = index;
        this.classLoader = classLoader;
    }

    public final Testability testabilityOf(MethodRef methodRef) {
        // The key is built from name and descriptor only, matching how MethodClassifier keys its
        // results.
        MethodKey methodKey = new MethodKey(methodRef.methodName, methodRef.descriptor);

        ClassInfo classData = index.getClassData(
                methodRef.className);
        if (classData == null) {
            return Testability.shouldBeTested();
        }
        // A class without method data, or one lacking this key, gets the same default as an
        // unknown class.
        if (classData.methods == null || !classData.methods.containsKey(methodKey)) {
            return Testability.shouldBeTested();
        }
        MethodInfo methodInfo = classData.methods.get(methodKey);
        Testability.Code code = methodInfo.testability;

        Map<MethodKey, ?> trivialGetters =
                index.findFieldNames(methodRef.className);
        // Only key presence is checked, and this runs before the stored code is consulted. A
        // method the index records with any code is therefore reported as a trivial getter if it
        // appears here.
        if (trivialGetters.containsKey(methodKey)) {
            return Testability.trivialGetter();
        }

        // This loads and inspects the class through classLoader on each query. Its result
        // overrides the stored code, so for example SHOULD_BE_TESTED can be reported as
        // TRIVIAL_CONSTRUCTOR.
        if (TrivialConstructorAnalyzer.isTrivialConstructor(methodRef,
                classLoader)) {
            return Testability.trivialConstructor();
        }

        // The package is computed for every code but used only in the NOT_CALLABLE hint. There,
        // requireNonNull throws NullPointerException if packageOf gives null.
        String pkg = ClassNames.packageOf(methodRef.className);
        switch (code) {
            case SHOULD_BE_TESTED:
                return Testability.shouldBeTested();
            case TRIVIAL_GETTER:
                return Testability.trivialGetter();
            case TRIVIAL_SETTER:
                return new Testability(Testability.Code.TRIVIAL_SETTER,
                        "Trivial setters are not considered valuable to test.","", "");
            case NOT_CALLABLE:
                // The hint names the package, so for a class "a.b.C" whose packageOf result is
                // "a.b" it reads "Make the method visible to another class in package 'a.b'."
                return new Testability(Testability.Code.NOT_CALLABLE,
                        "Method under test is not callable from another class in the same package."
                        , "", String.format("Make the method visible to another class in package " +
                        "'%s'.", Objects.requireNonNull(pkg)));
            case ANONYMOUS_CLASS:
                return new Testability(Testability.Code.ANONYMOUS_CLASS,
                        "Method under test is in anonymous inner class.", "","Factor out the " +
                        "anonymous class into a package-visible class.");
            case TRIVIAL_CONSTRUCTOR:
                return Testability.trivialConstructor();
            case MAIN_METHOD:
                return new Testability(Testability.Code.MAIN_METHOD, "Main methods are not considered unit-testable.",
                        "It is difficult to assert on side effects of main methods in a unit test.",
                        "Refactor the main method. E.g. factor out its body into a separate, " +
                        "accessible method that returns the results that should be asserted on.");
            case FRAMEWORK_HELPER:
                return new Testability(Testability.Code.FRAMEWORK_HELPER, "Framework configuration callbacks",
                        "Certain framework callbacks (e.g. Spring's @InitBinder) should not be directly tested because they have side effects.",
                        "");
        }
        // Every Code constant has a case above, so this is reached only if Code gains a constant
        // without one here.
        throw new IllegalArgumentException("unrecognized testability code " + code);
    }
}
