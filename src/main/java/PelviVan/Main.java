/*
 * Serves as the JavaFX entry point. main keeps the command-line arguments in a static field and
 * launches the toolkit. start builds the controller, hands it the stage and those arguments, loads
 * the layout with the English resource bundle, then applies the stylesheet and icons and shows the
 * window.
 */
package PelviVan;

import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class Main extends Application {
    /**
     * FileOperations prints exception messages at level 1 and above, and each parsed dictionary
     * entry at level 2 and above.
     */
    public static int debugLevel = 0; //0 = does not print debug messages to system.out.println
                                      //1 = prints debug messages
                                      //2 = prints even more debug messages
    
    public static int majorVersion = 1;
    public static int minorVersion = 0;
    
    
    /**
     * start cannot receive args directly, so main stores them here before launch.
     */
    private static String[] arguments;
    
    @Override
    public void start(Stage primaryStage) {
        try {
            primaryStage.setTitle("SpeechMaker Studio");
            FXMLLoader loader = new FXMLLoader();
            // getController returns this same instance, so the stage and arguments reach the
            // controller before any layout is loaded.
            loader.setController(new SpeechMakerController());
            SpeechMakerController controller = loader.getController();
            controller.setStageAndSetupListeners(primaryStage);
            controller.setCommandLineArguments(arguments);
            ResourceBundle lang = ResourceBundle.getBundle("speechmaker_studio_en");
            loader.setResources(lang);
            
            AnchorPane page = FXMLLoader.load(Main.class.getResource("speechmaker_studio_ver2.fxml"), lang);
            
            Scene scene = new Scene(page, 780, 620);
            scene.getStylesheets().add(Main.class.getResource("speechmaker_studio.css").toExternalForm());
            
            // Icons are added in several sizes so the platform can choose one per context.
            primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream("rs_icon.png")));
            primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream("rs_icon_16.png")));
            primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream("rs_icon_32.png")));
            primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream("rs_icon_64.png")));
            primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream("rs_icon_128.png")));
            
            primaryStage.setScene(scene);
            primaryStage.show();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void main(String[] args) {
        arguments = args;
        launch(args);
    }
}
