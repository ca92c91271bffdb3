/*
 * Recognizes a method body made of exactly three instructions: aload 0, invokespecial of a
 * no-argument <init> with any owner, then return. It is a state machine driven by ASM as a method
 * is accepted into it: state moves from 0 to VISIT_PUSH, VISIT_INVOKESPECIAL and VISIT_RETURN in
 * that order. Any other instruction, or a right one out of order, sets VISIT_BLOCKED, which no
 * handler leaves. Call isTrivialConstructor only after the whole body has been visited. Labels,
 * line numbers, frames and maxs are not overridden, so they leave the state unchanged.
 */
package com.zalviren.index.purity;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Detects method bodies that consist only of: loading 'this' (local 0), calling a no-argument
 * constructor on it, and returning.
 */
public final class GetterDetector extends MethodVisitor {
  private static final int VISIT_PUSH = 1;
  private static final int VISIT_INVOKESPECIAL = 2;
  private static final int VISIT_RETURN = 3;
  private static final int VISIT_BLOCKED = 4;
  /**
   * 0 means no instruction seen yet; the VISIT_ constants are the only other values it takes.
   */
  private int state = 0;

  public GetterDetector() {
    super(Opcodes.ASM7);
  }

  /** True if the visited instructions matched the whole pattern. */
  public final boolean isTrivialConstructor() {
    // A body that is only a return never leaves state 0, so the answer for it is false.
    return state == VISIT_RETURN;
  }

  public final void visitInsn(final int opcode) {
    // Return is accepted only right after the constructor call; a zero-operand instruction in any
    // other state, including a second return, blocks.
    switch (state) {
      case VISIT_INVOKESPECIAL:
        if (opcode == Opcodes.RETURN) {
          state = VISIT_RETURN;
        } else {
          state = VISIT_BLOCKED;
        }
        break;
      default:
        state = VISIT_BLOCKED;
    }
  }

  public final void visitIntInsn(final int opcode, final int operand) {
    state = VISIT_BLOCKED;
  }

  public final void visitVarInsn(final int opcode, final int var) {
    // aload 0 counts only as the very first instruction of the body.
    if (state == 0) {
      if (opcode == Opcodes.ALOAD && var == 0) {
        state = VISIT_PUSH;
      } else {
        state = VISIT_BLOCKED;
      }
    } else {
      state = VISIT_BLOCKED;
    }
  }

  public final void visitTypeInsn(final int opcode, final String type) {
    state = VISIT_BLOCKED;
  }

  public final void visitFieldInsn(
      final int opcode, final String owner, final String fname, final String desc) {
    state = VISIT_BLOCKED;
  }

  public final void visitMethodInsn(
      final int opcode,
      final String owner,
      final String name,
      final String desc,
      final boolean itf) {
    if (state == VISIT_PUSH
        && opcode == Opcodes.INVOKESPECIAL
        && name.equals("<init>")
        && desc.equals("()V")) {
      state = VISIT_INVOKESPECIAL;
    } else {
      state = VISIT_BLOCKED;
    }
  }

  public final void visitInvokeDynamicInsn(
      final String name, final String desc, final Handle bsm, final Object... bsmArgs) {
    state = VISIT_BLOCKED;
  }

  public final void visitJumpInsn(final int opcode, final Label label) {
    state = VISIT_BLOCKED;
  }

  public final void visitLdcInsn(final Object value) {
    state = VISIT_BLOCKED;
  }

  public final void visitIincInsn(final int var, final int increment) {
    state = VISIT_BLOCKED;
  }

  public final void visitTableSwitchInsn(
      final int min, final int max, final Label defaultL, final Label... labels) {
    state = VISIT_BLOCKED;
  }

  public final void visitLookupSwitchInsn(
      final Label defaultL, final int[] keys, final Label[] labels) {
    state = VISIT_BLOCKED;
  }

  public final void visitMultiANewArrayInsn(final String desc, final int dims) {
    state = VISIT_BLOCKED;
  }

  public final void visitTryCatchBlock(
      final Label start, final Label end, final Label handler, final String type) {
    state = VISIT_BLOCKED;
  }
}
