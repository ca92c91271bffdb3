/*
 * Checks the queries of CachedKvIndex against an index that Fixtures.indexApp builds in a
 * temporary folder, opened once for all tests and closed after them. A URLClassLoader over the
 * "app" folder loads the same classes as Class objects, so the visibility checks can pass
 * reflection members. Helpers turn name-and-descriptor strings into MethodKey values and results
 * back into strings, so expected values can be written as literals.
 */
package com.zalviren.index;

import com.zalviren.common.MethodRef;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CachedKvIndexTest {
    @TempDir
    static Path tmp;

    static CachedKvIndex index;
    static ClassLoader loader;

    @BeforeAll
    static void open() throws Exception {
        // The index is built before the loader is made; the loader reads classes from tmp/app.
        index = new CachedKvIndex(Fixtures.indexApp(tmp).toFile());
        loader = new URLClassLoader(new URL[] {tmp.resolve("app").toUri().toURL()});
    }

    @AfterAll
    static void close() {
        index.close();
    }

    /**
     * Splits at the first '(': "setName(Ljava/lang/String;)V" gives name "setName" and descriptor
     * "(Ljava/lang/String;)V".
     */
    private static MethodKey key(String nameAndDescriptor) {
        int paren = nameAndDescriptor.indexOf('(');
        return new MethodKey(nameAndDescriptor.substring(0, paren), nameAndDescriptor.substring(paren));
    }

    private static Map<String, String> named(Map<MethodKey, String> members) {
        // Keys become their toString form, such as "getAge()I"; Collectors.toMap throws
        // IllegalStateException if two keys print the same.
        return members.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().toString(), Map.Entry::getValue));
    }

    private static Set<String> strings(java.util.Collection<?> members) {
        return members.stream().map(Object::toString).collect(Collectors.toSet());
    }

    @Test
    void listNamesAndClassData() {
        // containsAll rather than equality, so extra fixture classes do not fail the test; the
        // message shows the actual names. Nested and anonymous classes appear under their $ names.
        assertTrue(index.listNames().containsAll(List.of("app.Person", "app.Person$1", "app.Person$Secret", "app.Base",
                "app.Named", "app.Impl", "app.Hidden", "app.Locked", "lib.Util")), index.listNames().toString());
        assertTrue(index.getClassData("app.Person").methods.containsKey(key("setName(Ljava/lang/String;)V")));
        // A List comparison, so the order of the parents is checked too.
        assertEquals(List.of("app.Base", "app.Named"), index.getClassData("app.Person").parents);
        // An unknown class gives null rather than an exception.
        assertNull(index.getClassData("app.Missing"));
    }

    @Test
    void findClassGivesTheConstantDictionary() {
        ConstantDictionary dictionary = index.findClass("app.Person");
        // The constant 65 appears as int, byte, short and as 'A' for char; 300 appears as int and
        // short but not as byte, since it lies outside -128..127.
        assertTrue(dictionary.getValues(int.class).containsAll(List.of(65, 300)));
        assertEquals(List.of((byte) 65), dictionary.getValues(byte.class));
        assertEquals(List.of((short) 65, (short) 300), dictionary.getValues(short.class));
        assertEquals(List.of('A'), dictionary.getValues(char.class));
        assertTrue(dictionary.getValues(String.class).contains("bob"));

        // lib.Util holds no string constants, so the dictionary has no String entry at all.
        assertFalse(index.findClass("lib.Util").containsType(String.class));
    }

    @Test
    void exceptionMessagesStayOutOfTheDictionary() {
        // The string passed to an exception is not collected as a constant.
        assertFalse(index.findClass("app.Person").getValues(String.class).contains("negative"));
    }

    @Test
    void gettersSettersAndObserversIncludeInheritedMembers() {
        // getV comes from a parent class, so inherited getters count too.
        assertEquals(Map.of("getName()Ljava/lang/String;", "name", "getAge()I", "age", "getV()Ljava/lang/Object;", "v"),
                named(index.findFieldNames("app.Person")));
        assertEquals(Map.of("setName(Ljava/lang/String;)V", "name", "setAge(I)V", "age", "setAutoCommit(Z)V", "autoCommit",
                "addTag(Ljava/lang/String;)V", "tags", "addBytes(J)V", "total"), named(index.findFields("app.Person")));
        assertTrue(strings(index.findMethods("app.Person"))
                .containsAll(List.of("getName()Ljava/lang/String;", "getAge()I", "getV()Ljava/lang/Object;", "size()I")));
        // a lower-case name counts as an observer unless it is an English verb
        assertFalse(strings(index.findMethods("app.Person")).contains("clear()I"));
        // A setter is not reported as an observer.
        assertFalse(strings(index.findMethods("app.Person")).contains("setName(Ljava/lang/String;)V"));
    }

    @Test
    void covariantOverrideShadowsTheParentMember() {
        // Impl's getV returning String replaces the inherited getV returning Object, so the map
        // holds only the String variant and its field s.
        assertEquals(Map.of("getV()Ljava/lang/String;", "s"), named(index.findFieldNames("app.Impl")));
    }

    @Test
    void findClassesKeepsOnlyStaticsOfAClassThatCannotBeCreated() {
        Set<String> person = strings(index.findClasses("app.Person"));
        assertTrue(person.containsAll(List.of("<init>()V", "getName()Ljava/lang/String;", "create(Ljava/lang/String;)Lapp/Person;")));
        assertFalse(person.contains("hidden()V"));
        // An exact set for app.Locked, so any further member found would fail the test.
        assertEquals(Set.of("<init>()V", "util()V"), strings(index.findClasses("app.Locked")));
    }

    @Test
    void findClassKeysGivesConcreteVisibleSubclasses() {
        // The second argument is the package asking: from "app" the package-private app.Hidden is
        // found, from "other" it is not.
        Set<String> subclasses = index.findClassKeys("app.Base", "app").stream().map(k -> k.name).collect(Collectors.toSet());
        assertEquals(Set.of("app.Person", "app.Impl", "app.Hidden"), subclasses);
        Set<String> fromOutside = index.findClassKeys("app.Base", "other").stream().map(k -> k.name).collect(Collectors.toSet());
        assertEquals(Set.of("app.Person", "app.Impl"), fromOutside);
        assertEquals(Set.of("app.Person"), index.findClassKeys("app.Named", "app").stream().map(k -> k.name).collect(Collectors.toSet()));
    }

    @Test
    void findTypesGivesStaticFactories() {
        // MethodRef equality covers class, method name and descriptor, so all three must match.
        assertEquals(Set.of(new MethodRef("app.Person", "create", "(Ljava/lang/String;)Lapp/Person;")), index.findTypes("app.Person"));
        assertTrue(index.findTypes("app.Locked").isEmpty());
    }

    @Test
    void visibilityOfClassesAndMembers() throws Exception {
        Class<?> person = loader.loadClass("app.Person");
        Class<?> hidden = loader.loadClass("app.Hidden");
        // The second argument is the caller's package; app.Hidden is visible from its own package
        // only.
        assertTrue(index.hasField(person, "other"));
        assertTrue(index.hasField(hidden, "app"));
        assertFalse(index.hasField(hidden, "other"));
        // The nested class app.Person$Secret is not visible even from its own package.
        assertFalse(index.hasField(loader.loadClass("app.Person$Secret"), "app"));
        // An array of a public type is visible anywhere, while an array of app.Hidden takes on its
        // element's visibility.
        assertTrue(index.hasField(int[][].class, "other"));
        assertFalse(index.hasField(java.lang.reflect.Array.newInstance(hidden, 0).getClass(), "other"));

        assertTrue(index.hasExecutable(person.getMethod("getName"), "other"));
        assertTrue(index.hasExecutable(hidden.getDeclaredMethod("pkg"), "app"));
        assertFalse(index.hasExecutable(hidden.getDeclaredMethod("pkg"), "other"));
        // Person's declared hidden() is not reachable even from "app", while getName is reachable
        // from anywhere.
        assertFalse(index.hasExecutable(person.getDeclaredMethod("hidden"), "app"));
        // A compiler-made bridge method is excluded even from the same package.
        assertFalse(index.hasExecutable(bridge(loader.loadClass("app.Impl")), "app"));
    }

    /**
     * Returns the first bridge method declared; failing with an AssertionError names the class
     * instead of leaving a null to break later.
     */
    private static java.lang.reflect.Method bridge(Class<?> type) {
        for (java.lang.reflect.Method m : type.getDeclaredMethods()) {
            if (m.isBridge()) {
                return m;
            }
        }
        throw new AssertionError("no bridge in " + type);
    }

    @Test
    void getterTakesNoArguments() {
        // getName taking a Locale has a parameter, so it is not a getter.
        assertFalse(index.findFieldNames("app.Person").containsKey(key("getName(Ljava/util/Locale;)Ljava/lang/String;")));
    }

    @Test
    void setterNameMayHoldToAndACapital() {
        // The field name is the rest after "set" with its first letter lowered: setAutoCommit
        // gives autoCommit, even though "Auto" contains "to".
        assertEquals("autoCommit", index.findFields("app.Person").get(key("setAutoCommit(Z)V")));
    }

    @Test
    void adderThroughAFieldCallReturningLong() {
        // addBytes takes a long and is mapped to the field total that it adds to.
        assertEquals("total", index.findFields("app.Person").get(key("addBytes(J)V")));
    }
}
