package com.zalviren.index;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The dictionary of constant values and strings used in a class.
 * <p>
 * For each value type we maintain a sorted list of values ensuring that for each type we have a unique set of
 * values. Additionally this class maps both the boxed and the unboxed types to the same value type.
 */
public class ConstantDictionary {

    /**
     * The constant value type. It defines the boxed/unboxed representation and their type key.
     */
    public enum ValueType {
        BYTE    ("byte",    byte.class,   Byte.class),
        CHAR    ("char",    char.class,   Character.class),
        SHORT   ("short",   short.class,  Short.class),
        INT     ("int",     int.class,    Integer.class),
        LONG    ("long",    long.class,   Long.class),
        FLOAT   ("float",   float.class,  Float.class),
        DOUBLE  ("double",  double.class, Double.class),
        /**
         * STRING has no boxed type. valueTypeOf finds String.class through unboxedType, and the
         * map constructor checks String.class directly.
         */
        STRING  ("str",     String.class, null);

        /**
         * The unique key for this type
         */
        public final String key;

        /**
         * The boxed type for this value type
         */
        public final Class<?> boxedType;

        /**
         * The unboxed type for this value type
         */
        public final Class<?> unboxedType;

        ValueType(final String key, final Class<?> unboxed, final Class<?> boxed) {
            this.key = key;
            this.boxedType = boxed;
            this.unboxedType = unboxed;
        }
    }

    /**
     * Fetch the value type of the given class
     * @param type the type of the value
     * @return The value type which matches this type
     */
    public static ValueType valueTypeOf(Class<?> type) {
        // Null and unsupported classes such as Boolean.class both yield null, so containsType is
        // false and getValues returns null for them.
        if (type == null) {
            return null;
        }
        for (final ValueType valueType : ValueType.values()) {
            if (valueType.boxedType == type || valueType.unboxedType == type) {
                return valueType;
            }
        }
        return null;
    }

    /**
     * Factory method. Create an empty dictionary.
     *
     * @return The constant dictionary
     */
    public static ConstantDictionary create() {
        return new ConstantDictionary();
    }

    /**
     * Factory method. Create a dictionary from the given class.
     *
     * @param classNode The class that we derive the dictionary from
     * @return The constant dictionary
     */
    public static ConstantDictionary fromClassNode(final ClassNode classNode) {
        if (classNode == null) {
            // Create empty dictionary for classes we don't have details for
            return new ConstantDictionary();
        }

        // Create and fill dictionary
        return new ConstantDictionary(classNode);
    }

    /**
     * Map equality compares entries whatever the map class, so an EnumMap-backed and a
     * HashMap-backed dictionary holding the same lists are equal. List order matters, and keeping
     * the lists sorted makes it consistent.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ConstantDictionary that = (ConstantDictionary) o;
        return Objects.equals(this.entries, that.entries);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.entries);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("Dictionary {\n");
        // Types print in key order (byte, char, double, float, int, long, short, str), independent
        // of the backing map's iteration order.
        entries.keySet().stream().sorted(Comparator.comparing(t -> t.key)).forEach(
            valueType -> {
                stringBuilder.append("    ").append(valueType.key).append(": [");
                boolean noComma = true;
                // Strings print one per line and quoted, with newline, carriage return and tab
                // escaped so each stays on one line. Other values print comma-separated on a
                // single line.
                if (valueType == ValueType.STRING) {
                    for (final Comparable<?> value : entries.get(valueType)) {
                        if (noComma) {
                            noComma = false;
                        } else {
                            stringBuilder.append(",");
                        }
                        String str = (String) value;
                        str = str.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
                        stringBuilder.append("\n        \"").append(str).append("\"");
                    }
                    stringBuilder.append("\n    ");
                } else {
                    for (final Comparable<?> str : entries.get(valueType)) {
                        if (noComma) {
                            noComma = false;
                        } else {
                            stringBuilder.append(", ");
                        }
                        stringBuilder.append(str);
                    }
                }
                stringBuilder.append("]\n");
            });
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    /**
     * Check if the value type is used in the class
     *
     * @param type the value type
     * @return TRUE if the type is used
     */
    public final boolean containsType(final Class<?> type) {
        return this.entries.containsKey(valueTypeOf(type));
    }

    /**
     * Fetch the values of the given type
     * @param type the value type to fetch the values
     * @return the values of the given type
     */
    public final <T> List<T> getValues(final Class<T> type) {
        // Returns the stored list itself, so changes made by the caller alter the dictionary.
        // Returns null when the type has no entry.
        return (List<T>) this.entries.get(valueTypeOf(type));
    }

    /**
     * Entries in the constant dictionary
     */
    private final Map<ValueType, List<? extends Comparable<?>>> entries;

    /**
     * Create a new empty dictionary
     */
    private ConstantDictionary() {
        this.entries = new EnumMap<>(ValueType.class);
    }

    /**
     * Create a dictionary from the given values
     */
    public ConstantDictionary(final Map<ValueType, List<? extends Comparable<?>>> values) {
        this();
        for (final Map.Entry<ValueType, List<? extends Comparable<?>>> entry : values.entrySet()) {
            final ValueType valueType = entry.getKey();
            final List<? extends Comparable<?>> value = entry.getValue();
            final Class<?> type = (valueType == ValueType.STRING) ? String.class : valueType.boxedType;
            if (!value.stream().allMatch(e -> e.getClass() == type)) {
                throw new IllegalArgumentException("Bad values for " + valueType.key);
            }
            this.entries.put(valueType, value.stream().sorted().collect(Collectors.toList()));
        }
    }

    /**
     * Locate all fixed constants in the class
     *
     * @param classNode The class that we derive the dictionary from
     */
    private ConstantDictionary(final ClassNode classNode) {
        this.entries = new HashMap<>();

        /*
         * Scan all methods
         */
        for (final MethodNode methodNode : classNode.methods) {
            /*
             * Scan all instructions
             */
            for (int i = 0; i != methodNode.instructions.size(); i++) {
                if (!ConstantDictionary.hasNearbyEffect(methodNode, i, 10)) {
                    /*
                     * If the value has no apparent effect, we can ignore it. For example, in the sequence:
                     *   LDC "Hello"
                     *   ASTORE 3
                     * the value 'Hello' has no apparent effect on the system, we can ignore it
                     */
                    continue;
                }

                final AbstractInsnNode insn = methodNode.instructions.get(i);
                switch (insn.getOpcode()) {
                // ICONST values are recorded as int only, unlike BIPUSH operands.
                case Opcodes.ICONST_M1:
                    this.addValue(-1);
                    break;
                case Opcodes.ICONST_0:
                    this.addValue(0);
                    break;
                case Opcodes.ICONST_1:
                    this.addValue(1);
                    break;
                case Opcodes.ICONST_2:
                    this.addValue(2);
                    break;
                case Opcodes.ICONST_3:
                    this.addValue(3);
                    break;
                case Opcodes.ICONST_4:
                    this.addValue(4);
                    break;
                case Opcodes.ICONST_5:
                    this.addValue(5);
                    break;
                case Opcodes.LCONST_0:
                    this.addValue(0L);
                    break;
                case Opcodes.LCONST_1:
                    this.addValue(1L);
                    break;
                case Opcodes.FCONST_0:
                    this.addValue(0.0f);
                    break;
                case Opcodes.FCONST_1:
                    this.addValue(1.0f);
                    break;
                case Opcodes.FCONST_2:
                    this.addValue(2.0f);
                    break;
                case Opcodes.DCONST_0:
                    this.addValue(0.0);
                    break;
                case Opcodes.DCONST_1:
                    this.addValue(1.0);
                    break;
                // A BIPUSH operand always fits a byte, so it is also recorded as byte and short,
                // and as char when in printable ASCII 32 to 126. For example, 65 adds int 65, byte
                // 65, short 65 and char 'A'.
                case Opcodes.BIPUSH: {
                    final int operand = ((IntInsnNode) insn).operand;
                    this.addValue(operand);
                    if (operand >= Byte.MIN_VALUE && operand <= Byte.MAX_VALUE) {
                        this.addValue((byte) operand);
                    }
                    if (operand >= 32 && operand <= 126) {
                        this.addValue((char) operand);
                    }
                    if (operand >= Short.MIN_VALUE && operand <= Short.MAX_VALUE) {
                        this.addValue((short) operand);
                    }
                    break;
                }
                // SIPUSH values are recorded as int and short, never as byte or char, even when
                // small enough.
                case Opcodes.SIPUSH:
                    this.addValue((((IntInsnNode) insn).operand));
                    this.addValue((short) ((IntInsnNode) insn).operand);
                    break;
                // Only Comparable constants are kept. Strings containing a space, tab, newline or
                // carriage return are skipped, so "a b" is dropped while "ab" is kept.
                case Opcodes.LDC: {
                    final Object cst = ((LdcInsnNode) insn).cst;
                    if (cst instanceof Comparable<?>) {
                        final Comparable value = (Comparable) cst;
                        boolean isSafe = true;
                        if (value instanceof String) {
                            final String str = (String) value;
                            if (str.contains(" ") || str.contains("\t") || str.contains("\n") || str.contains("\r")) {
                                isSafe = false;
                            }
                        }
                        if (isSafe) {
                            this.addValue(value);
                        }
                    }
                    break;
                }
                // Every case key of the switch is recorded as an int.
                case Opcodes.LOOKUPSWITCH:
                    for (int key : ((LookupSwitchInsnNode) insn).keys) {
                        this.addValue(key);
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Check whether one of the next 10 instructions has an apparent effect: a branch, a lookup switch, a return,
     * a field store, an allocation, or a call returning a boolean or constructing a non-exception object.
     * A throw ends the search without effect.
     */
    private static boolean hasNearbyEffect(final MethodNode methodNode, final int pos, final int maxInsns) {
        // The window starts at pos itself, so an effecting instruction at pos counts. Label and
        // line-number nodes take slots too, so fewer than ten real instructions may be checked.
        for (int i = 0; i < maxInsns; i++) {
            // Reaching the end of the method means no effect was found.
            if (methodNode.instructions.size() <= pos + i) {
                return false;
            }
            final AbstractInsnNode next = methodNode.instructions.get(pos + i);
            final String desc;
            final String name;
            switch (next.getOpcode()) {
                case Opcodes.IFEQ:
                case Opcodes.IFNE:
                case Opcodes.IFLT:
                case Opcodes.IFGE:
                case Opcodes.IFGT:
                case Opcodes.IFLE:
                case Opcodes.IF_ICMPEQ:
                case Opcodes.IF_ICMPNE:
                case Opcodes.IF_ICMPLT:
                case Opcodes.IF_ICMPGE:
                case Opcodes.IF_ICMPGT:
                case Opcodes.IF_ICMPLE:
                case Opcodes.IF_ACMPEQ:
                case Opcodes.IF_ACMPNE:
                case Opcodes.LOOKUPSWITCH:
                case Opcodes.RETURN:
                case Opcodes.IRETURN:
                case Opcodes.LRETURN:
                case Opcodes.FRETURN:
                case Opcodes.DRETURN:
                case Opcodes.ARETURN:
                case Opcodes.PUTFIELD:

                case Opcodes.NEW:
                case Opcodes.NEWARRAY:
                    return true;

                // A call counts when its descriptor ends in Z, meaning it returns boolean, or when it
                // constructs an object whose class is not an exception.
                case Opcodes.INVOKEVIRTUAL:
                case Opcodes.INVOKESPECIAL:
                case Opcodes.INVOKESTATIC:
                case Opcodes.INVOKEINTERFACE:
                    desc = ((MethodInsnNode) next).desc;
                    name = ((MethodInsnNode) next).name;
                    if (desc.endsWith("Z") || (name.contains("<init>") && !((MethodInsnNode) next).owner.toLowerCase().contains("exception"))) {
                        return true;
                    }
                    break;

                case Opcodes.INVOKEDYNAMIC:
                    desc = ((InvokeDynamicInsnNode) next).desc;
                    name = ((InvokeDynamicInsnNode) next).name;
                    if (desc.endsWith("Z") || (name.contains("<init>") && !name.toLowerCase().contains("exception"))) {
                        return true;
                    }
                    break;

                // A throw ends the search with no effect, even if later instructions would have
                // counted.
                case Opcodes.ATHROW:
                    return false;

                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Add a value to this dictionary if it is not present yet, keeping the values of its type sorted.
     *
     * @param value the value
     */
    private <T extends Comparable<T>> ConstantDictionary addValue(final T value) {
        // Each value's boxed class selects the list it joins.
        assert value != null;
        // A value is appended only if absent by equals, and the list is then resorted. For
        // example, adding 3 to [1, 5] gives [1, 3, 5], and adding 5 again changes nothing.
        if (this.containsType(value.getClass())) {
            final List<T> values = (List<T>) this.getValues(value.getClass());
            if (!values.contains(value)) {
                values.add(value);
                Collections.sort(values);
            }
        } else {
            // The first value of a type starts a mutable ArrayList, which later additions extend
            // in place.
            final List<T> values = new ArrayList<>();
            values.add(value);
            this.entries.put(valueTypeOf(value.getClass()), values);
        }
        return this;
    }

}
