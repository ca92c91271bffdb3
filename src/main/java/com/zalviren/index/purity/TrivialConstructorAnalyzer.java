/*
 * Decides whether a constructor does nothing beyond storing constants, parameters, static final
 * primitive or wrapper fields of its own class, or a field's own value into fields of 'this', and
 * calling a constructor that passes the same test. isTrivialConstructor loads the class through
 * ClassNodeLoader and hands the method to checkMethod, which rejects non-constructors and classes
 * with an Autowired field, then runs a fresh instance over the instructions. That instance mirrors
 * the operand stack as StackEntry values tagged by LoadKind, clears it after each accepted
 * putfield or constructor call, and sets failed on anything else. Constructor calls recurse
 * through isTrivialConstructor, guarded by the static inProgress set.
 */
package com.zalviren.index.purity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Optional;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;

import org.slf4j.LoggerFactory;
import com.zalviren.index.loader.ClassNodeLoader;
import com.zalviren.common.MethodRef;

/** Detects trivial constructors. Similar to GetterDetector. */
public final class TrivialConstructorAnalyzer extends MethodVisitor {
  // Loads the method's class and checks whether the method is a trivial constructor.
  public static boolean isTrivialConstructor(final MethodRef method, final ClassLoader loader) {
    // A class the loader cannot provide is reported as not trivial, without a warning.
    final Optional<ClassNode> ocnode = ClassNodeLoader.load(method.className, loader);
    if (!ocnode.isPresent()) {
      return false;
    }
    final Optional<MethodNode> omnode = ClassNodeLoader.findMethod(method, ocnode.get());
    if (!omnode.isPresent()) {
      logger.warn("Method {} not found in its class", method.asString());
      return false;
    }

    return checkMethod(omnode.get(), ocnode.get(), loader);
  }

  private static boolean checkMethod(
      final MethodNode method, final ClassNode classNode, final ClassLoader loader) {
    // A method that is already being analyzed (recursion) is not considered trivial.
    final MethodRef methodKey = methodKey(method, classNode);
    // A constructor reached again through its own chain of constructor calls returns false here,
    // which ends the recursion.
    if (inProgress.contains(methodKey)) {
      return false;
    }

    // Only constructors are considered.
    if (!method.name.equals("<init>")) {
      // This also covers calls arriving from visitMethodInsn, which does not check the callee's
      // name.
      return false;
    }

    // Reject for an immediate field autowire
    for (final FieldNode f : classNode.fields) {
      if (f.visibleAnnotations != null) {
        for (final AnnotationNode an : f.visibleAnnotations) {
          // One field carrying the Spring Autowired annotation among its runtime-visible
          // annotations rejects every constructor of the class, whatever its body.
          if (an.desc.equals("Lorg/springframework/beans/factory/annotation/Autowired;")) {
            return false;
          }
        }
      }
    }

    try {
      // The key stays in the set only while this body is analyzed; finally removes it even when
      // the visit throws, so a later, unrelated query on the same constructor is not refused.
      inProgress.add(methodKey);
      final TrivialConstructorAnalyzer td = new TrivialConstructorAnalyzer(method, classNode, loader);
      method.accept(td);
      return !td.failed;
    } finally {
      inProgress.remove(methodKey);
    }
  }

  private static MethodRef methodKey(final MethodNode method, final ClassNode classNode) {
    return makeKey(classNode.name, method.name, method.desc);
  }

  private static MethodRef makeKey(final String owner, final String name, final String desc) {
    return new MethodRef(owner, name, desc);
  }

  private static final Logger logger =
      LoggerFactory.getLogger(TrivialConstructorAnalyzer.class);

  /**
   * Constructors currently on the analysis path; being static, it spans the nested checkMethod
   * calls made by recursion.
   */
  private static final HashSet<MethodRef> inProgress = new HashSet<>();
  /**
   * The eight wrapper valueOf calls, which visitMethodInsn lets pass without touching the stack.
   */
  private static final HashSet<MethodRef> boxingMethods = new HashSet<>();

  static {
    boxingMethods.add(makeKey("java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;"));
    boxingMethods.add(makeKey("java/lang/Byte", "valueOf", "(B)Ljava/lang/Byte;"));
    boxingMethods.add(makeKey("java/lang/Character", "valueOf", "(C)Ljava/lang/Character;"));
    boxingMethods.add(makeKey("java/lang/Short", "valueOf", "(S)Ljava/lang/Short;"));
    boxingMethods.add(makeKey("java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;"));
    boxingMethods.add(makeKey("java/lang/Long", "valueOf", "(J)Ljava/lang/Long;"));
    boxingMethods.add(makeKey("java/lang/Float", "valueOf", "(F)Ljava/lang/Float;"));
    boxingMethods.add(makeKey("java/lang/Double", "valueOf", "(D)Ljava/lang/Double;"));
  }

  /**
   * The eight wrapper unboxing calls, accepted as no-ops when the stack is not empty.
   */
  private static final HashSet<MethodRef> unboxingMethods = new HashSet<>();

  static {
    unboxingMethods.add(makeKey("java/lang/Boolean", "booleanValue", "()Z"));
    unboxingMethods.add(makeKey("java/lang/Byte", "byteValue", "()B"));
    unboxingMethods.add(makeKey("java/lang/Character", "charValue", "()C"));
    unboxingMethods.add(makeKey("java/lang/Short", "shortValue", "()S"));
    unboxingMethods.add(makeKey("java/lang/Integer", "intValue", "()I"));
    unboxingMethods.add(makeKey("java/lang/Long", "longValue", "()J"));
    unboxingMethods.add(makeKey("java/lang/Float", "floatValue", "()F"));
    unboxingMethods.add(makeKey("java/lang/Double", "doubleValue", "()D"));
  }

  /**
   * Descriptors of the eight primitive types and their wrappers; a GETSTATIC is accepted only for
   * fields of one of these types.
   */
  private static final HashSet<String> primitiveDescs = new HashSet<>();

  static {
    primitiveDescs.add("Z");
    primitiveDescs.add("B");
    primitiveDescs.add("C");
    primitiveDescs.add("S");
    primitiveDescs.add("I");
    primitiveDescs.add("J");
    primitiveDescs.add("F");
    primitiveDescs.add("D");
    primitiveDescs.add("Ljava/lang/Boolean;");
    primitiveDescs.add("Ljava/lang/Byte;");
    primitiveDescs.add("Ljava/lang/Character;");
    primitiveDescs.add("Ljava/lang/Short;");
    primitiveDescs.add("Ljava/lang/Integer;");
    primitiveDescs.add("Ljava/lang/Long;");
    primitiveDescs.add("Ljava/lang/Float;");
    primitiveDescs.add("Ljava/lang/Double;");
  }

  /**
   * Tags for where a tracked stack entry came from; only LOAD_THIS, LOAD_CONST, LOAD_PARAM,
   * LOAD_STATIC and a name-matching LOAD_FIELD can feed a putfield.
   */
  static final class LoadKind {
    public static final int LOAD_THIS = 0x1;
    public static final int LOAD_CONST = 0x2;
    public static final int LOAD_PARAM = 0x3;
    public static final int LOAD_LOCAL = 0x4;
    public static final int LOAD_FIELD = 0x5;
    public static final int LOAD_STATIC = 0x6;
  }

  static final class StackEntry {
    int kind;
    /**
     * Slot index for variable loads, field name for field reads, the constant for bipush, sipush
     * and ldc, and null for other constants.
     */
    Object value;

    static StackEntry create(final int kind, final Object value) {
      return new StackEntry(kind, value);
    }

    private StackEntry(final int kind, final Object value) {
      this.kind = kind;
      this.value = value;
    }
  }

  private final MethodNode method;
  private final ClassNode classNode;
  private final ClassLoader loader;
  private final int argCount;
  /**
   * One entry per loaded value, not per word: a long constant is a single entry.
   */
  private ArrayList<StackEntry> stack;
  /**
   * Once set it stays set; most visit methods return at once when it is true.
   */
  private boolean failed;

  private TrivialConstructorAnalyzer(
      final MethodNode method, final ClassNode classNode, final ClassLoader loader) {
    super(Opcodes.ASM7);
    this.method = method;
    this.classNode = classNode;
    this.loader = loader;
    // Type.getArgumentsAndReturnSizes packs the argument size, which counts 'this' as one slot,
    // above two bits of return size. For (Ljava/lang/String;)V it returns 8, so 8 >> 2 is 2 and
    // argCount is 1.
    this.argCount = (Type.getArgumentsAndReturnSizes(method.desc) >> 2) - 1;
    this.stack = new ArrayList<>();
    this.failed = false;
  }

  private void push(final int kind, final Object value) {
    stack.add(StackEntry.create(kind, value));
  }

  private void pop() {
    // Throws IndexOutOfBoundsException on an empty stack, so callers check for emptiness first.
    stack.remove(stack.size() - 1);
  }

  private StackEntry peekBottom() {
    // The receiver of a putfield or constructor call sits below its arguments, so the checks read
    // it from the bottom.
    return stack.get(0);
  }

  private StackEntry peekSecond() {
    return stack.get(1);
  }

  private StackEntry peekTop() {
    return stack.get(stack.size() - 1);
  }

  public final void visitInsn(final int opcode) {
    if (failed) {
      return;
    }

    switch (opcode) {
      case Opcodes.ACONST_NULL:
      case Opcodes.ICONST_M1:
      case Opcodes.ICONST_0:
      case Opcodes.ICONST_1:
      case Opcodes.ICONST_2:
      case Opcodes.ICONST_3:
      case Opcodes.ICONST_4:
      case Opcodes.ICONST_5:
      case Opcodes.LCONST_0:
      case Opcodes.LCONST_1:
      case Opcodes.FCONST_0:
      case Opcodes.FCONST_1:
      case Opcodes.FCONST_2:
      case Opcodes.DCONST_0:
      case Opcodes.DCONST_1:
        // Only that the entry is a constant is kept, not which constant.
        stack.add(StackEntry.create(LoadKind.LOAD_CONST, null));
        break;
      case Opcodes.RETURN:
        // Maybe a trivial constructor
        if (stack.isEmpty()) {
          break;
        }
        // A return with values left on the stack fails.
      default:
        failed = true;
        break;
    }
  }

  public final void visitIntInsn(final int opcode, final int operand) {
    switch (opcode) {
      case Opcodes.BIPUSH:
      case Opcodes.SIPUSH:
        push(LoadKind.LOAD_CONST, operand);
        break;
      default:
        failed = true;
        break;
    }
  }

  public final void visitVarInsn(final int opcode, final int var) {
    if (failed) {
      return;
    }

    switch (opcode) {
      case Opcodes.ALOAD:
        {
          int kind = LoadKind.LOAD_THIS;

          // argCount counts argument slots, long and double taking two. Slot 0 is 'this', slots
          // 1..argCount are parameters and higher slots are locals; for example, with (JI)V slot 3
          // is a parameter and slot 4 a local.
          if (var > argCount) {
            kind = LoadKind.LOAD_LOCAL;
          } else if (var != 0) {
            kind = LoadKind.LOAD_PARAM;
          }

          push(kind, var);
        }
        break;
      case Opcodes.ILOAD:
      case Opcodes.LLOAD:
      case Opcodes.FLOAD:
      case Opcodes.DLOAD:
        {
          // Primitive loads are tagged by slot only: slots up to argCount are parameters, higher
          // ones locals.
          final int kind = var > argCount ? LoadKind.LOAD_LOCAL : LoadKind.LOAD_PARAM;
          push(kind, var);
        }
        break;
      case Opcodes.ISTORE:
      case Opcodes.LSTORE:
      case Opcodes.FSTORE:
      case Opcodes.DSTORE:
        // A store is allowed only to drop a constant into a local; the local's content is not
        // tracked, and a later load of that slot is LOAD_LOCAL, which no putfield accepts. astore
        // and every other opcode fail.
        if (stack.isEmpty() || peekTop().kind != LoadKind.LOAD_CONST) {
          failed = true;
        } else {
          pop();
        }
        break;
      default:
        failed = true;
        break;
    }
  }

  public final void visitTypeInsn(final int opcode, final String type) {
    failed = true;
  }

  public final void visitFieldInsn(
      final int opcode, final String owner, final String name, final String desc) {
    if (failed) {
      return;
    }

    // Only the two lowest entries are examined. For this.x = p with p the first int parameter,
    // aload 0 then iload 1 gives [LOAD_THIS, LOAD_PARAM 1] and passes; this.x = this.x gives
    // [LOAD_THIS, LOAD_FIELD x] and passes because the names match.
    if (opcode == Opcodes.PUTFIELD
        && owner.equals(classNode.name)
        && stack.size() >= 2
        && ((peekBottom().kind == LoadKind.LOAD_THIS
            && (peekSecond().kind == LoadKind.LOAD_CONST
            || peekSecond().kind == LoadKind.LOAD_PARAM
            || peekSecond().kind == LoadKind.LOAD_STATIC
            || ((peekSecond().kind == LoadKind.LOAD_FIELD)
                && name.equals(peekSecond().value)))))) {
      // putfield consumes the receiver and the value, so the stack is emptied for the next
      // statement.
      stack.clear();
    } else if (opcode == Opcodes.GETFIELD
        && owner.equals(classNode.name)
        && !stack.isEmpty()
        && peekTop().kind == LoadKind.LOAD_THIS) {
      // The 'this' on top becomes a field entry carrying the name, for the self-assignment check
      // above.
      pop();
      push(LoadKind.LOAD_FIELD, name);
    } else if (opcode == Opcodes.GETSTATIC
        && owner.equals(classNode.name)
        && primitiveDescs.contains(desc)
        && classNode.fields.stream()
        .filter(fn -> fn.name.equals(name))
        .findFirst()
        .map(
            fn ->
                (fn.access & Opcodes.ACC_STATIC) != 0
                    && (fn.access & Opcodes.ACC_FINAL) != 0)
        .orElse(false)) {
      // findFirst takes the first field in classNode.fields with that name; orElse(false) rejects
      // a name the class does not declare.
      push(LoadKind.LOAD_STATIC, name);
    } else {
      failed = true;
    }
  }

  public final void visitMethodInsn(
      final int opcode,
      final String owner,
      final String name,
      final String desc,
      final boolean itf) {
    if (failed) {
      return;
    }

    // The callee is judged by a recursive isTrivialConstructor query that loads its class through
    // the same loader; a refusal, including one from the inProgress guard, fails this body.
    if (opcode == Opcodes.INVOKESPECIAL && !stack.isEmpty() && peekBottom().kind == LoadKind.LOAD_THIS
        && isTrivialConstructor(makeKey(owner, name, desc), loader)) {
      stack.clear();
    } else if (opcode == Opcodes.INVOKESTATIC && boxingMethods.contains(makeKey(owner, name, desc))) {
      // box is a no-op
      return;
    } else if (opcode == Opcodes.INVOKEVIRTUAL
        && unboxingMethods.contains(makeKey(owner, name, desc))
        && !stack.isEmpty()) {
      // unbox is a no-op
      return;
    } else {
      // Box and unbox calls leave the stack unchanged, so the entry for the primitive also stands
      // for the wrapper; any other call fails.
      failed = true;
    }
  }

  /**
   * Invokedynamic, jumps, iinc, switches, multi-dimensional arrays and try-catch blocks all fail
   * the body, as visitTypeInsn does for new, casts and instanceof.
   */
  public final void visitInvokeDynamicInsn(
      final String name, final String desc, final Handle bsm, final Object... bsmArgs) {
    failed = true;
  }

  public final void visitJumpInsn(final int opcode, final Label label) {
    failed = true;
  }

  /**
   * ldc keeps the constant object, so a loaded string or class literal can also be stored by
   * putfield.
   */
  public final void visitLdcInsn(final Object value) {
    push(LoadKind.LOAD_CONST, value);
  }

  public final void visitIincInsn(final int var, final int increment) {
    failed = true;
  }

  public final void visitTableSwitchInsn(
      final int min, final int max, final Label defaultL, final Label... labels) {
    failed = true;
  }

  public final void visitLookupSwitchInsn(
      final Label defaultL, final int[] keys, final Label[] labels) {
    failed = true;
  }

  public final void visitMultiANewArrayInsn(final String desc, final int dims) {
    failed = true;
  }

  public final void visitTryCatchBlock(
      final Label start, final Label end, final Label handler, final String type) {
    failed = true;
  }
}
