package com.zalviren.common;

import java.util.Objects;

/**
 * A reference to one method: its owner class, name and descriptor, written as
 * "a.b.C.name(I)V" by {@link #asString()} and read back by {@link #parse(String)}.
 */
public final class MethodRef {
    public final String className;
    public final String methodName;
    public final String descriptor;

    public MethodRef(String className, String methodName, String descriptor) {
        this.className = className;
        this.methodName = methodName;
        this.descriptor = descriptor;
    }

    public String asString() {
        return className + '.' + methodName + descriptor;
    }

    /**
     * The name is what follows the last dot before the descriptor's '('.
     */
    public static MethodRef parse(String ref) {
        int paren = ref.indexOf('(');
        int dot = ref.lastIndexOf('.', paren);
        return new MethodRef(ref.substring(0, dot), ref.substring(dot + 1, paren), ref.substring(paren));
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof MethodRef)) {
            return false;
        }
        MethodRef other = (MethodRef) object;
        return className.equals(other.className) && methodName.equals(other.methodName)
                && descriptor.equals(other.descriptor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, methodName, descriptor);
    }
}
