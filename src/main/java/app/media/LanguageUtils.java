package app.media;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Checks on the device's default language.
 */
public class LanguageUtils {
    private static final List<String> CYRILLIC_LANGUAGES =
            Arrays.asList("ru", "uk", "be", "kk", "ky", "tg", "mn", "bg", "sr", "mk");

    public static boolean isUkrainian() {
        return "uk".equals(Locale.getDefault().getLanguage());
    }

    /**
     * True for languages written in Cyrillic script, Ukrainian included.
     */
    public static boolean isCyrillicLanguage() {
        return CYRILLIC_LANGUAGES.contains(Locale.getDefault().getLanguage());
    }
}
