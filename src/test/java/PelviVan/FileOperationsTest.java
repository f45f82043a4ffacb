/*
 * Exercises FileOperations on licence XML and lexicon files written into a JUnit temp folder. It
 * checks the text lines getInfo builds from a licence, the voice and product lists, that
 * saveIvonaDict writes a text unchanged, that a path naming a folder is refused, and how a line
 * that starts with X but isn't a rule is parsed. Only the failure case starts the toolkit, because
 * that path shows dialogs that Fx counts.
 */
package PelviVan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 10's licence details, job 11's saveIvonaDict and the lexicon rules, on files the test writes itself. */
class FileOperationsTest {
    /**
     * JUnit gives each test a fresh folder, so the licence file is only overwritten within one
     * test.
     */
    @TempDir
    Path dir;

    /**
     * Writes a licence with fixed subject, licid and version and two products; general supplies
     * the general element's attributes, rest any device and voice elements, and the path is
     * returned for FileOperations.
     */
    String licence(String general, String rest) throws Exception {
        Path file = dir.resolve("test.lic");
        Files.writeString(file, "<license subject=\"Test Org\" licid=\"K-1\" version=\"3\">"
                + "<general " + general + "/><product name=\"SpeechMaker Studio\"/><product name=\"Other\"/>"
                + rest + "</license>");
        return file.toString();
    }

    @Test
    void infoListsTheLicenceWithItsUnlimitedAndNeverCases() throws Exception {
        FileOperations files = new FileOperations(null);
        // channels 0 and expires -1 must read as UNLIMITED and NEVER, while speed 4 prints as
        // given; each device and voice gets a numbered heading with tab-indented fields, and blank
        // lines part the sections.
        List<String> info = files.getInfo(licence("channels=\"0\" speed=\"4\" expires=\"-1\"",
                "<device type=\"mac\" id=\"00:11\"/><voice name=\"Amy\" vendor=\"rSpeak\"/><voice name=\"Maja\" vendor=\"IVONA\"/>"));
        assertEquals(List.of("License for Test Org", "License key: K-1", "Version: 3", "",
                "Number of channels: UNLIMITED", "Channel speed: 4", "Expires: NEVER", "",
                "Device(s) included in the license: ", "Device 1:", "\tType: mac", "\tID: 00:11", "",
                "Voice(s) included in the license: ", "Voice 1:", "\tName: Amy", "\tVendor: rSpeak",
                "Voice 2:", "\tName: Maja", "\tVendor: IVONA"), info);

        // Here speed -1 reads as UNLIMITED, a date expiry prints as written, and with no device or
        // voice elements each section is one ANY line ending in its own newline.
        info = files.getInfo(licence("channels=\"2\" speed=\"-1\" expires=\"2027-01-31\"", ""));
        // subList(4, ...) skips the four header lines already checked above.
        assertEquals(List.of("Number of channels: 2", "Channel speed: UNLIMITED", "Expires: 2027-01-31", "",
                "  Device: ANY\n", "", "  Voices: ANY\n"), info.subList(4, info.size()));
    }

    @Test
    void voicesAndProductsComeFromTheLicence() throws Exception {
        FileOperations files = new FileOperations(null);
        String file = licence("channels=\"0\" speed=\"0\" expires=\"-1\"", "<voice name=\"Amy\" vendor=\"rSpeak\"/><voice name=\"Maja\"/>");
        // A voice with no vendor attribute comes back with an empty string as vendor, not null.
        List<String[]> voices = files.getVoices(file);
        assertEquals(2, voices.size());
        assertArrayEquals(new String[] {"Amy", "rSpeak"}, voices.get(0));
        assertArrayEquals(new String[] {"Maja", ""}, voices.get(1));
        // Products are listed in document order.
        assertEquals(List.of("SpeechMaker Studio", "Other"), files.getProducts(file));
    }

    @Test
    void saveIvonaDictWritesTheWholeText() throws Exception {
        Path file = dir.resolve("ivona.lex");
        // saveIvonaDict returns true, and the file holds the text exactly, quotes, tabs and final
        // newline included.
        assertTrue(new FileOperations(null).saveIvonaDict(file.toString(), "\"good day\"\thello\nabc\txyz\n"));
        assertEquals("\"good day\"\thello\nabc\txyz\n", Files.readString(file));
    }

    @Test
    void aLexiconThatCantBeOpenedIsReportedAndNotSaved() throws Exception {
        // The toolkit must run because the failures below show dialogs.
        Fx.start();
        FileOperations files = new FileOperations(null);
        // The folder itself is passed as the file, so opening it for writing fails; each method
        // returns false and shows one dialog, run on the FX thread through Fx.call.
        assertFalse(Fx.call(() -> files.saveEntry(dir.toString(), 0, "x250\tcat\tdog")));
        assertFalse(Fx.call(() -> files.saveIvonaDict(dir.toString(), "cat\tdog")));
        assertEquals(2, Fx.dialogs().size());
    }

    @Test
    void aLineStartingWithXButWithoutTwoTabsIsKeptWhole() throws Exception {
        Path file = dir.resolve("default-Amy.lex");
        Files.write(file, List.of("Xylophone", "x100\tcat\tdog"));
        List<TableEntry> rules = new FileOperations(null).populateDictionary(file.toString(), "");
        // Xylophone has no tabs, so its whole line is kept as the translate field instead of being
        // split into flag, order and text.
        assertEquals("Xylophone", rules.get(0).getTranslate());
        // The lower-case x line still parses as a rule, so its third field becomes the to value.
        assertEquals("dog", rules.get(1).getTo());
    }
}
