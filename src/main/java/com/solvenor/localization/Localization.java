/*
 * Loads JSON language files from the classpath and turns translation strings into chat components.
 * load picks an active language, always loads en_us as a fallback, and merges the two so that keys
 * missing from the active language use the English text. formatted splits a translation at %s
 * placeholders, passes literal text through the legacy colour parser and inserts arguments as
 * components. The chosen maps live in static fields that load replaces, and every lookup method
 * reads them.
 */
package com.solvenor.localization;

import com.solvenor.Constants;
import com.solvenor.chat.ChatFormatter;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.StringUtil;

/**
 * Minimal runtime loader that exposes language strings as Minecraft components.
 */
public final class Localization {
    private static final String LANGUAGE_PATH_FORMAT = "assets/%s/lang/%s.json";
    /**
     * One entry per locale code. A missing or unreadable file is cached as an empty map, so it is
     * not read again while the class stays loaded.
     */
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    /**
     * Until load is called these maps are empty. Every key then falls through to a gray
     * translatable component in formatted, and raw returns null.
     */
    private static Map<String, String> translations = Map.of();
    private static Map<String, String> fallbackTranslations = Map.of();
    private static String activeLanguage = "en_us";

    private Localization() {
    }

    /**
     * Reload the translations for the requested language.
     */
    public static void load(String languageCode) {
        String normalised = normalize(languageCode);
        activeLanguage = normalised;
        // English is always loaded so it can fill gaps in other languages. It is also the result
        // when the requested language cannot be loaded.
        fallbackTranslations = loadLanguage("en_us");
        if (normalised.equals("en_us")) {
            translations = fallbackTranslations;
            Constants.LOG.debug("Localization initialised with language {}", normalised);
            return;
        }
        Map<String, String> primary = loadLanguage(normalised);
        if (primary.isEmpty()) {
            Constants.LOG.warn("Could not load translations for {}, falling back to en_us", normalised);
            translations = fallbackTranslations;
        } else {
            // Primary values override fallback values. If en_us has keys a and b and fr_fr has
            // only b, then a comes from English and b from French.
            Map<String, String> merged = new HashMap<>(fallbackTranslations);
            merged.putAll(primary);
            translations = merged;
            Constants.LOG.debug("Localization initialised with language {}", normalised);
        }
    }

    private static Map<String, String> loadLanguage(String locale) {
        return CACHE.computeIfAbsent(locale, Localization::readLanguageFile);
    }

    private static Map<String, String> readLanguageFile(String locale) {
        // For locale fr_fr this builds assets/<mod id>/lang/fr_fr.json, which is looked up through
        // the class loader.
        String path = String.format(Locale.ROOT, LANGUAGE_PATH_FORMAT, Constants.MOD_ID, locale);
        try (InputStream stream = Localization.class.getClassLoader().getResourceAsStream(path)) {
            if (stream == null) {
                return Map.of();
            }
            Map<String, String> values = new HashMap<>();
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                // The file must be a JSON object whose values are read with getAsString.
                // IllegalStateException and ClassCastException are caught below and give an empty
                // map for the locale.
                for (Map.Entry<String, JsonElement> entry : GsonHelper.parse(reader).getAsJsonObject().entrySet()) {
                    values.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
            // The map is made immutable before it goes into the shared cache.
            return Map.copyOf(values);
        } catch (IllegalStateException | ClassCastException exception) {
            Constants.LOG.error("Failed to parse translation file {}", path, exception);
            return Map.of();
        } catch (IOException exception) {
            Constants.LOG.error("Failed to read translation file {}", path, exception);
            return Map.of();
        }
    }

    private static String normalize(String language) {
        // A null or empty code becomes en_us. Other codes are only lowercased, so "EN_US" and
        // "en_us" share one cache entry.
        if (StringUtil.isNullOrEmpty(language)) {
            return "en_us";
        }
        return language.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns a colour-formatted component for the supplied translation key.
     */
    public static MutableComponent formatted(String key) {
        return formatted(key, new Object[0]);
    }

    /**
     * Returns a colour-formatted component for the supplied translation key using positional arguments.
     */
    public static MutableComponent formatted(String key, Object... args) {
        // A missing key yields Minecraft's own translatable component in gray, so client-side
        // language files can still resolve it.
        String value = translations.get(key);
        if (value == null) {
            value = fallbackTranslations.get(key);
        }
        if (value == null) {
            return Component.translatable(key, args).withStyle(ChatFormatting.GRAY);
        }
        return buildFormattedComponent(value, args);
    }

    /**
     * Returns the raw translation string for the key, or null if it is missing.
     */
    public static String raw(String key) {
        String value = translations.get(key);
        if (value != null) {
            return value;
        }
        return fallbackTranslations.get(key);
    }

    public static String activeLanguage() {
        return activeLanguage;
    }

    /**
     * Walks the template once. Literal text builds up in a buffer that is flushed as a parsed
     * component at each %s and at the end. For "Hi %s, 100%% done" with argument Bob, the result
     * is "Hi ", Bob, ", 100% done".
     */
    private static MutableComponent buildFormattedComponent(String value, Object[] args) {
        MutableComponent root = Component.empty();
        StringBuilder segment = new StringBuilder();
        int argIndex = 0;

        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != '%') {
                segment.append(c);
                continue;
            }
            // A % at the very end of the string is kept as literal text.
            if (i + 1 >= value.length()) {
                segment.append(c);
                continue;
            }
            char next = value.charAt(i + 1);
            if (next == '%') {
                segment.append('%');
                i++;
                continue;
            }
            // Only %s is a placeholder. A form such as %d or %1$s keeps its % as text, and the
            // following character is copied on the next pass.
            if (next != 's') {
                segment.append(c);
                continue;
            }

            appendBuffer(root, segment);

            // Skips the 's'. When the template has more %s than there are arguments, the extra
            // placeholders produce nothing.
            i++;
            if (argIndex < args.length) {
                root.append(toComponent(args[argIndex++]));
            }
        }

        appendBuffer(root, segment);
        return root;
    }

    private static void appendBuffer(MutableComponent root, StringBuilder segment) {
        if (segment.length() == 0) {
            return;
        }
        // Each literal segment is parsed for legacy formatting on its own. The buffer is reset
        // even when parsing returns null, so text is never appended twice.
        Component parsed = ChatFormatter.legacyToComponent(segment.toString());
        segment.setLength(0);
        if (parsed == null) {
            return;
        }
        if (parsed instanceof MutableComponent mutable) {
            root.append(mutable);
        } else {
            root.append(parsed.copy());
        }
    }

    /**
     * Components are copied before being appended, so the result does not hold the caller's
     * instance. Null becomes an empty component, and any other object becomes its String.valueOf
     * text.
     */
    private static MutableComponent toComponent(Object arg) {
        if (arg instanceof MutableComponent mutable) {
            return mutable.copy();
        }
        if (arg instanceof Component component) {
            return component.copy();
        }
        if (arg == null) {
            return Component.empty();
        }
        return Component.literal(String.valueOf(arg));
    }
}
