/*
 * Counts needle occurrences from how much removing every copy shortens haystack.
 */
package app.media;

public class Strings {
    public static int countOccurrences(String haystack, String needle) {
        return (haystack.length() - haystack.replace(needle, "").length()) / needle.length();
    }
}
