package PelviVan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 10's engine lines: checkVersion returns what the engine prints for --version. */
class CommandLineTest {

    @Test
    void checkVersionReturnsTheEngineVersionLines() throws Exception {
        CommandLine commandLine = new CommandLine("linux", null, null);
        commandLine.setCommand(Fx.engine().toString());
        List<String> versions = commandLine.checkVersion();
        assertEquals(1, versions.size());
        assertTrue(versions.get(0).startsWith("sm-rsspeech stand-in"), versions.get(0));
    }
}
