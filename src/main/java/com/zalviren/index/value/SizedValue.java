/*
 * Marks ASM analysis values that report their size in words.
 */
package com.zalviren.index.value;

import org.objectweb.asm.tree.analysis.Value;

public interface SizedValue extends Value {};
