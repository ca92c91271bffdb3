/*
 * Decides whether a compiled method looks like a side-effect-free accessor by applying rejection
 * tests in order: declaration shape, then name, then body. A method that passes these and is not
 * just a return of this is accepted outright when named size, find, toString or get-prefixed.
 * Otherwise every call it makes, other than constructors, must pass the same name test, and it
 * must write no field. The owner matters only for the Object.toString exception.
 */
package com.zalviren.index.getters;

import static org.objectweb.asm.Opcodes.*;

import com.zalviren.index.util.EnglishVerbs;
import com.zalviren.index.util.IndexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class GetterDetector {

  /**
   * Internal name of the class declaring the method, compared only against java/lang/Object.
   */
  private String owner;

  public GetterDetector(final String owner) {
    this.owner = owner;
  }

  // Object.toString is not treated as a getter.
  public final boolean isSimpleGetter(final MethodNode method) {
    if (owner.equals("java/lang/Object") && method.name.equals("toString")) {
      return false;
    }
    if (!IndexUtils.isInstanceMethod(method) || ((method.access
        & (ACC_BRIDGE | ACC_PRIVATE | ACC_SYNTHETIC)) != 0)) {
      return false;
    }
    if (method.signature != null && method.signature.startsWith("<")) {
      // declares its own type parameters
      return false;
    }
    if (!method.desc.startsWith("()")) {
      // takes arguments
      return false;
    }
    if (Type.getType(method.desc).getReturnType().equals(Type.VOID_TYPE)) {
      return false;
    }
    if (IndexUtils.identifierStartsWithAnyOf(method.name, "hash", "digest")) {
      return false;
    }
    // Name test, used both on the method and on every method it calls: a listed prefix, the exact
    // names get or equals, or an all-lowercase name with no underscore that EnglishVerbs does not
    // report as a verb.
    Predicate<String> predicate =
        s -> IndexUtils
                .identifierStartsWithAnyOf(s, "get", "find", "to", "is", "has", "read")
            || Arrays.asList("get", "equals").contains(s)
            || (!s.contains("_") && (s.toLowerCase().equals(s)) && !EnglishVerbs.isEnglishVerb(s));
    if (!predicate.test(method.name)) {
      return false;
    }
    // Labels and line-number entries are dropped so only real instructions are counted for the
    // return-this check.
    List<AbstractInsnNode> meaningfull = new ArrayList<>();
    for (int i = 0; i != method.instructions.size(); i++) {
      AbstractInsnNode instruction = method.instructions.get(i);
      if (instruction instanceof LabelNode || instruction instanceof LineNumberNode) {
        continue;
      }
      meaningfull.add(instruction);
    }
    // A body of exactly ALOAD 0 then ARETURN just returns this and is rejected.
    if (meaningfull.size() == 2
        && meaningfull.get(0).getOpcode() == ALOAD
        && ((VarInsnNode) meaningfull.get(0)).var == 0
        && meaningfull.get(1).getOpcode() == ARETURN) {
      return false;
    }
    // These names skip the body scan, so a get-prefixed method is accepted even if it calls other
    // methods or writes fields.
    if (Arrays.asList("size", "find", "toString").contains(method.name)
        || method.name.startsWith("get")) {
      return true;
    }
    for (int i = 0; i != method.instructions.size(); i++) {
      AbstractInsnNode instruction = method.instructions.get(i);
      switch (instruction.getOpcode()) {
        case INVOKEVIRTUAL:
        case INVOKESPECIAL:
        case INVOKESTATIC:
        case INVOKEINTERFACE:
          // Constructor calls are exempt, so building and returning a new object does not by
          // itself reject a method.
          if (!((MethodInsnNode) instruction).name.equals("<init>")
              && !predicate.test(((MethodInsnNode) instruction).name)) {
            return false;
          }
          break;
        // Any field write rejects the method, whether the target is this or another object.
        case PUTFIELD:
          return false;
        case INVOKEDYNAMIC:
          if (!((InvokeDynamicInsnNode) instruction).name.equals("<init>")
              && !predicate.test(((InvokeDynamicInsnNode) instruction).name)) {
            return false;
          }
          break;
        default:
          break;
      }
    }
    return true;
  }

}
