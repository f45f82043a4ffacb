/*
 * Opens the window on a lexicon with the vendor option set and checks that plain, quoted and
 * comment lines parse into two columns. It then edits the first row and checks the quoted, escaped
 * line written back. The lexicon sits in the working folder and is rewritten at the start of the
 * test.
 */
package PelviVan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/** Job 4: --vendor IVONA shows two columns and writes the IVONA line format. */
class IvonaTest {

    @Test
    void ivonaLexiconHasTwoColumnsAndQuotesValuesWithSpaces() throws Exception {
        Path lexicon = Paths.get("ivona.lex").toAbsolutePath();
        // Unquoted words with a space, tab-separated quoted values, and a comment that must stay
        // whole in the translate column.
        Files.write(lexicon, List.of("hello world", "\"good day\"\t\"fine day\"", "# a comment"));
        Fx.open("--lex", lexicon.toString(), "--vendor", "IVONA");
        Fx.run(() -> {
            TableView<TableEntry> table = Fx.node("tblDictRules");
            assertEquals(2, table.getColumns().size());
            assertEquals("good day", table.getItems().get(1).getTranslate());
            assertEquals("fine day", table.getItems().get(1).getTo());
            assertEquals("# a comment", table.getItems().get(2).getTranslate());
        });

        Fx.selectRow(0);
        Fx.run(() -> {
            // Order and case controls are disabled for this format, whose lines hold only two
            // fields.
            assertTrue(Fx.<TextField>node("txtOrder").isDisabled());
            assertTrue(Fx.<RadioButton>node("rdCaseYes").isDisabled());
        });
        Fx.type("txtTranslate", "good \"morning\"");
        Fx.type("txtTo", "hi");
        Fx.click("btnRuleSave");
        // Each value is wrapped in double quotes, inner quotes are escaped with a backslash, and
        // one tab separates the two.
        assertEquals("\"good \\\"morning\\\"\"\t\"hi\"", Files.readAllLines(lexicon).get(0));
        // The table keeps the text as typed, without the escaping.
        Fx.run(() -> assertEquals("good \"morning\"", Fx.<TableView<TableEntry>>node("tblDictRules").getItems().get(0).getTranslate()));
    }
}
