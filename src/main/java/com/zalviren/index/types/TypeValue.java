/*
 * Common value type for BasicKind and FieldValue in TypeInterpreter.
 */
package com.zalviren.index.types;

import org.objectweb.asm.tree.analysis.Value;

public interface TypeValue extends Value {
}
