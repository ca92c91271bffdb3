package com.zalviren.index;

import com.zalviren.common.MethodRef;

import java.lang.reflect.Executable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The closed index of all classes.
 */
public interface ClassIndex extends ClassLookup {

    /**
     * Find candidate class names by searching for the class name.
     *
     * @param name the class name to search the candidates. It does not need to be fully qualified.
     *
     * @return The list of candidate classes by name
     */
    Collection<MethodKey> findClasses(String name);

    /**
     * Find candidate method names by searching for the method name.
     *
     * @param name the method name to search.
     * @return The list of candidate methods by name
     */
    Set<MethodKey> findMethods(String name);

    /**
     * Find candidate type names by searching for the type name.
     *
     * @param name the field type (qualified type name) to search.
     *
     * @return The list of candidate fields by name and their scope (class + field name)
     */
    Map<MethodKey, String> findFields(String name);

    /**
     * Find candidate field names by searching for the field name (without the type name).
     *
     * @param name the name of the method parameter.
     * 
     * @return The list of candidate fields by name and their scope (class + field name)
     */
    Map<MethodKey, String> findFieldNames(String name);

    /**
     * Find candidate type names by searching for the type name.
     *
     * @param name the type name to search.
     * 
     * @return The list of candidate types
     */
    Set<MethodRef> findTypes(String name);

    /**
     * Return the class by its Java type name
     *
     * @param name the class to search its related
     * @param type the related type
     *
     * @return The list of class keys matching the given query.
     */
    Set<ClassKey> findClassKeys(String name, String type);

    /**
     * Check if the given field is available in the class
     *
     * @param type   the class that should have the field
     * @param string the field name
     * @return Are we sure that there is such a field
     */
    boolean hasField(Class<?> type, String string);

    /**
     * Check if the given method exists for the given executable.
     *
     * @param klass  The executable to search
     * @param name   the unqualified method name
     * @return Does this call exist
     */
    boolean hasExecutable(Executable klass, String name);

    /**
     * Fetch all classes in the current index
     *
     * @return the list of qualified class names indexed
     */
    Collection<String> listNames();
}
