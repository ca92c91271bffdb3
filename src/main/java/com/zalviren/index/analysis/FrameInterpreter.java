/*
 * Computes a coarse abstract value for each stack slot and local during ASM frame analysis. It
 * keeps only the slot width (one-word GEN1, two-word GEN2), the method receiver THIS, and TOP for
 * conflicts. Local 0 of an instance method is seeded with THIS, and copy operations carry it
 * unchanged onto the stack. That lets the putfield transfer function recognise writes to the
 * receiver's own fields. The name of the first such field is held on the instance across every
 * instruction it interprets and is read back through getThisFieldName.
 */
package com.zalviren.index.analysis;

import static org.objectweb.asm.Opcodes.*;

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

/**
 * Implements the transfer functions for the abstract semantics of the
 * bytecode instructions.
 */
public class FrameInterpreter extends Interpreter<FrameValue> {
    public FrameInterpreter() {
        // ASM7 is the API level handed to ASM's Interpreter base class.
        super(Opcodes.ASM7);
    }

    /**
     * Name of the first field assigned on {@code this} via putfield.
     */
    private String thisFieldName = null;

    private static FrameValue fieldValueOf(AbstractInsnNode insn) {
        // Precondition: callers pass only GETFIELD or GETSTATIC nodes, whose desc is a field type
        // descriptor such as "J" (giving GEN2) or "I" (giving GEN1).
        assert insn instanceof FieldInsnNode;
        FieldInsnNode fieldInsn = (FieldInsnNode) insn;
        return FrameValue.make(Type.getType(fieldInsn.desc));
    }

    public final Optional<String> getThisFieldName() {
        // Empty until a PUTFIELD whose object reference is THIS has been interpreted.
        if (thisFieldName == null) {
            return Optional.empty();
        } else {
            return Optional.of(thisFieldName);
        }
    }

    @Override
    public FrameValue merge(FrameValue frameValue1, FrameValue frameValue2) {
        // Join at control-flow merges. Equal values are kept, and a width mismatch gives TOP. Two
        // distinct one-word values that are not TOP collapse to GEN1, so THIS merged with GEN1
        // yields GEN1 and the receiver identity is lost. Anything merged with TOP stays TOP.
        if (frameValue1.equals(frameValue2)) {
            return frameValue1;
        }
        if (frameValue1.getSize() != frameValue2.getSize()) {
            return FrameValue.TOP;
        }

        if (frameValue1 != FrameValue.TOP && frameValue2 != FrameValue.TOP) {
            return FrameValue.GEN1;
        }
        return FrameValue.TOP;
    }

    @Override
    public void returnOperation(AbstractInsnNode insn, FrameValue value,
            FrameValue expected) {
        // Nothing.
    }

    /**
     * invokedynamic and method invocations: value of the return type of the
     * descriptor.
     *
     * Anything else: <code>GEN1</code>.
     */
    @Override
    public FrameValue naryOperation(AbstractInsnNode insn, List<? extends FrameValue> list) {
        if (insn instanceof InvokeDynamicInsnNode) {
            InvokeDynamicInsnNode indy = (InvokeDynamicInsnNode) insn;
            // The value is sized by the call site's return type. A void return maps to null
            // through FrameValue.make, and a long or double return maps to GEN2.
            return FrameValue.make(Type.getMethodType(indy.desc).getReturnType());
        }

        if (insn instanceof MethodInsnNode) {
            MethodInsnNode min = (MethodInsnNode) insn;
            return FrameValue.make(Type.getMethodType(min.desc)
                    .getReturnType());
        }

        // Reached by n-ary instructions other than invocations, such as MULTIANEWARRAY, which push
        // a one-word reference.
        return FrameValue.GEN1;
    }

    @Override
    public FrameValue ternaryOperation(AbstractInsnNode insn, FrameValue value1,
            FrameValue value2, FrameValue value3) {
        return null;
    }

    /**
     * @see #unaryOperation(AbstractInsnNode, FrameValue)
     */
    @Override
    public FrameValue binaryOperation(AbstractInsnNode insn, FrameValue value1,
            FrameValue value2) {
        // Array loads and arithmetic that produce a long or double give GEN2. Everything else, for
        // example LCMP on two longs producing an int, falls to GEN1.
        switch (insn.getOpcode()) {
            case DALOAD:
            case LALOAD:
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
                return FrameValue.GEN2;
            case PUTFIELD: {
                FieldInsnNode fieldInsn = (FieldInsnNode) insn;
                // For PUTFIELD, value1 is the object reference and value2 the stored value. Only
                // the first write through THIS is recorded, and later ones leave the name
                // unchanged.
                if (value1 == FrameValue.THIS && thisFieldName == null) {
                    this.thisFieldName = fieldInsn.name;
                }
                // PUTFIELD pushes nothing, so no value is returned.
                return null;
            }
            default:
                return FrameValue.GEN1;
        }
    }

    /**
     * @see #binaryOperation(AbstractInsnNode, FrameValue, FrameValue)
     */
    @Override
    public FrameValue unaryOperation(AbstractInsnNode insn, FrameValue value) {
        switch (insn.getOpcode()) {
            case GETFIELD:
                // The field's declared type decides the width. A long field read with GETFIELD
                // gives GEN2.
                return fieldValueOf(insn);
            case LNEG:
            case DNEG:
            case I2L:
            case I2D:
            case L2D:
            case F2L:
            case F2D:
            case D2L:
                // Each of these pushes a long or double; a narrowing case such as L2I falls to
                // GEN1.
                return FrameValue.GEN2;
            default:
                return FrameValue.GEN1;
        }
    }

    @Override
    public FrameValue copyOperation(AbstractInsnNode insn, FrameValue value) {
        // Returning the same value keeps THIS intact through loads, stores and DUPs. This is how
        // ALOAD 0 puts THIS on the stack before a PUTFIELD.
        return value;
    }

    /**
     * LDC: Return <code>GEN2</code> if argument is long or double.
     *
     * GETSTATIC: return type by field instruction.
     */
    @Override
    public FrameValue newOperation(AbstractInsnNode insn) {
        switch (insn.getOpcode()) {
            case LDC:
                LdcInsnNode ldcInsn = (LdcInsnNode) insn;
                // An LDC of a Long or Double constant occupies two words. Ints, floats, Strings
                // and Types occupy one.
                if (ldcInsn.cst instanceof Long || ldcInsn.cst instanceof Double) {
                    return FrameValue.GEN2;
                }
                return FrameValue.GEN1;
            case LCONST_0:
            case LCONST_1:
            case DCONST_0:
            case DCONST_1:
                return FrameValue.GEN2;
            case GETSTATIC:
                return fieldValueOf(insn);
            default:
                return FrameValue.GEN1;
        }
    }

    @Override
    public FrameValue newParameterValue(boolean isInstanceMethod, int local,
            Type type) {
        // Slot 0 of an instance method is the receiver, which is the only source of THIS.
        if (isInstanceMethod && local == 0) {
            return FrameValue.THIS;
        }
        return FrameValue.make(type);
    }

    @Override
    public FrameValue newValue(Type type) {
        // A null type gives TOP through FrameValue.make.
        return FrameValue.make(type);
    }
}
