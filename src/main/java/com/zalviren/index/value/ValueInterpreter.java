package com.zalviren.index.value;

import java.util.List;
import java.util.Optional;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.analysis.Interpreter;

// This interpreter simply 'trivializes' values into either:
// - TOP (meaning unalloced)
// - FieldValue (refers to a field of 'this', holds field name and value size)
// - BasicValueKind.THIS (pointer to an instance method's this, the first param of a
// function)
// - Value kind: the size of this value corresponds to the size of the data of the actual typed
// value (either constant value, local variable etc.) but not the value itself.
//
// It also records the name of the first field of 'this' that is used as the receiver of a method
// call.
public class ValueInterpreter extends Interpreter<SizedValue> {

  public ValueInterpreter() {
    super(Opcodes.ASM7);
  }

  /**
   * Set once, by the first call whose first operand is a field of 'this'. Later calls never
   * overwrite it.
   */
  private String ownerField;

  public final Optional<String> getOwnerField() {
    if (ownerField == null) {
      return Optional.empty();
    } else {
      return Optional.of(ownerField);
    }
  }

  @Override
  public SizedValue merge(final SizedValue value1, final SizedValue value2) {
    if (value1.equals(value2)) {
      return value1;
    } else if (value1.getSize() != value2.getSize()) {
      return BasicValueKind.TOP;
    } else if (value1 instanceof FieldValue || value2 instanceof FieldValue) {
      if (value1.getSize() == 1) {
        return BasicValueKind.GEN1;
      } else {
        return BasicValueKind.GEN2;
      }
    } else {
      // These asserts require every value that is not a FieldValue to be a BasicValueKind.
      assert value1 instanceof BasicValueKind;
      assert value2 instanceof BasicValueKind;
      if (value1 == BasicValueKind.TOP || value2 == BasicValueKind.TOP) {
        return BasicValueKind.TOP;
      } else {
        return BasicValueKind.GEN1;
      }
    }
  }

  @Override
  public void returnOperation(
      final AbstractInsnNode insn, final SizedValue value1, final SizedValue value2) {
    return;
  }

  @Override
  public SizedValue naryOperation(
      final AbstractInsnNode insn, final List<? extends SizedValue> values) {
    // Besides invocations, ASM routes only MULTIANEWARRAY here. It pushes one array reference,
    // which is why the method ends with GEN1.
    if (insn instanceof InvokeDynamicInsnNode) {
      // The target of an invokedynamic is only known at runtime; only its return type is used.
      final InvokeDynamicInsnNode dnode = (InvokeDynamicInsnNode) insn;
      return BasicValueKind.make(Type.getMethodType(dnode.desc).getReturnType());
    } else if (insn instanceof MethodInsnNode) {
      // values.get(0) is the receiver, or the first argument of an invokestatic, so either one can
      // name the owner field. A static call with no arguments gives an empty list.
      final MethodInsnNode mnode = (MethodInsnNode) insn;
      if (values.size() <= 0 || !(values.get(0) instanceof FieldValue)) {
        return BasicValueKind.make(Type.getMethodType(mnode.desc).getReturnType());
      }

      // Only the first call on a field of 'this' is recorded.
      if (ownerField == null) {
        ownerField = ((FieldValue) values.get(0)).fieldName;
      }
      return BasicValueKind.make(Type.getMethodType(mnode.desc).getReturnType());
    }

    // Fall through for other n-ary instructions.
    return BasicValueKind.GEN1;
  }

  @Override
  public SizedValue ternaryOperation(
      final AbstractInsnNode insn,
      final SizedValue value1,
      final SizedValue value2,
      final SizedValue value3) {
    // Ternary operations (array stores) produce no value.
    return null;
  }

  @Override
  public SizedValue binaryOperation(
      final AbstractInsnNode insn, final SizedValue value1, final SizedValue value2) {
    // Long and double array loads and arithmetic produce two-word values.
    switch (insn.getOpcode()) {
      case Opcodes.DALOAD:
      case Opcodes.DADD:
      case Opcodes.LALOAD:
      case Opcodes.LMUL:
      case Opcodes.LDIV:
      case Opcodes.LREM:
      case Opcodes.LSUB:
      case Opcodes.LADD:
      case Opcodes.LUSHR:
      case Opcodes.LSHR:
      case Opcodes.LSHL:
      case Opcodes.LXOR:
      case Opcodes.LAND:
      case Opcodes.LOR:
      case Opcodes.DSUB:
      case Opcodes.DMUL:
      case Opcodes.DDIV:
      case Opcodes.DREM:
        return BasicValueKind.GEN2;
      case Opcodes.PUTFIELD:
        // putfield does not push anything on the stack.
        return null;
      default:
        // The default also covers LCMP, DCMPL and DCMPG, which read two-word operands but push a
        // one-word int.
        return BasicValueKind.GEN1;
    }
  }

  @Override
  public SizedValue unaryOperation(final AbstractInsnNode insn, final SizedValue value) {
    switch (insn.getOpcode()) {
      case Opcodes.DNEG:
      case Opcodes.F2L:
      case Opcodes.F2D:
      case Opcodes.D2L:
      case Opcodes.I2L:
      case Opcodes.I2D:
      case Opcodes.LNEG:
      case Opcodes.L2D:
        return BasicValueKind.GEN2;
      // A receiver that was merged from THIS and another value is no longer THIS, so reads through
      // it lose the field name.
      case Opcodes.GETFIELD:
        final FieldInsnNode fnode = (FieldInsnNode) insn;
        // Only fields read directly from 'this' are tracked by name.
        if (value != BasicValueKind.THIS) {
          return BasicValueKind.make(Type.getType(fnode.desc));
        } else {
          return new FieldValue(Type.getType(fnode.desc), fnode.name);
        }
      default:
        return BasicValueKind.GEN1;
    }
  }

  @Override
  public SizedValue copyOperation(final AbstractInsnNode insn, final SizedValue value) {
    // Returning the same object keeps THIS and FieldValue intact when they are stored in a local
    // and loaded back; for example, ALOAD 0 still yields THIS.
    return value;
  }

  @Override
  public SizedValue newOperation(final AbstractInsnNode insn) {
    switch (insn.getOpcode()) {
      case Opcodes.LDC:
        {
          final LdcInsnNode ln = (LdcInsnNode) insn;
          if (ln.cst instanceof Long || ln.cst instanceof Double) {
            return BasicValueKind.GEN2;
          } else {
            return BasicValueKind.GEN1;
          }
        }
      case Opcodes.GETSTATIC:
        {
          assert insn instanceof FieldInsnNode;
          final FieldInsnNode fnode = (FieldInsnNode) insn;
          return BasicValueKind.make(Type.getType(fnode.desc));
        }
      case Opcodes.LCONST_0:
      case Opcodes.LCONST_1:
      case Opcodes.DCONST_0:
      case Opcodes.DCONST_1:
        return BasicValueKind.GEN2;
      default:
        return BasicValueKind.GEN1;
    }
  }

  @Override
  public SizedValue newParameterValue(
      final boolean isInstanceMethod, final int local, final Type type) {
    // Slot 0 of an instance method holds 'this'.
    if (isInstanceMethod && local == 0) {
      return BasicValueKind.THIS;
    } else {
      return BasicValueKind.make(type);
    }
  }

  @Override
  public SizedValue newValue(final Type type) {
    return BasicValueKind.make(type);
  }
}
