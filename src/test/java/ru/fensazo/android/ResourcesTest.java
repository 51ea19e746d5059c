/*
 * Checks every `R.type.name` reference in the main sources against the generated `R` classes,
 * using reflection. A reference fails if it has no matching nested class or field, and all
 * failures are gathered before one assertion. The failure message therefore lists each missing
 * reference with its file. Two ids are then pinned to fixed numeric values.
 */
package ru.fensazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

/** Every R.type.name that the main sources use is made by aapt, and literal ids keep their values. */
public class ResourcesTest {
    /**
     * The lookbehind rejects an `R` that follows a word character or a dot, so qualified uses such
     * as `android.R.id.x` are skipped. For `R.id.pager`, group 1 is `id` and group 2 is `pager`.
     */
    private static final Pattern USE = Pattern.compile("(?<![\\w.])R\\.(\\w+)\\.(\\w+)");

    @Test
    public void everyResourceTheCodeNamesExists() throws IOException {
        Set<String> missing = new TreeSet<>();
        List<Path> sources;
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            sources = files.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        }
        // If the walk found only a few sources, for example from an unexpected working directory,
        // the test could otherwise pass having checked almost nothing.
        assertTrue(sources.size() > 100);
        for (Path source : sources) {
            Matcher m = USE.matcher(new String(Files.readAllBytes(source)));
            while (m.find()) {
                try {
                    // `R$` plus the type is the binary name of the nested class. `getField` finds
                    // only public fields, and aapt's are public static.
                    Class.forName("ru.fensazo.android.R$" + m.group(1)).getField(m.group(2));
                } catch (ClassNotFoundException | NoSuchFieldException e) {
                    missing.add(m.group() + " in " + source.getFileName());
                }
            }
        }
        // Comparing with an empty set prints the whole sorted `TreeSet` on failure, not just the
        // first miss.
        assertEquals("missing resources", Set.of(), missing);
        assertEquals(2131689700, R.id.dialog_layout);
        assertEquals(2130837595, R.drawable.default_avatar);
    }
}
