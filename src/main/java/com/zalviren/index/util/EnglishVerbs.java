/*
 * Loads a set of verbs once, from the english_verbs.txt resource next to this class, one word per
 * line, and answers exact membership queries against that set.
 */
package com.zalviren.index.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;

import org.slf4j.LoggerFactory;
import org.slf4j.Logger;

/**
 * Maintains a set of English verbs
 *
 */
public class EnglishVerbs {
    private final static Logger logger = LoggerFactory.getLogger(EnglishVerbs.class);

    private static HashSet<String> englishVerbs = new HashSet<>();

    static {
        try (BufferedReader reader =
                     new BufferedReader(new InputStreamReader(EnglishVerbs.class.getResourceAsStream("english_verbs.txt")))) {

            String line;
            while ((line = reader.readLine()) != null) {
                englishVerbs.add(line);
            }
        } catch (FileNotFoundException e) {
            logger.error("Cannot find the english verbs file 'english_verbs.txt'. " +
                    "The observer-detection algorithm may not produce correct result.");
        } catch (IOException e) {
            // Reading stops at the first IOException, which is logged. Words already added stay in
            // the set, and lookups simply miss the rest.
            logger.error("Reading of verbs file 'english_verbs.txt' has FAILED. " +
                    "The observer-detection algorithm may not produce correct result.");
        }
    }

    public static boolean isEnglishVerb(String word) {
        // Matching is exact and case-sensitive; neither the stored lines nor the word are trimmed.
        return englishVerbs.contains(word);
    }

    /**
     * Only the static lookup is meant to be used.
     */
    private EnglishVerbs() {
    }
}
