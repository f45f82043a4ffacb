/*
 * A modal utility window that shows a read-only message above a single button, owned by the given
 * stage and kept on top. The constructor builds and shows the window itself, so creating an
 * instance is enough to display it, and show returns without waiting for the user. Closing the
 * window, clicking the button, or releasing Enter or Space on it all clear
 * SpeechMakerController.popupShowing and close the dialog. When the button text is "Exit" in any
 * letter case, they also call SpeechMakerController.closeApplication.
 */
package PelviVan;

import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class PopupDialog extends Stage {
    /**
     * Kept as a field so the three close handlers can read its label and decide whether to end the
     * application.
     */
    Button exit;

    PopupDialog(Stage primaryStage, String messageTxt, String buttonTxt) {
        // Modality, owner and style must be set before the stage is first shown, because JavaFX
        // rejects these calls afterwards.
        this.initModality(Modality.APPLICATION_MODAL);
        this.initOwner(primaryStage);
        this.initStyle(StageStyle.UTILITY);
        setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                SpeechMakerController.popupShowing = false;
                close();
                // The button label doubles as the mode: "Exit", "EXIT" or "exit" end the program,
                // while any other label, such as "Close", only dismisses the popup.
                if (exit.getText().equalsIgnoreCase("Exit")) {
                    SpeechMakerController.closeApplication();
                }
            }
        });
        this.setAlwaysOnTop(true);

        Group root = new Group();
        setScene(new Scene(root, 400, 300));

        //create grid for GUI
        GridPane grid = new GridPane();
        grid.setPadding(new Insets(0));
        grid.setHgap(0);
        grid.setVgap(0);

        //set column parameter
        ColumnConstraints colConst;
        for (int i = 0; i < 3; i++) {
            // Three 133-pixel columns make 399 pixels, which fits the 400-pixel scene width.
            colConst = new ColumnConstraints(133);
            grid.getColumnConstraints().add(colConst);
        }

        //set row parameter
        RowConstraints rowConst;
        for (int i = 0; i < 2; i++) {
            // The message row is 200 px and the button row 50 px, using 250 of the 300-pixel scene
            // height.
            rowConst = new RowConstraints(200);
            if (i == 1) {
                rowConst = new RowConstraints(50);
            }
            grid.getRowConstraints().add(rowConst);
        }

        TextArea message = new TextArea(messageTxt);
        message.setWrapText(true);
        message.setStyle("-fx-text-alignment: center; -fx-text-box-border: transparent; -fx-border-style: none");
        message.setEditable(false);
        // Spanning all three columns gives the message the full dialog width.
        grid.add(message, 0, 0, 3, 1);

        exit = new Button(buttonTxt);
        exit.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                SpeechMakerController.popupShowing = false;
                close();
                if (exit.getText().equalsIgnoreCase("Exit")) {
                    SpeechMakerController.closeApplication();
                }
            }
        });
        // Closing happens on key release, not key press, and every key other than Enter and Space
        // is ignored. The same three steps appear in all three handlers, so a change to one
        // belongs in the others.
        exit.setOnKeyReleased(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                KeyCode inputValue = event.getCode();
                if (inputValue == KeyCode.ENTER || inputValue == KeyCode.SPACE) {
                    SpeechMakerController.popupShowing = false;
                    close();
                    if (exit.getText().equalsIgnoreCase("Exit")) {
                        SpeechMakerController.closeApplication();
                    }
                }
            }
        });
        // Column 1 of three puts the button in the middle of the button row.
        grid.add(exit, 1, 1);
        GridPane.setHalignment(exit, HPos.CENTER);

        root.getChildren().add(grid);

        this.show();
    }
}
