/*
 * Abstract interpreter for ASM's Analyzer that reports the field name when every value a method
 * returns is one field read directly from this. Local 0 of an instance method starts as THIS, and
 * a GETFIELD on THIS yields a FieldValue carrying the name. Each return merges its value into
 * state, while any call or field write forces state to TOP. fieldName gives a name only if state
 * is still a FieldValue, and since state is never reset, each instance serves one method.
 */
package com.zalviren.index.types;

import static org.objectweb.asm.Opcodes.*;

import java.util.List;
import java.util.Optional;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.analysis.Interpreter;

/**
 * Tracks the size of each value, treating long and double constants as size 2,
 * and records the name of the field when the method returns one of its own
 * fields.
 *
 * See also BasicKind.
 *
 * See BasicInterpreter.
 *
 */
public class TypeInterpreter extends Interpreter<TypeValue> {

  /**
   * Null until the first return is seen; after that it is the merge of all returned values, or TOP
   * once a call or PUTFIELD is processed.
   */
  private TypeValue state;

  public TypeInterpreter() {
    super(ASM7);
  }

  private static TypeValue mergeKinds(final TypeValue value1, final TypeValue value2) {
    // FieldValue has no equals of its own, so reads of the same field by two different GETFIELD
    // instructions are distinct values and merge to GEN1.
    if (value1.equals(value2)) {
      return value1;
    }
    if (value1.getSize() != value2.getSize()) {
      return BasicKind.TOP;
    }
    if (value1 instanceof FieldValue || value2 instanceof FieldValue) {
      if (value1.getSize() == 1) {
        return BasicKind.GEN1;
      } else {
        return BasicKind.GEN2;
      }
    }
    assert value1 instanceof BasicKind;
    assert value2 instanceof BasicKind;
    // Remaining pairs are differing BasicKinds of one size; for example, THIS merged with GEN1
    // gives GEN1.
    if (value1 == BasicKind.TOP || value2 == BasicKind.TOP) {
      return BasicKind.TOP;
    } else {
      return BasicKind.GEN1;
    }
  }

  public final Optional<String> fieldName() {
    if (!(state instanceof FieldValue)) {
      return Optional.empty();
    }
    return Optional.of(((FieldValue) state).name);
  }

  @Override
  public TypeValue merge(final TypeValue value1, final TypeValue value2) {
    return mergeKinds(value1, value2);
  }

  @Override
  public void returnOperation(final AbstractInsnNode insn, final TypeValue value,
      final TypeValue expected) {
    if (state == null) {
      state = value;
    } else {
      state = mergeKinds(state, value);
    }
  }

  @Override
  public TypeValue naryOperation(final AbstractInsnNode insn, final List values) {
    if (insn instanceof InvokeDynamicInsnNode) {
      InvokeDynamicInsnNode call = (InvokeDynamicInsnNode) insn;
      // Any call clears the result in either visiting order. After a return it sets TOP; before
      // one, merging a returned field with TOP gives GEN1 or TOP.
      state = BasicKind.TOP;
      return BasicKind.make(Type.getMethodType(call.desc).getReturnType());
    } else if (insn instanceof MethodInsnNode) {
      MethodInsnNode call = (MethodInsnNode) insn;
      state = BasicKind.TOP;
      return BasicKind.make(Type.getMethodType(call.desc).getReturnType());
    } else {
      return BasicKind.GEN1;
    }
  }

  @Override
  public TypeValue ternaryOperation(final AbstractInsnNode insn, final TypeValue value1,
      final TypeValue value2, final TypeValue value3) {
    return null;
  }

  @Override
  public TypeValue binaryOperation(final AbstractInsnNode insn, final TypeValue value1,
      final TypeValue value2) {
    switch (insn.getOpcode()) {
      case LALOAD:
      case DALOAD:
        return BasicKind.GEN2;
      case LADD:
      case LSUB:
      case LMUL:
      case LDIV:
      case LREM:
      case LAND:
      case LOR:
      case LXOR:
      case LSHL:
      case LSHR:
      case LUSHR:
      case DADD:
      case DSUB:
      case DMUL:
      case DDIV:
      case DREM:
        return BasicKind.GEN2;
      // Field writes clear the result the same way calls do; PUTFIELD pushes nothing, so null is
      // returned.
      case PUTFIELD: {
        state = BasicKind.TOP;
        return null;
      }
      default:
        return BasicKind.GEN1;
    }
  }

  @Override
  public TypeValue unaryOperation(final AbstractInsnNode insn, final TypeValue value1) {
    switch (insn.getOpcode()) {
      case I2L:
      case I2D:
      case L2D:
      case F2L:
      case F2D:
        return BasicKind.GEN2;
      case LNEG:
      case DNEG:
      case D2L:
        return BasicKind.GEN2;
      case GETFIELD:
        FieldInsnNode field = (FieldInsnNode) insn;
        // Only reads from the THIS marker count, so this.a.b gives a FieldValue for a but a plain
        // kind for b.
        if (value1 != BasicKind.THIS) {
          return BasicKind.make(Type.getType(field.desc));
        } else {
          return new FieldValue(Type.getType(field.desc), field.name);
        }
      default:
        // Other unary opcodes, CHECKCAST among them, give GEN1, so returning a cast field reports
        // no name.
        return BasicKind.GEN1;
    }
  }

  @Override
  public TypeValue copyOperation(final AbstractInsnNode insn, final TypeValue value1) {
    // Keeping the value lets THIS and FieldValue survive ALOAD, ASTORE and DUP.
    return value1;
  }

  @Override
  public TypeValue newOperation(final AbstractInsnNode insn) {
    switch (insn.getOpcode()) {
      case LCONST_0:
      case LCONST_1:
      case DCONST_0:
      case DCONST_1:
        return BasicKind.GEN2;
      case LDC:
        LdcInsnNode ldc = (LdcInsnNode) insn;
        if ((ldc.cst instanceof Long) || (ldc.cst instanceof Double)) {
          return BasicKind.GEN2;
        }
        return BasicKind.GEN1;
      case GETSTATIC:
        FieldInsnNode field = (FieldInsnNode) insn;
        return BasicKind.make(Type.getType(field.desc));
      default:
        return BasicKind.GEN1;
    }
  }

  @Override
  public TypeValue newParameterValue(final boolean isInstanceMethod, final int local,
      final Type type) {
    // Marks the receiver so GETFIELD can tell this object's fields from other objects' fields.
    if (isInstanceMethod && (local == 0)) {
      return BasicKind.THIS;
    }
    return BasicKind.make(type);
  }

  @Override
  public TypeValue newValue(final Type type) {
    return BasicKind.make(type);
  }
}
