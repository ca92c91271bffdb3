/*
 * Pairs a fully qualified class name with its class metadata, keying equality and hashing on the
 * name alone.
 */
package com.zalviren.index;

import com.zalviren.index.metadata.ClassInfo;

import java.util.Objects;

public final class ClassKey {

    /**
     * Fully qualified class key
     */
    public final String name;

    /**
     * Class meta-data
     */
    public final ClassInfo type;

    /**
     * A null name or metadata throws NullPointerException here, so neither field is ever null.
     */
    public ClassKey(String name, ClassInfo type) {
        super();
        this.name = Objects.requireNonNull(name);
        this.type = Objects.requireNonNull(type);
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ClassKey)) {
            return false;
        }
        ClassKey other = (ClassKey) object;
        // The metadata is ignored, so same-named keys with different metadata are equal, matching
        // hashCode.
        return this.name.equals(other.name);
    }

    @Override
    public final int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public final String toString() {
        return String.format("Class %s (%s)", this.name, this.type);
    }
}
