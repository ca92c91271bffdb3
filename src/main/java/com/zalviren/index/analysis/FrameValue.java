package com.zalviren.index.analysis;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.analysis.Value;

/**
 * Describes a value in the frame stack.
 */
public enum FrameValue implements Value {
    /**
     * Top of the lattice, also produced when merging values of different sizes.
     */
    TOP(1),

    /**
     * A generic one-word value.
     */
    GEN1(1),

    /**
     * A generic two-word value.
     */
    GEN2(2),

    /**
     * This value.
     */
    THIS(1);

    /**
     * Slot count the value occupies in ASM frames. Only GEN2 takes two slots, which keeps long and
     * double values aligned with their two locals or stack entries.
     */
    private final int size;

    private FrameValue(int size) {
        this.size = size;
    }

    @Override
    public final int getSize() {
        return size;
    }

    /**
     * Maps a type to its size class. A null type (ASM's uninitialised or second-half slot) gives
     * TOP. A void type gives null, so nothing is pushed.
     */
    public static FrameValue make(Type type) {
        if (type == null) {
            return TOP;
        }
        if (type.getSort() == Type.VOID) {
            return null;
        }
        // Long and double descriptors ("J", "D") have size 2 and map to GEN2; every other type
        // maps to GEN1.
        if (type.getSize() == 2) {
            return GEN2;
        }
        return GEN1;
    }
}
