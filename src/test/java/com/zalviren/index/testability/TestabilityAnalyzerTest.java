/*
 * Builds the shared fixture index once for all tests and asks a TestabilityAnalyzer, backed by
 * that index and by a class loader over the compiled app folder, for the testability of methods
 * named as strings.
 */
package com.zalviren.index.testability;

import com.zalviren.common.MethodRef;
import com.zalviren.index.CachedKvIndex;
import com.zalviren.index.Fixtures;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TestabilityAnalyzerTest {
    @TempDir
    static Path tmp;

    static CachedKvIndex index;
    static TestabilityAnalyzer analyzer;

    @BeforeAll
    static void open() throws Exception {
        index = new CachedKvIndex(Fixtures.indexApp(tmp).toFile());
        // The loader sees only tmp/app, where Fixtures compiled the APP classes.
        analyzer = new TestabilityAnalyzer(index, new URLClassLoader(new URL[] {tmp.resolve("app").toUri().toURL()}));
    }

    @AfterAll
    static void close() {
        index.close();
    }

    private static Testability of(String ref) {
        return analyzer.testabilityOf(MethodRef.parse(ref));
    }

    @Test
    void codesOfTheKindsOfMethods() {
        assertEquals(Testability.Code.TRIVIAL_GETTER, of("app.Person.getName()Ljava/lang/String;").code);
        assertEquals(Testability.Code.TRIVIAL_CONSTRUCTOR, of("app.Impl.<init>()V").code);
        assertEquals(Testability.Code.MAIN_METHOD, of("app.Person.main([Ljava/lang/String;)V").code);
        assertEquals(Testability.Code.FRAMEWORK_HELPER, of("app.Web.bind()V").code);
        assertEquals(Testability.Code.ANONYMOUS_CLASS, of("app.Person$1.run()V").code);
        assertEquals(Testability.Code.SHOULD_BE_TESTED, of("app.Person.setAge(I)V").code);
        // The no-argument Person constructor is empty in the source but runs the field
        // initializers for total and tags, so unlike Impl's constructor it is not trivial.
        assertEquals(Testability.Code.SHOULD_BE_TESTED, of("app.Person.<init>()V").code);
        // A class that is absent from the index still yields SHOULD_BE_TESTED.
        assertEquals(Testability.Code.SHOULD_BE_TESTED, of("app.Missing.run()V").code);

        Testability hidden = of("app.Person.hidden()V");
        assertEquals(Testability.Code.NOT_CALLABLE, hidden.code);
        assertEquals("Make the method visible to another class in package 'app'.", hidden.hint);
    }

    @Test
    void constructorStoringLongAndIntParametersIsTrivial() {
        // A long parameter takes two local variable slots, so y arrives in slot 3 rather than slot
        // 2.
        assertEquals(Testability.Code.TRIVIAL_CONSTRUCTOR, of("app.Point.<init>(JI)V").code);
    }
}
