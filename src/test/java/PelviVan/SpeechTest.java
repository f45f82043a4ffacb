/*
 * Drives the editor's speech controls through JavaFX nodes found by fx:id, with the Fx helper
 * running code on the FX thread, clicking, typing and returning a value from Fx.played for each
 * playback. A one-time setup writes two tab-separated lexicon files, opens the window with --lex
 * on the Amy file and fills both voice combo boxes by hand. Most tests then begin with choose so
 * that the controller's action handler runs for the voice or format. Timing checks compare the
 * Fx.played values with each other and never against fixed numbers. Because every test shares the
 * one window, tests put the speed slider, audio format and SSML box back as they found them.
 */
package PelviVan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 6 to 9, behind the licence check: the controls of the removed tabs are reached by fx:id,
 * and the voice combo boxes get the voices that a licence would list.
 */
class SpeechTest {
    /**
     * Absolute lexicons directory under the working directory; it holds both lexicon files and
     * also the audio files that the download test saves.
     */
    static final Path LEXICONS = Paths.get("lexicons").toAbsolutePath();
    /**
     * Replacement for cat in Amy's lexicon; it is many times longer than cat, which the
     * three-times comparisons in the timing tests rely on.
     */
    static final String LONG_PHRASE = "a very long phrase with many more words than the single word it replaces";

    @BeforeAll
    static void open() throws Exception {
        Files.createDirectories(LEXICONS);
        // Each line has three tab-separated fields, and the second one is what firstCell later
        // reads back as the translate value, cat for Amy and dog for Brian.
        Files.write(LEXICONS.resolve("default-Amy.lex"), List.of("X250\tcat\t" + LONG_PHRASE));
        Files.write(LEXICONS.resolve("default-Brian.lex"), List.of("x100\tdog\thound"));
        // Passing a lexicon with --lex gets the window past the licence dialog that StartTest
        // expects when it is absent.
        Fx.open("--lex", LEXICONS.resolve("default-Amy.lex").toString());
        Fx.run(() -> {
            // The names match the default-<name>.lex files written above, which the
            // voice-switching test relies on.
            Fx.<ComboBox<String>>node("cboVoice").getItems().setAll("Amy", "Brian");
            Fx.<ComboBox<String>>node("cboDictionaryVoice").getItems().setAll("Amy", "Brian");
        });
    }

    /**
     * Picks a value as the user does. The skin fires the action when the value changes; a combo
     * box of a removed tab has none, so the action is fired here.
     */
    static void choose(String comboBox, String value) throws Exception {
        Fx.run(() -> {
            ComboBox<String> combo = Fx.node(comboBox);
            combo.setValue(value);
            if (combo.getSkin() == null) {
                combo.fireEvent(new ActionEvent());
            }
        });
    }

    /**
     * Idle state after playback: Listen is visible and enabled and Stop is hidden, the reverse of
     * what the listen test sees right after its click.
     */
    static void assertListenIsBack() throws Exception {
        Fx.run(() -> {
            assertTrue(Fx.<Button>node("btnListen").isVisible() && !Fx.<Button>node("btnListen").isDisabled());
            assertFalse(Fx.<Button>node("btnStop").isVisible());
        });
    }

    /**
     * The first dictionary row shows which voice's lexicon is loaded: cat means Amy's, dog means
     * Brian's.
     */
    static String firstCell() throws Exception {
        return Fx.call(() -> Fx.<TableView<TableEntry>>node("tblDictRules").getItems().get(0).getTranslate());
    }

    @Test
    void ruleListenSpeaksTheFieldWithoutTheLexicon() throws Exception {
        choose("cboVoice", "Amy");
        Fx.selectRow(0);
        // Row 0 is Amy's only rule, so the translate button plays the bare word cat and the to
        // button plays the long phrase, with no lexicon applied to either.
        long translate = Fx.played(() -> Fx.click("btnTranslatePlay"));
        long to = Fx.played(() -> Fx.click("btnToPlay"));
        assertTrue(translate > 0);
        assertTrue(to > 3 * translate, translate + " " + to);
    }

    @Test
    void listenSpeaksTheTextWithTheVoiceLexiconAndComesBack() throws Exception {
        choose("cboVoice", "Amy");
        Fx.type("txtMainText", "cat");
        // The click and the button checks run in one FX task, so the Listen/Stop swap is checked
        // right after the click, before Fx.played returns.
        long withLexicon = Fx.played(() -> Fx.run(() -> {
            Fx.fireClick(Fx.node("btnListen"));
            assertFalse(Fx.<Button>node("btnListen").isVisible());
            assertTrue(Fx.<Button>node("btnStop").isVisible() && !Fx.<Button>node("btnStop").isDisabled());
        }));
        assertListenIsBack();
        Fx.selectRow(0);
        long withoutLexicon = Fx.played(() -> Fx.click("btnTranslatePlay"));
        // Typed cat goes through Amy's lexicon and becomes the long phrase, so it must beat the
        // rule's bare word by more than a factor of three.
        assertTrue(withLexicon > 3 * withoutLexicon, withLexicon + " " + withoutLexicon);
    }

    @Test
    void ssmlIsSentAsTypedWithTheSlidersOffAndBadSsmlGivesTheDialog() throws Exception {
        choose("cboVoice", "Amy");
        // With SSML checked the text is sent as typed, so all three sliders must be disabled.
        Fx.run(() -> Fx.<CheckBox>node("chkUseSSML").fire());
        Fx.run(() -> assertTrue(Fx.<Slider>node("sldSpeed").isDisabled() && Fx.<Slider>node("sldVolume").isDisabled()
                && Fx.<Slider>node("sldPitch").isDisabled()));
        Fx.type("txtMainText", "<speak>hello</speak>");
        assertTrue(Fx.played(() -> Fx.click("btnListen")) > 0);
        assertTrue(Fx.dialogs().isEmpty());

        // An unclosed speak tag must raise exactly this dialog text, and afterwards the Listen
        // button must still come back.
        Fx.type("txtMainText", "<speak>hello");
        Fx.played(() -> Fx.click("btnListen"));
        assertEquals(List.of("The SSML is either not supported by the voice or is not well-formed"), Fx.dialogs());
        assertListenIsBack();
        Fx.closeDialogs();
        // Unchecking the box re-enables the sliders and leaves SSML off for later tests.
        Fx.run(() -> Fx.<CheckBox>node("chkUseSSML").fire());
        Fx.run(() -> assertFalse(Fx.<Slider>node("sldSpeed").isDisabled()));
    }

    @Test
    void speedSliderSetsItsLabelAndTheRateSent() throws Exception {
        choose("cboVoice", "Amy");
        Fx.type("txtMainText", "hello world, this is a test of the speed");
        long normal = Fx.played(() -> Fx.click("btnListen"));
        // The label shows the slider value as an integer, "100". The fast run must come in under
        // three quarters of the normal run: for example, a normal of 4000 allows at most 2999.
        Fx.run(() -> Fx.<Slider>node("sldSpeed").setValue(100));
        Fx.run(() -> assertEquals("100", Fx.<Label>node("lblSpeedValue").getText()));
        long fast = Fx.played(() -> Fx.click("btnListen"));
        // The slider is reset before the assertion, so a failure does not leave the high speed in
        // place for other tests.
        Fx.run(() -> Fx.<Slider>node("sldSpeed").setValue(0));
        assertTrue(fast < normal * 3 / 4, normal + " " + fast);
    }

    @Test
    void clearEmptiesTheTextAndUnchecksSsml() throws Exception {
        Fx.type("txtMainText", "hello");
        Fx.run(() -> Fx.<CheckBox>node("chkUseSSML").fire());
        // Clear must empty the text and uncheck SSML, which re-enables the sliders, and the Clear
        // button stays disabled while the text is empty.
        Fx.click("btnClear");
        Fx.run(() -> {
            assertEquals("", Fx.<TextArea>node("txtMainText").getText());
            assertFalse(Fx.<CheckBox>node("chkUseSSML").isSelected());
            assertTrue(Fx.<Button>node("btnClear").isDisabled());
            assertFalse(Fx.<Slider>node("sldSpeed").isDisabled());
        });
    }

    @Test
    void rawPcmShowsItsFormatNote() throws Exception {
        // Raw pcm opens a note dialog. Its text is captured and the dialog closed before wav is
        // chosen, so only the raw pcm note is counted.
        choose("cboAudioFormat", "raw pcm");
        List<String> dialogs = Fx.dialogs();
        Fx.closeDialogs();
        choose("cboAudioFormat", "wav");
        assertEquals(1, dialogs.size());
        assertTrue(dialogs.get(0).startsWith("Note:\nThe raw pcm audio format is:"));
    }

    @Test
    void choosingAVoiceLoadsItsLexiconAndSoDoesTheDictionaryVoice() throws Exception {
        // Either combo box loads its voice's lexicon into the table, and whichever box was chosen
        // last decides the first row.
        choose("cboVoice", "Brian");
        assertEquals("dog", firstCell());
        choose("cboDictionaryVoice", "Amy");
        assertEquals("cat", firstCell());
        choose("cboDictionaryVoice", "Brian");
        assertEquals("dog", firstCell());
        choose("cboVoice", "Amy");
        assertEquals("cat", firstCell());
    }

    @Test
    void downloadSavesTheChosenFormatWhereTheUserChose() throws Exception {
        choose("cboVoice", "Amy");
        Fx.type("txtMainText", "cat");
        // Each format is saved to a file under the lexicons directory and then identified by its
        // first four bytes.
        for (String format : new String[] {"wav", "mp3", "ogg"}) {
            File target = LEXICONS.resolve("saved." + format).toFile();
            // Deleting the file first means the bytes read later can only come from this download.
            target.delete();
            choose("cboAudioFormat", format);
            // The click is queued with runLater so the test thread does not wait on it and can
            // find and approve the save dialog in the meantime.
            Platform.runLater(() -> Fx.fireClick(Fx.node("btnDownload")));
            JFileChooser chooser = waitForFileChooser();
            // The dialog's filter must accept the chosen extension and reject pcm.
            assertTrue(chooser.getFileFilter().accept(new File("speech." + format)));
            assertFalse(chooser.getFileFilter().accept(new File("speech.pcm")));
            // The chooser is driven on the Swing event dispatch thread, as Swing components
            // require.
            SwingUtilities.invokeAndWait(() -> {
                chooser.setSelectedFile(target);
                chooser.approveSelection();
            });
            // An empty Fx.run waits on the FX thread before the saved file is opened.
            Fx.run(() -> {});
            byte[] head = new byte[4];
            try (InputStream in = Files.newInputStream(target.toPath())) {
                assertEquals(4, in.read(head));
            }
            // ISO-8859-1 maps each byte to exactly one char, so the four bytes compare directly
            // with RIFF or OggS.
            String magic = new String(head, "ISO-8859-1");
            if (format.equals("wav")) {
                assertEquals("RIFF", magic);
            } else if (format.equals("ogg")) {
                assertEquals("OggS", magic);
            } else {
                // An MP3 file may open with an ID3 tag or go straight to a frame, whose sync needs
                // the first byte all ones and the top three bits of the second set; for example,
                // 0xFF 0xFB passes because 0xFB & 0xE0 is 0xE0.
                assertTrue(magic.startsWith("ID3") || ((head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0), magic);
            }
            // The audio must not be left behind as speech.<format> in the system temp directory.
            assertFalse(new File(System.getProperty("java.io.tmpdir"), "speech." + format).exists());
        }
        choose("cboAudioFormat", "wav");
        assertTrue(Fx.dialogs().isEmpty());
    }

    /**
     * Polls up to 300 rounds, 100 ms apart (about 30 seconds), searching each showing AWT window
     * for a JFileChooser; if none appears it fails with "no save dialog".
     */
    static JFileChooser waitForFileChooser() throws Exception {
        for (int i = 0; i < 300; i++) {
            for (java.awt.Window window : java.awt.Window.getWindows()) {
                JFileChooser chooser = window.isShowing() ? findFileChooser(window) : null;
                if (chooser != null) {
                    return chooser;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no save dialog");
    }

    /**
     * Depth-first search of the Swing component tree that returns the first JFileChooser it meets,
     * or null.
     */
    static JFileChooser findFileChooser(Component component) {
        if (component instanceof JFileChooser) {
            return (JFileChooser) component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                JFileChooser chooser = findFileChooser(child);
                if (chooser != null) {
                    return chooser;
                }
            }
        }
        return null;
    }

    @Test
    void stopEndsThePlayback() throws Exception {
        choose("cboVoice", "Amy");
        // Forty copies of the sentence make the text long enough for Stop to land mid-playback.
        Fx.type("txtMainText", String.join(" ", Collections.nCopies(40, "this text takes a long time to speak.")));
        // Threads alive before the click are recorded so Fx.playbackThreads can pick out the ones
        // started by this playback.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Fx.SOUND_CARD is removed before the click so nothing left from an earlier test is there
        // when Fx.soundArrives checks.
        Files.deleteIfExists(Fx.SOUND_CARD);
        Fx.click("btnListen");
        Set<Thread> playing = Fx.playbackThreads(before);
        Fx.soundArrives(300);
        // Stop must end every playback thread found, and Fx.enginesEnd must then report true.
        Fx.click("btnStop");
        assertListenIsBack();
        assertFalse(playing.isEmpty());
        for (Thread thread : playing) {
            assertFalse(thread.isAlive());
        }
        assertTrue(Fx.enginesEnd());
    }
}
