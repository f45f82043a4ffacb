/*
 * Runs CommandLine against the engine that Fx links into the working folder, and against small
 * shell scripts that Fx writes. It checks four things: the version lines, that turning the lexicon
 * off shrinks the synthesised file, that an engine path that doesn't exist raises IOException, and
 * that playback still calls back when the engine floods standard error.
 */
package PelviVan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 10's engine lines, and the engine calls of jobs 8 and 9 where the stand-in can't fail. */
class CommandLineTest {

    @Test
    void checkVersionReturnsTheEngineVersionLines() throws Exception {
        // Only the OS string is given; the controller and third argument are null because these
        // calls are checked through return values, the written file and exceptions.
        CommandLine commandLine = new CommandLine("linux", null, null);
        commandLine.setCommand(Fx.engine().toString());
        // Exactly one version line is expected, and it must start with the engine's own banner.
        List<String> versions = commandLine.checkVersion();
        assertEquals(1, versions.size());
        assertTrue(versions.get(0).startsWith("sm-rsspeech stand-in"), versions.get(0));
    }

    @Test
    void audioFileLeavesTheLexiconOutWhenToldAndAnEngineThatCantStartIsReported(@TempDir Path dir) throws Exception {
        Path lexicon = dir.resolve("default-Amy.lex");
        // One rule, tab separated as flag and order, from, to, which swaps the word cat for
        // SpeechTest.LONG_PHRASE, so with the lexicon in use the spoken text grows a lot.
        Files.writeString(lexicon, "X250\tcat\t" + SpeechTest.LONG_PHRASE + "\n");
        CommandLine commandLine = new CommandLine("linux", null, null);
        commandLine.setCommand(Fx.engine().toString());
        commandLine.setText("<speak>cat</speak>");
        commandLine.setLexPath(lexicon.toString());
        // executeCommand(true) is expected to write speech.wav in the system temp folder; its
        // length is read after each run and the file removed at the end.
        File speech = new File(System.getProperty("java.io.tmpdir"), "speech.wav");
        commandLine.executeCommand(true);
        // The length is taken before the second run writes over the same file.
        long withLexicon = speech.length();
        commandLine.setUseLex(false);
        commandLine.executeCommand(true);
        // The long phrase replaces one short word, so a file more than three times as long shows
        // the lexicon was used and then left out after setUseLex(false).
        assertTrue(withLexicon > 3 * speech.length(), withLexicon + " " + speech.length());
        speech.delete();

        // A path in the temp folder that was never created, so no process can start and
        // executeCommand(true) must throw IOException.
        commandLine.setCommand(dir.resolve("missing").toString());
        assertThrows(IOException.class, () -> commandLine.executeCommand(true));
    }

    @Test
    void playbackComesBackWhenTheEngineWritesMuchToStandardError(@TempDir Path dir) throws Exception {
        // The script writes 100000 bytes to standard error; the test passes only if
        // playbackCallback still runs within the 30 seconds Fx.playbackComesBack waits.
        assertTrue(Fx.playbackComesBack(Fx.engine(dir, "head -c 100000 /dev/zero >&2")));
    }
}
