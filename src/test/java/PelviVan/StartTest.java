/*
 * Starts a real Main on a new Stage with no licence and no --lex, then checks the window it
 * builds: the title, a single Lexicon tab, the header text, the stylesheet and five icon widths in
 * order. It then expects exactly one dialog, the licence error, finds that PopupDialog among the
 * JavaFX windows and fires its Exit button, which must close both the dialog and the main stage.
 */
package PelviVan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** Job 1: Main starts the window; with no licence and no --lex the licence dialog's Exit ends it. */
class StartTest {

    @Test
    void startWithoutLicenceShowsLicenceDialogWhoseExitClosesTheProgram() throws Exception {
        Fx.start();
        // The stage is created on the FX thread and handed to Main.start, just as
        // Application.start would receive it.
        Stage stage = Fx.call(() -> {
            Stage primaryStage = new Stage();
            new Main().start(primaryStage);
            return primaryStage;
        });

        Fx.run(() -> {
            assertTrue(stage.isShowing());
            assertEquals("Lexicon Editor", stage.getTitle());
            TabPane tabs = (TabPane) stage.getScene().lookup("#tabBase");
            assertEquals(1, tabs.getTabs().size());
            assertEquals("Lexicon", tabs.getTabs().get(0).getText());
            assertEquals("Lexicon Editor", ((Label) stage.getScene().lookup("#lblHeader")).getText());
            // Only the end of the first stylesheet's URL is checked, so the path before the file
            // name may vary.
            assertTrue(stage.getScene().getStylesheets().get(0).endsWith("speechmaker_studio.css"));
            List<Double> iconSizes = stage.getIcons().stream().map(Image::getWidth).collect(Collectors.toList());
            // The order matters as well as the set of widths, with 256 listed first.
            assertEquals(List.of(256.0, 16.0, 32.0, 64.0, 128.0), iconSizes);
        });
        List<String> dialogs = Fx.dialogs();
        assertEquals(1, dialogs.size());
        assertTrue(dialogs.get(0).startsWith("Couldn't open license file"), dialogs.get(0));

        Fx.run(() -> {
            PopupDialog dialog = (PopupDialog) Window.getWindows().stream().filter(w -> w instanceof PopupDialog).findFirst().get();
            // lookup returns the first node with the button style class, and that node must be
            // Exit.
            Button exit = (Button) dialog.getScene().getRoot().lookup(".button");
            assertEquals("Exit", exit.getText());
            Fx.fireClick(exit);
            assertFalse(dialog.isShowing());
            assertFalse(stage.isShowing());
        });
    }
}
