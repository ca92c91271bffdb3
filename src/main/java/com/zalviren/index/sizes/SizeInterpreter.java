/*
 * Abstract interpreter for ASM's Analyzer that gives each stack or local value a SizeKind: its
 * slot size, with NEW for objects made by the NEW opcode and NULL for the null constant.
 * Conversions, wide constants, field reads and call results take sizes from their types, while
 * most other instructions pass their first operand's kind through. Each return instruction the
 * analysis reaches updates returnState, which returnsNew reads afterwards. Because returnState is
 * never reset, each analysed method needs its own instance.
 */
package com.zalviren.index.sizes;

import static org.objectweb.asm.Opcodes.*;

import java.util.List;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.analysis.Interpreter;

/**
 * Tracks the size of each value, treating long and double constants as size 2,
 * and records whether the method returns a newly created object.
 *
 * See also SizeKind.
 *
 * See BasicInterpreter.
 *
 */
public class SizeInterpreter extends Interpreter<SizeKind> {

  /**
   * Starts as SIZE1, which merges into NEW: a first ARETURN of a NEW value gives mergeKinds(SIZE1,
   * NEW) = NEW.
   */
  private SizeKind returnState = SizeKind.SIZE1;

  public SizeInterpreter() {
    super(ASM7);
  }

  /**
   * A null type yields TOP and void yields null, meaning no value; otherwise the type's slot count
   * picks SIZE1 or SIZE2.
   */
  private static SizeKind sizeOf(final Type type) {
    if (type == null) {
      return SizeKind.TOP;
    }
    if (type.getSort() == Type.VOID) {
      return null;
    }
    if (type.getSize() == 1) {
      return SizeKind.SIZE1;
    }
    return SizeKind.SIZE2;
  }

  /**
   * Equal kinds and nulls pass through, and differing sizes give TOP. After that, TOP beats NULL,
   * NULL beats the rest, and any other pair of size-1 kinds, such as SIZE1 and NEW, gives NEW.
   */
  private static SizeKind mergeKinds(final SizeKind value1, final SizeKind value2) {
    if (value1 == value2) {
      return value1;
    }
    if (value1 == null) {
      return value2;
    }
    if (value2 == null) {
      return value1;
    }
    if (value1.getSize() != value2.getSize()) {
      return SizeKind.TOP;
    }
    if (value1 == SizeKind.TOP || value2 == SizeKind.TOP) {
      return SizeKind.TOP;
    } else if (value1 == SizeKind.NULL || value2 == SizeKind.NULL) {
      return SizeKind.NULL;
    }
    return SizeKind.NEW;
  }

  public final boolean returnsNew() {
    if (returnState == SizeKind.NEW) {
      return true;
    }
    return false;
  }

  @Override
  public SizeKind merge(final SizeKind value1, final SizeKind value2) {
    return mergeKinds(value1, value2);
  }

  @Override
  public void returnOperation(final AbstractInsnNode insn, final SizeKind value,
      final SizeKind expected) {
    switch (insn.getOpcode()) {
      case ARETURN:
        // A later ARETURN of the null constant turns NEW into NULL, after which returnsNew reports
        // false.
        returnState = mergeKinds(returnState, value);
        break;
      default:
        // A non-reference return sets TOP for good, because TOP merged with anything stays TOP.
        returnState = SizeKind.TOP;
        break;
    }
  }

  @Override
  public SizeKind naryOperation(final AbstractInsnNode insn, final List values) {
    switch (insn.getOpcode()) {
      case INVOKEVIRTUAL:
      case INVOKESPECIAL:
      case INVOKESTATIC:
      case INVOKEINTERFACE:
        return sizeOf(Type.getReturnType(((MethodInsnNode) insn).desc));
      case INVOKEDYNAMIC:
        return sizeOf(Type.getReturnType(((InvokeDynamicInsnNode) insn).desc));
      default:
        return SizeKind.SIZE1;
    }
  }

  @Override
  public SizeKind ternaryOperation(final AbstractInsnNode insn, final SizeKind value1,
      final SizeKind value2, final SizeKind value3) {
    return null;
  }

  @Override
  public SizeKind binaryOperation(final AbstractInsnNode insn, final SizeKind value1,
      final SizeKind value2) {
    switch (insn.getOpcode()) {
      case LALOAD:
      case DALOAD:
        return SizeKind.SIZE2;
      case LCMP:
      case DCMPL:
      case DCMPG:
        return SizeKind.SIZE1;
      default:
        return value1;
    }
  }

  @Override
  public SizeKind unaryOperation(final AbstractInsnNode insn, final SizeKind value1) {
    switch (insn.getOpcode()) {
      case I2L:
      case I2D:
      case F2L:
      case F2D:
        return SizeKind.SIZE2;
      case L2I:
      case L2F:
      case D2I:
      case D2F:
        return SizeKind.SIZE1;
      case GETFIELD:
        assert insn instanceof FieldInsnNode;
        return sizeOf(Type.getType(((FieldInsnNode) insn).desc));
      default:
        // Other unary opcodes keep the operand's kind, so CHECKCAST on a NEW object stays NEW.
        // NEWARRAY takes the kind of its int count, SIZE1.
        return value1;
    }
  }

  @Override
  public SizeKind copyOperation(final AbstractInsnNode insn, final SizeKind value1) {
    // Loads, stores and DUPs keep the kind, so a new object stored in a local and reloaded still
    // counts as NEW.
    return value1;
  }

  @Override
  public SizeKind newOperation(final AbstractInsnNode insn) {
    switch (insn.getOpcode()) {
      case ACONST_NULL:
        return SizeKind.NULL;
      case LCONST_0:
      case LCONST_1:
      case DCONST_0:
      case DCONST_1:
        return SizeKind.SIZE2;
      case LDC:
        LdcInsnNode ldc = (LdcInsnNode) insn;
        if ((ldc.cst instanceof Long) || (ldc.cst instanceof Double)) {
          return SizeKind.SIZE2;
        }
        return SizeKind.SIZE1;
      case GETSTATIC:
        return sizeOf(Type.getType(((FieldInsnNode) insn).desc));
      case NEW:
        return SizeKind.NEW;
      default:
        return SizeKind.SIZE1;
    }
  }

  @Override
  public SizeKind newValue(final Type type) {
    return sizeOf(type);
  }
}
