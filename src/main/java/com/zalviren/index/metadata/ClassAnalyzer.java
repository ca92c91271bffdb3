package com.zalviren.index.metadata;

import com.zalviren.common.ClassNames;
import org.slf4j.LoggerFactory;
import com.zalviren.index.MethodKey;
import com.zalviren.index.getters.GetterDetector;
import com.zalviren.index.analysis.FrameInterpreter;
import com.zalviren.index.sizes.SizeInterpreter;
import com.zalviren.index.testability.Testability;
import com.zalviren.index.types.TypeInterpreter;
import com.zalviren.index.util.IndexUtils;
import com.zalviren.index.value.ValueInterpreter;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.slf4j.Logger;

/**
 * Analyses the methods of a class to collect the metadata stored in a {@link ClassInfo}: whether methods are
 * factories, observers, getters or setters, which constructors the class has and whether it is a Spring
 * configuration.
 *
 * The {@link ClassAnalyzer} processes methods in the given {@link ClassNode},
 * keeping only those specified by a 'knownMethods' (methodKey) map.
 */
public class ClassAnalyzer {

  private static final Logger logger = LoggerFactory.getLogger(ClassAnalyzer.class);

  private final String className;
  private final ClassNode classNode;
  private final Map<MethodKey, Testability.Code> knownMethods;
  private final GetterDetector getterDetector;

  // Annotations that mark a class as a Spring Boot configuration.
  private static Collection<String> springAnnotations = Arrays.asList(
      "org/springframework/boot/autoconfigure/SpringBootApplication",
      "org/springframework/boot/SpringBootConfiguration"
  );

  public ClassAnalyzer(final String className, final ClassNode classNode,
      final Map<MethodKey, Testability.Code> knownMethods) {
    this.className = className;
    this.classNode = classNode;
    this.knownMethods = knownMethods;
    this.getterDetector = new GetterDetector(className);
  }

  /**
   * Returns a map of MethodKey -> MethodInfo pairs for the methods in classNode that had a
   * (name, descriptor) tuple matching one of the entries in the knownMethods map.
   */
  public Map<MethodKey, MethodInfo> analyzeMethods() {
    // Methods whose (name, descriptor) is absent from knownMethods are skipped entirely and get no
    // entry.
    Map<MethodKey, MethodInfo> methodMap = new HashMap<>();
    for (MethodNode method : classNode.methods) {
      MethodKey methodKey = new MethodKey(method.name, method.desc);
      if (knownMethods.containsKey(methodKey)) {
        MethodInfo.Builder builder = new MethodInfo.Builder();
        builder.setPermissions(method.access);
        builder.setTestability(knownMethods.get(methodKey));
        boolean observer = getterDetector.isSimpleGetter(method);
        builder.setObserver(observer);
        Optional<String> factoryType = findFactory(method, className);
        builder.setFactory(factoryType);
        Optional<String> getter = findGetter(method, className);
        builder.setGetter(getter);
        // Fall back to an adder when no setter is found
        Optional<String> setter = findSetter(method, className);
        // The adder check runs only when no setter was found, so a method that matches both
        // reports the setter's field.
        if (!setter.isPresent()) {
          setter = findAdder(method, className);
        }
        builder.setSetter(setter);
        methodMap.put(methodKey, builder.build());
      }
    }
    return methodMap;
  }

  /**
   * Returns a collection of the names of the super class and interfaces of the class.
   */
  public Collection<String> getSuperTypes() {
    // superName is null only for a class without a superclass, such as java/lang/Object, and that
    // null is dropped. The superclass comes first, followed by the interfaces in declaration
    // order.
    return Stream.concat(
        Stream.of(classNode.superName).filter(Objects::nonNull),
        classNode.interfaces.stream()
    ).map(ClassNames::toJavaName).collect(Collectors.toList());
  }

  /**
   * Does this non-private, parameterless instance method look like a getter of a field of the class?
   * If so, what's the name of the field?
   */
  private static Optional<String> findGetter(MethodNode method, String className) {
    if (!IndexUtils.isInstanceMethod(method)) {
      return Optional.empty();
    }
    if ((method.access & Opcodes.ACC_PRIVATE) != 0) {
      return Optional.empty();
    }
    // A descriptor starting with "()" means no parameters.
    if (!method.desc.startsWith("()")) {
      return Optional.empty();
    }
    if (Type.getType(method.desc).getReturnType().equals(Type.VOID_TYPE)) {
      return Optional.empty();
    }

    // The name filter runs first, so the bytecode is analysed only for plausible getter names.
    List<String> defaultGetters = Arrays.asList("size", "get", "find", "toString");
    if (defaultGetters.contains(method.name) ||
        IndexUtils.identifierStartsWithAnyOf(method.name, "get", "find", "to", "is", "has")) {
      // The result is read from the interpreter after analysis, so each call needs its own
      // instance.
      final TypeInterpreter interpreter = new TypeInterpreter();
      final Analyzer<?> analyzer = new Analyzer<>(interpreter);

      try {
        analyzer.analyze(className, method);
        return interpreter.fieldName();
      }
      catch (AnalyzerException e) {
        // a method that cannot be analysed is not reported as a getter
        return Optional.empty();
      }
    }
    return Optional.empty();
  }

  private static boolean startsWithAnyPrefix(List<String> prefixes, MethodNode method) {
    // The lowercased name is matched against lowercase prefixes, so "GetX" matches "get".
    String name = method.name.toLowerCase();
    return prefixes.stream().anyMatch(name::startsWith);
  }

  private static final List<String> getterPrefixes =
      Arrays.asList("get", "is", "has", "clone", "duplicate", "find", "search", "lookup", "iter",
          "contains", "comprise", "compare", "equal");

  private static final List<String> adderPrefixes =
      Arrays.asList("add", "put");

  /**
   * Anchored at the start of the name: "toString" matches, while "setAutoCommit" and "total" do
   * not.
   */
  private static final Pattern toMethodPattern = Pattern.compile("^to\\p{javaUpperCase}");

  /**
   * Applied to the lowercased name. "checkValue" matches; "checkSetValue" becomes "checksetvalue"
   * and does not, so it can still be a setter.
   */
  private static final Pattern checkMethodPattern = Pattern.compile("^check(?!(?:set|update))");

  /**
   * A descriptor starting with "()" means no parameters. Names containing "update" or "compute"
   * are exempt, so "update()" still goes on to analysis.
   */
  private static boolean isNoArgAccessor(MethodNode method) {
    return method.desc.startsWith("()")
        && !method.name.toLowerCase().contains("update")
        && !method.name.toLowerCase().contains("compute");
  }

  /**
   * Is this non-private instance method a setter of one of the fields of its class?
   * If so, what's the name of the field?
   */
  private static Optional<String> findSetter(MethodNode method, String className) {
    if (!IndexUtils.isInstanceMethod(method)) {
      return Optional.empty();
    } else if ((method.access & Opcodes.ACC_PRIVATE) != 0) {
      return Optional.empty();
    } else if (method.name.equals("hashCode")) {
      return Optional.empty();
    } else if (toMethodPattern.asPredicate().test(method.name)) {
      return Optional.empty();
    } else if (startsWithAnyPrefix(getterPrefixes, method)) {
      // names that suggest retrieval rather than assignment
      return Optional.empty();
    } else if (checkMethodPattern.asPredicate().test(method.name.toLowerCase())) {
      return Optional.empty();
    } else if (isNoArgAccessor(method)) {
      return Optional.empty();
    }

    final FrameInterpreter interpreter = new FrameInterpreter();
    final Analyzer<?> analyzer = new Analyzer<>(interpreter);

    try {
      analyzer.analyze(className, method);
      return interpreter.getThisFieldName();
    }
    catch (AnalyzerException e) {
      // a method that cannot be analysed is not reported as a setter
      return Optional.empty();
    }
  }

  /**
   * Is this public instance method, named like {@code add...} or {@code put...}, adding a value to a field?
   * If so, what's the name of the field?
   */
  private static Optional<String> findAdder(MethodNode method, String className) {
    if (!IndexUtils.isInstanceMethod(method)) {
      return Optional.empty();
    } else if ((method.access & Opcodes.ACC_PUBLIC) == 0) {
      return Optional.empty();
    } else if (method.name.equals("hashCode")) {
      return Optional.empty();
    } else if (toMethodPattern.asPredicate().test(method.name)) {
      return Optional.empty();
    } else if (!startsWithAnyPrefix(adderPrefixes, method)) {
      return Optional.empty();
    } else if (isNoArgAccessor(method)) {
      return Optional.empty();
    }

    final ValueInterpreter interpreter = new ValueInterpreter();
    final Analyzer<?> analyzer = new Analyzer<>(interpreter);

    try {
      analyzer.analyze(className, method);
      return interpreter.getOwnerField();
    }
    catch (AnalyzerException e) {
      // a method that cannot be analysed is not reported as an adder
      return Optional.empty();
    }
  }

  /**
   * Is this non-private static method a factory method,
   * creating and returning instances of some class X?
   * If so, what's the name of X?
   */
  private static Optional<String> findFactory(MethodNode method, String className) {
    // The mask keeps both bits and requires exactly ACC_STATIC. Static alone passes; static
    // together with private fails.
    if ((method.access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC))
        != Opcodes.ACC_STATIC) {
      return Optional.empty();
    }
    Type type = Type.getMethodType(method.desc);
    Type reference = type.getReturnType();
    // Only class and interface return types qualify. Arrays (Type.ARRAY) and primitives are
    // excluded.
    if (reference.getSort() != Type.OBJECT) {
      return Optional.empty();
    }

    final SizeInterpreter interpreter = new SizeInterpreter();
    final Analyzer<?> analyzer = new Analyzer<>(interpreter);

    try {
      analyzer.analyze(className, method);
    }
    catch (AnalyzerException e) {
      // Unlike getter, setter and adder detection, a failure here is not swallowed. It aborts
      // analyzeMethods for the whole class.
      throw new AssertionError("Unexpected AnalyzerException", e);
    }

    if (interpreter.returnsNew()) {
      // Internal name to dotted form, for example "java/util/List" becomes "java.util.List".
      return Optional.of(reference.getInternalName().replace('/', '.'));
    }
    else {
      return Optional.empty();
    }
  }

  public boolean hasPublicConstructor() {
    return classNode.methods.stream()
        .anyMatch(method ->
            method.name.equals("<init>") && Modifier.isPublic(method.access));
  }

  /**
   * Any constructor that is neither public nor private counts, so a protected constructor counts
   * too.
   */
  public boolean hasPackageConstructor() {
    return classNode.methods.stream()
        .anyMatch(method ->
            method.name.equals("<init>")
              && !Modifier.isPublic(method.access) && !Modifier.isPrivate(method.access));
  }
  
  public boolean isSpringConfiguration() {
    if (classNode.visibleAnnotations == null) {
      // short-circuit for non-annotated classes
      return false;
    }

    // className is compared in internal slash form. SpringBootApplication is itself annotated with
    // SpringBootConfiguration and would otherwise match.
    if (className.equals("org/springframework/boot/autoconfigure/SpringBootApplication")) {
      // the annotation itself doesn't count as a spring configuration
      return false;
    }

    // Only runtime-visible annotations are seen. Each descriptor such as "Lorg/x/A;" is turned
    // into its internal name to match springAnnotations.
    return classNode.visibleAnnotations
        .stream()
        .map(node -> Type.getType(node.desc).getInternalName())
        .anyMatch(springAnnotations::contains);

  }
}
