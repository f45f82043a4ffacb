package PelviVan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 8 on a machine with no sound card (a Maven execution of its own, with no ALSA configuration). */
class NoSoundCardTest {

    @Test
    void playbackWithNoLineComesBackAndEndsTheEngine(@TempDir Path dir) throws Exception {
        assertTrue(Fx.playbackComesBack(Fx.engine(dir, "exec head -c 1000000 /dev/zero")));
        assertTrue(Fx.enginesEnd());
    }
}
