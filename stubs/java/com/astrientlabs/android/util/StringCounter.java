/*
 * Stand-in for the com.astrientlabs.android.util library: the word counter that SearchTask uses
 * to screen blog host names, titles and descriptions.
 */
package com.astrientlabs.android.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counts how often each added word occurs in the inspected text. Each word has a number of
 * occurrences it is allowed; the overage is the sum over all words of how far their counts go
 * past that number (0 when every word stays within it). Counts add up over several inspect
 * calls until resetRegisters() clears them.
 * <p>
 * How the two flags are read (from SearchTask's use):
 * <ul>
 * <li>{@code add(word, allowed, wholeWord)}: true for short words that hide inside harmless ones
 * ("gay", "pussy", "weed", "naked" as in "gaya", "pussycat", "tweed"): such a word counts only
 * where it stands alone, i.e. with no letter or digit right before or after it. False: every
 * occurrence counts, also inside a longer word ("sexy" in "sexyboys"), which is what run-together
 * host names need.</li>
 * <li>{@code inspect(text, markup)}: true for text that may carry markup or URL punctuation
 * (blog descriptions are HTML; host names are dotted): HTML tags and entities are taken out
 * (each replaced by a space) before counting, so words split by tags or entities are seen and
 * words inside tag attributes are not. False (titles): the text is counted as it is.</li>
 * </ul>
 * inspect returns this counter, so {@code inspect(..).getOverage()} reads the result.
 */
public class StringCounter {

    private final Map<String, Boolean> wholeWords = new LinkedHashMap<String, Boolean>();
    private final Map<String, Integer> allowed = new LinkedHashMap<String, Integer>();
    private final Map<String, Integer> registers = new LinkedHashMap<String, Integer>();

    /** Adds (or replaces) a word with the number of occurrences it is allowed. */
    public void add(String word, int allowedCount, boolean wholeWord) {
        wholeWords.put(word, wholeWord);
        allowed.put(word, allowedCount);
        registers.put(word, 0);
    }

    /** Sets every word's count back to 0. */
    public void resetRegisters() {
        for (String word : registers.keySet()) {
            registers.put(word, 0);
        }
    }

    /** Counts the words in text (adding to the current counts) and returns this counter. */
    public StringCounter inspect(String text, boolean markup) {
        if (markup) {
            text = text.replaceAll("<[^>]*>", " ").replaceAll("&#?[A-Za-z0-9]+;", " ");
        }
        for (Map.Entry<String, Boolean> e : wholeWords.entrySet()) {
            String word = e.getKey();
            if (word.length() == 0) {
                continue;
            }
            int found = 0;
            int at = text.indexOf(word);
            while (at > -1) {
                int end = at + word.length();
                if (!e.getValue() || (!wordChar(text, at - 1) && !wordChar(text, end))) {
                    found++;
                }
                at = text.indexOf(word, at + 1);
            }
            registers.put(word, registers.get(word) + found);
        }
        return this;
    }

    /** How far the counts go past their allowed numbers, summed over all words. */
    public int getOverage() {
        int overage = 0;
        for (Map.Entry<String, Integer> e : registers.entrySet()) {
            int over = e.getValue() - allowed.get(e.getKey());
            if (over > 0) {
                overage += over;
            }
        }
        return overage;
    }

    private static boolean wordChar(String text, int index) {
        return index >= 0 && index < text.length() && Character.isLetterOrDigit(text.charAt(index));
    }
}
