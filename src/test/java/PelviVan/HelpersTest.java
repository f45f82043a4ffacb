/*
 * Checks Util's order-number and XML-entity helpers, its OS string and folder listing, and
 * TableEntry's emptiness and case-insensitive equality, each called directly with no window.
 */
package PelviVan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11: Util and TableEntry, the rules the lexicon jobs rest on. */
class HelpersTest {
    final Util util = new Util();

    @Test
    void orderIsThreeDigitsThatAreNotAllZero() {
        assertTrue(util.isOrderNumber("001"));
        assertTrue(util.isOrderNumber("999"));
        // Empty, too short, too long, all zeros, a letter and a sign: each breaks the three-digit,
        // not-all-zero rule.
        for (String wrong : new String[] {"", "12", "1234", "000", "1a2", "-12"}) {
            assertFalse(util.isOrderNumber(wrong), wrong);
        }
    }

    @Test
    void entitiesAreEncodedOnceAndDecodedBack() {
        // An existing &amp; is encoded again to &amp;amp;, so encoding does not skip entities
        // already present.
        assertEquals("a&lt;b&gt; &amp;amp; &quot;c&quot; &apos;d&apos;", util.entityEncode("a<b> &amp; \"c\" 'd'"));
        // Decoding undoes one level only, leaving &amp; from &amp;amp;, and an unknown entity such
        // as &x; is kept as is.
        assertEquals("a<b> &amp; \"c\" 'd' &x;", util.entityDecode("a&lt;b&gt; &amp;amp; &quot;c&quot; &apos;d&apos; &x;"));
    }

    @Test
    void osAndFilesOfAFolder(@TempDir Path dir) throws Exception {
        // The expected value holds only when the tests run on Linux.
        assertEquals("linux Linux", util.determineOS());
        Files.createFile(dir.resolve("sm-rsspeech"));
        Files.createDirectory(dir.resolve("lex"));
        // Only regular files are listed; the lex folder is left out.
        assertEquals(List.of("sm-rsspeech"), util.getFilesFromDir(dir.toFile()));
    }

    @Test
    void tableEntryIsEmptyOnlyWhenAllFieldsAreAndEqualsIgnoresCase() {
        assertTrue(new TableEntry("", "", "", "").isEmpty());
        assertFalse(new TableEntry("", "", "", "x").isEmpty());
        // Equality ignores case in every field, so the flags X and x also match.
        assertTrue(new TableEntry("X", "250", "Cat", "dog").equals(new TableEntry("x", "250", "cat", "DOG")));
        // A different order alone makes two entries unequal.
        assertFalse(new TableEntry("X", "250", "cat", "dog").equals(new TableEntry("X", "251", "cat", "dog")));
    }
}
