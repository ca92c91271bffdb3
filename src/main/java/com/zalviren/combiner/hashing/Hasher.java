package com.zalviren.combiner.hashing;

/**
 * Polynomial string hash.
 */
public final class Hasher {

    private Hasher() {
    }

    /**
     * Starts at seed and, for every stride-th char from index 0 (lower-cased when ignoreCase),
     * computes h = h * multiplier + c.
     */
    public static int hash(String text, int multiplier, int seed, int stride, boolean ignoreCase) {
        int h = seed;
        for (int i = 0; i < text.length(); i += stride) {
            char c = text.charAt(i);
            h = h * multiplier + (ignoreCase ? Character.toLowerCase(c) : c);
        }
        return h;
    }
}
