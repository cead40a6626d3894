/*
 * Checks the resource bundles against the code and the views. Every public static String constant
 * of HelpDisplay and ERRORS must be a key of the Russian help and errors bundles. The Russian and
 * English language bundles must hold the same keys. Every %key referenced in an FXML file on the
 * classpath root must exist in the Russian language bundle. Bundles are loaded through
 * UTF8Control, as in the other tests.
 */
package ntc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import bundles.ERRORS;
import ntc.gui.utils.UTF8Control;
import ntc.radio.HelpDisplay;

/**
 * The bundles hold every key the views and the help and error lookups ask for.
 */
class ResourcesTest {

    /**
     * Loads bundles.<name>; for example "help_ru" gives bundles.help_ru.
     */
    private static ResourceBundle bundle(String name) {
        return ResourceBundle.getBundle("bundles." + name, new UTF8Control());
    }

    /**
     * Collects the values of the class's public static String fields by reflection; instance
     * fields and fields of other types are skipped, and get(null) works because only static fields
     * reach it.
     */
    private static List<String> constants(Class<?> c) throws IllegalAccessException {
        List<String> out = new ArrayList<>();
        for (Field f : c.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
                out.add((String) f.get(null));
            }
        }
        return out;
    }

    @Test
    void helpAndErrorBundlesCoverEveryConstant() throws Exception {
        ResourceBundle help = bundle("help_ru");
        for (String key : constants(HelpDisplay.class)) {
            assertTrue(help.containsKey(key), key);
        }
        ResourceBundle errors = bundle("errors_ru");
        for (String key : constants(ERRORS.class)) {
            assertTrue(errors.containsKey(key), key);
        }
    }

    @Test
    void bothLanguagesHaveTheSameKeysAndEveryViewKey() throws IOException, URISyntaxException {
        ResourceBundle ru = bundle("lang_ru");
        ResourceBundle en = bundle("lang_en");
        // Sorted copies make a failure print both key sets in order, so the differing key is easy
        // to find.
        assertEquals(new TreeSet<>(ru.keySet()), new TreeSet<>(en.keySet()));

        // Three levels up from ntc/gui/MainPane.fxml is the root that holds the ntc package, so
        // every FXML file under that root is scanned.
        Path root = Paths.get(ResourcesTest.class.getResource("/ntc/gui/MainPane.fxml").toURI())
                .getParent().getParent().getParent();
        // Matches attribute values that start with a percent sign, such as
        // text="%key.menu_actions", and captures the key after it.
        Pattern key = Pattern.compile("\"%([^\"]+)\"");
        List<String> missing = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : files.filter(f -> f.toString().endsWith(".fxml")).collect(Collectors.toList())) {
                Matcher m = key.matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
                while (m.find()) {
                    if (!ru.containsKey(m.group(1))) {
                        missing.add(root.relativize(p) + ": " + m.group(1));
                    }
                }
            }
        }
        // Comparing with an empty list prints every file and key that is missing at once instead
        // of stopping at the first.
        assertEquals(List.of(), missing);
    }
}
