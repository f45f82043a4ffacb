/*
 * Opens one window for the whole class with a lexicon path that doesn't exist yet and several
 * flags: the vendor, debug, the two hiding flags and an unknown flag. It then checks the created
 * file and its dialog, what the flags hide, and the line a new rule saves as. All tests share that
 * window and file.
 */
package PelviVan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 2 and 5: a missing lexicon file is created, and the options change the window. */
class OptionsTest {
    static final Path LEXICON = Paths.get("created.lex").toAbsolutePath();

    @BeforeAll
    static void open() throws Exception {
        // Deleting the file first forces the window to create it.
        Files.deleteIfExists(LEXICON);
        // --unknown is passed too, and the window still opens with the other options applied.
        Fx.open("--lex", LEXICON.toString(), "--vendor", "rSpeak", "--debug", "--nolistenbutton", "--nodictionaryvoicedropdown", "--unknown");
    }

    @Test
    void rSpeakVendorSavesTheSameLineAsNoVendor() throws Exception {
        Fx.click("btnRuleNew");
        Fx.type("txtTranslate", "AT&T");
        Fx.type("txtTo", "a <b>");
        Fx.click("btnRuleSave");
        // The created file was empty, so the new rule is its only line, encoded as with no vendor.
        assertEquals(List.of("x250\tAT&amp;T\ta &lt;b&gt;"), Files.readAllLines(LEXICON));
    }

    @Test
    void missingLexiconFileIsCreatedAndADialogSaysSo() throws Exception {
        assertTrue(Files.exists(LEXICON));
        List<String> dialogs = Fx.dialogs();
        assertEquals(1, dialogs.size());
        assertEquals("Lexicon for the selected voice did not exist so it has now been created in " + LEXICON, dialogs.get(0));
    }

    @Test
    void optionsHideWhatTheyNameAndAFlagTakesNoFlagAsItsValue() throws Exception {
        // --debug is followed by another flag, which is not taken as its value, and still sets
        // debugLevel to 1.
        assertEquals(1, Main.debugLevel);
        Fx.run(() -> {
            assertEquals("Lexicon Editor", Fx.stage.getTitle());
            // The play buttons are removed from their boxes, while the voice dropdown and its
            // label stay in the scene but invisible.
            assertFalse(Fx.<HBox>node("boxTranslate").getChildren().contains(Fx.node("btnTranslatePlay")));
            assertFalse(Fx.<HBox>node("boxTo").getChildren().contains(Fx.node("btnToPlay")));
            assertFalse(Fx.<Node>node("cboDictionaryVoice").isVisible());
            assertFalse(Fx.<Node>node("lblDictionaryVoice").isVisible());
        });
    }
}
