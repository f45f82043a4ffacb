package PelviVan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Builds the window the way Main.start does and acts on it as a user would, on the FX thread.
 * The tests run in the build folder, which stands in for the bin folder that holds the engine.
 */
final class Fx {
    static Stage stage;
    static FXMLLoader loader;
    static final Path SOUND_CARD = Paths.get(System.getenv("SOUND_CARD_FILE"));
    private static boolean started;

    /** Puts the engine stand-in where the program looks for it. */
    static Path engine() throws Exception {
        Path engine = Paths.get("sm-rsspeech");
        if (!Files.exists(engine, LinkOption.NOFOLLOW_LINKS)) {
            Files.createSymbolicLink(engine, Paths.get("..", "stubs", "sm-rsspeech"));
        }
        return engine.toAbsolutePath();
    }

    /** An engine that runs the given shell lines, for what the stand-in never does. */
    static String engine(Path dir, String script) throws IOException {
        Path file = dir.resolve("engine");
        Files.writeString(file, "#!/bin/sh\n" + script + "\n");
        file.toFile().setExecutable(true);
        return file.toString();
    }

    /** Plays through CommandLine as the controller does and waits for Listen to come back. */
    static boolean playbackComesBack(String command) throws Exception {
        start();
        CountDownLatch back = new CountDownLatch(1);
        CommandLine commandLine = new CommandLine("linux", new SpeechMakerController() {
            @Override
            public void playbackCallback() {
                back.countDown();
            }
        }, null);
        commandLine.setCommand(command);
        commandLine.executeCommand(false);
        return back.await(30, TimeUnit.SECONDS);
    }

    /** Waits up to five seconds for the engines that the program started to end. */
    static boolean enginesEnd() throws Exception {
        return within(50, () -> ProcessHandle.current().children().findAny().isEmpty());
    }

    /** Starts the toolkit once, with the engine in place. */
    static synchronized void start() throws Exception {
        engine();
        if (!started) {
            Platform.startup(() -> {});
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    /**
     * The controller adds the arguments of every window to one static list, so the windows of a
     * test class are opened with the same arguments.
     */
    static FXMLLoader open(String... args) throws Exception {
        start();
        closeDialogs();
        return call(() -> {
            if (stage != null) {
                stage.close();
            }
            stage = new Stage();
            stage.setTitle("SpeechMaker Studio");
            SpeechMakerController controller = new SpeechMakerController();
            controller.setStageAndSetupListeners(stage);
            controller.setCommandLineArguments(args);
            ResourceBundle lang = ResourceBundle.getBundle("speechmaker_studio_en");
            loader = new FXMLLoader(Main.class.getResource("speechmaker_studio_ver2.fxml"), lang);
            Scene scene = new Scene(loader.load(), 780, 620);
            scene.getStylesheets().add(Main.class.getResource("speechmaker_studio.css").toExternalForm());
            stage.setScene(scene);
            stage.show();
            return loader;
        });
    }

    static <T> T call(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get();
    }

    static void run(Runnable action) throws Exception {
        call(() -> {
            action.run();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    static <T> T node(String id) {
        return (T) loader.getNamespace().get(id);
    }

    /** A user can only click what is shown and enabled. */
    static void click(String id) throws Exception {
        run(() -> {
            Node node = node(id);
            assertTrue(node.isVisible() && !node.isDisabled(), id + " can't be clicked");
            fireClick(node);
        });
    }

    static void fireClick(Node node) {
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    static void key(String id, KeyCode code) throws Exception {
        run(() -> {
            Node node = node(id);
            assertTrue(node.isVisible() && !node.isDisabled(), id + " can't be used");
            node.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", code, false, false, false, false));
        });
    }

    /** Types into a text control, as a user can only do while it is enabled. */
    static void type(String id, String text) throws Exception {
        run(() -> {
            TextInputControl field = node(id);
            assertFalse(field.isDisabled(), id + " is disabled");
            field.setText(text);
        });
    }

    static void selectRow(int index) throws Exception {
        run(() -> Fx.<TableView<?>>node("tblDictRules").getSelectionModel().select(index));
    }

    /** The messages of the dialogs that are open. */
    static List<String> dialogs() throws Exception {
        return call(() -> Window.getWindows().stream().filter(w -> w instanceof PopupDialog && w.isShowing())
                .map(w -> ((TextArea) w.getScene().getRoot().lookup(".text-area")).getText())
                .collect(Collectors.toList()));
    }

    static void closeDialogs() throws Exception {
        run(() -> Window.getWindows().stream().filter(w -> w instanceof PopupDialog)
                .collect(Collectors.toList()).forEach(w -> ((Stage) w).close()));
        SpeechMakerController.popupShowing = false;
    }

    interface UserAction {
        void act() throws Exception;
    }

    /**
     * Does what the user does, waits until the playback threads it started have ended and their
     * callbacks have run, and returns the bytes that reached the sound card.
     */
    static long played(UserAction userAction) throws Exception {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Files.deleteIfExists(SOUND_CARD);
        userAction.act();
        for (Thread thread : playbackThreads(before)) {
            thread.join(60000);
        }
        run(() -> {});
        run(() -> {});
        return Files.exists(SOUND_CARD) ? Files.size(SOUND_CARD) : 0;
    }

    /** Waits up to the given tenths of a second for samples in the sound card's file. */
    static boolean soundArrives(int tenths) throws Exception {
        return within(tenths, () -> Files.exists(SOUND_CARD) && Files.size(SOUND_CARD) > 0);
    }

    /** Waits up to the given tenths of a second for the condition to hold. */
    static boolean within(int tenths, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < tenths; i++) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** Playback threads are the unnamed threads that CommandLine starts. */
    static Set<Thread> playbackThreads(Set<Thread> before) {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeAll(before);
        threads.removeIf(thread -> !thread.getName().matches("Thread-\\d+"));
        return threads;
    }
}
