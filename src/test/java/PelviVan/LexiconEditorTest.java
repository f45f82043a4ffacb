/*
 * Drives the lexicon editor through Fx as a user would. Each test rewrites a three-line lexicon
 * (an upper-case rule, a lower-case rule and a comment with a non-ASCII character) and opens a new
 * window on it. The test then selects rows, types, clicks or presses keys, and checks both the
 * table rows and the file lines. rows() renders each entry as case|order|translate|to so a whole
 * table compares as strings.
 */
package PelviVan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 2 and 3: --lex FILE opens the lexicon editor on the file, and its rules are edited there. */
class LexiconEditorTest {
    /**
     * An absolute path in the working folder, so the --lex argument and the Files reads name the
     * same file.
     */
    static final Path LEXICON = Paths.get("editor.lex").toAbsolutePath();
    static final String LINE_0 = "X250\tfrom\tto";
    static final String LINE_1 = "x100\tlower\tcase rule";
    /**
     * The é checks that non-ASCII text survives a read and a rewrite of the file.
     */
    static final String LINE_2 = "# a comment, café";

    @BeforeEach
    void openEditorOnFreshFile() throws Exception {
        // A fresh file and window before each test keep one test's edits from reaching the next.
        Files.write(LEXICON, List.of(LINE_0, LINE_1, LINE_2));
        Fx.open("--lex", LEXICON.toString());
    }

    static List<String> rows() throws Exception {
        // Read on the FX thread through Fx.call, because the table belongs to the shown scene.
        return Fx.call(() -> Fx.<TableView<TableEntry>>node("tblDictRules").getItems().stream()
                .map(e -> e.getCaseSensitive() + "|" + e.getOrder() + "|" + e.getTranslate() + "|" + e.getTo())
                .collect(Collectors.toList()));
    }

    static String text(String id) throws Exception {
        return Fx.call(() -> Fx.<TextField>node(id).getText());
    }

    @Test
    void lexOpensTheLexiconTabAloneWithOneRowPerLine() throws Exception {
        Fx.run(() -> {
            assertEquals("Lexicon Editor", Fx.stage.getTitle());
            assertEquals(1, Fx.<TabPane>node("tabBase").getTabs().size());
            assertEquals(4, Fx.<TableView<?>>node("tblDictRules").getColumns().size());
        });
        // The lower-case x shows as an empty case column, and the comment line lands whole in
        // translate with empty case, order and to.
        assertEquals(List.of("X|250|from|to", "|100|lower|case rule", "||" + LINE_2 + "|"), rows());
        assertTrue(Fx.dialogs().isEmpty());
    }

    @Test
    void selectingARowFillsTheForm() throws Exception {
        Fx.selectRow(1);
        assertEquals("100", text("txtOrder"));
        assertEquals("lower", text("txtTranslate"));
        assertEquals("case rule", text("txtTo"));
        Fx.run(() -> {
            assertTrue(Fx.<RadioButton>node("rdCaseNo").isSelected());
            assertFalse(Fx.<TextField>node("txtOrder").isDisabled());
        });
        Fx.selectRow(0);
        Fx.run(() -> assertTrue(Fx.<RadioButton>node("rdCaseYes").isSelected()));
    }

    @Test
    void newAddsOneBlankRowHoweverOftenItIsPressed() throws Exception {
        // Releasing TAB on New does not activate it, so the row count stays at three.
        Fx.key("btnRuleNew", KeyCode.TAB);
        assertEquals(3, rows().size());
        Fx.click("btnRuleNew");
        Fx.click("btnRuleNew");
        // Two clicks and an ENTER add only one row, because New adds nothing while its blank row
        // is still unsaved.
        Fx.key("btnRuleNew", KeyCode.ENTER);
        assertEquals(4, rows().size());
        assertEquals("|||", rows().get(3));
        Fx.run(() -> assertEquals(3, Fx.<TableView<?>>node("tblDictRules").getSelectionModel().getSelectedIndex()));
        // A new row's form defaults to order 250 with empty text.
        assertEquals("250", text("txtOrder"));
        assertEquals("", text("txtTranslate"));

        // After another row is saved, New adds a row again; the unsaved one keeps its line.
        Fx.selectRow(0);
        // Saving row 0 unchanged lets New add another row.
        Fx.click("btnRuleSave");
        Fx.click("btnRuleNew");
        Fx.type("txtTranslate", "new");
        Fx.type("txtTo", "rule");
        Fx.click("btnRuleSave");
        // The first blank row was never saved, so it stays as an empty line in the file, and the
        // second rule goes on the line after it with a lower-case x because case was left at No.
        assertEquals(List.of(LINE_0, LINE_1, LINE_2, "", "x250\tnew\trule"), Files.readAllLines(LEXICON));
    }

    @Test
    void saveWritesTheRuleAtItsLineAndInTheTable() throws Exception {
        Fx.selectRow(1);
        Fx.run(() -> Fx.<RadioButton>node("rdCaseYes").fire());
        // The leading zero is kept, so the order is handled as text, not a number.
        Fx.type("txtOrder", "050");
        Fx.type("txtTranslate", "lower case");
        Fx.click("btnRuleSave");
        assertEquals(List.of(LINE_0, "X050\tlower case\tcase rule", LINE_2), Files.readAllLines(LEXICON));
        assertEquals("X|050|lower case|case rule", rows().get(1));
        Fx.run(() -> assertEquals("INFO: The lexicon rule is saved.", Fx.<Label>node("lblStatus").getText()));

        // A new rule goes on the line after the last one.
        Fx.click("btnRuleNew");
        Fx.type("txtTranslate", "new");
        Fx.type("txtTo", "rule");
        // Releasing SPACE on Save acts like a click.
        Fx.key("btnRuleSave", KeyCode.SPACE);
        // The new rule lands at index 3, after the three existing lines.
        assertEquals("x250\tnew\trule", Files.readAllLines(LEXICON).get(3));
        assertEquals("|250|new|rule", rows().get(3));
    }

    @Test
    void saveEncodesTextButKeepsSsmlAndComments() throws Exception {
        Fx.selectRow(0);
        // Typed text uses plain characters, and Save turns & < > into entities in the file.
        Fx.type("txtTranslate", "AT&T");
        Fx.type("txtTo", "a <b>");
        Fx.click("btnRuleSave");
        Fx.selectRow(1);
        // A to value that is an SSML tag is written as typed, without entity encoding.
        Fx.type("txtTo", "<break time='1s'/>");
        Fx.click("btnRuleSave");
        Fx.selectRow(2);
        // A line starting with # is saved whole as a comment.
        Fx.type("txtTranslate", "# another comment");
        Fx.click("btnRuleSave");
        List<String> saved = List.of("X250\tAT&amp;T\ta &lt;b&gt;", "x100\tlower\t<break time='1s'/>", "# another comment");
        assertEquals(saved, Files.readAllLines(LEXICON));

        // Opened again, the rules show as typed and save to the same lines.
        Fx.open("--lex", LEXICON.toString());
        // After reopening, the entities decode back, so the form shows what was typed.
        Fx.selectRow(0);
        assertEquals("AT&T", text("txtTranslate"));
        assertEquals("a <b>", text("txtTo"));
        Fx.click("btnRuleSave");
        Fx.selectRow(1);
        Fx.click("btnRuleSave");
        // Saving the decoded values encodes them once more to the same lines, so a read-and-save
        // round trip leaves the file as it was.
        assertEquals(saved, Files.readAllLines(LEXICON));
    }

    @Test
    void saveRejectsAnOrderThatIsNotThreeDigitsFrom001To999() throws Exception {
        // Too short, all zeros and a letter: each must raise the order-format dialog and leave the
        // file unchanged.
        for (String order : new String[] {"12", "000", "1a2"}) {
            Fx.selectRow(0);
            Fx.type("txtOrder", order);
            Fx.click("btnRuleSave");
            List<String> dialogs = Fx.dialogs();
            assertEquals(1, dialogs.size(), order);
            assertTrue(dialogs.get(0).startsWith("The provided order number is in the wrong format."));
            // Fx.closeDialogs also clears SpeechMakerController.popupShowing before the next order
            // is tried.
            Fx.closeDialogs();
        }
        assertEquals(List.of(LINE_0, LINE_1, LINE_2), Files.readAllLines(LEXICON));
    }

    @Test
    void deleteRemovesTheLineFromFileAndTable() throws Exception {
        Fx.selectRow(1);
        // TAB doesn't activate Delete, so the table keeps its three rows.
        Fx.key("btnRuleDelete", KeyCode.TAB);
        assertEquals(3, rows().size());
        Fx.key("btnRuleDelete", KeyCode.ENTER);
        assertEquals(List.of(LINE_0, LINE_2), Files.readAllLines(LEXICON));
        assertEquals(List.of("X|250|from|to", "||" + LINE_2 + "|"), rows());
        Fx.run(() -> assertEquals("INFO: Lexicon rule removed", Fx.<Label>node("lblStatus").getText()));
    }

    @Test
    void cancelResetsTheForm() throws Exception {
        Fx.selectRow(0);
        // Cancel resets the form to the new-row defaults and disables Cancel and Delete, and the
        // file is not touched.
        Fx.click("btnRuleCancel");
        assertEquals("250", text("txtOrder"));
        assertEquals("", text("txtTranslate"));
        assertEquals("", text("txtTo"));
        Fx.run(() -> {
            assertTrue(Fx.<RadioButton>node("rdCaseNo").isSelected());
            assertTrue(Fx.<Button>node("btnRuleCancel").isDisabled());
            assertTrue(Fx.<Button>node("btnRuleDelete").isDisabled());
        });
        assertEquals(List.of(LINE_0, LINE_1, LINE_2), Files.readAllLines(LEXICON));
    }
}
