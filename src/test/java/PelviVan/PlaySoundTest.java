/*
 * Checks PlaySound with no controller. A generated tone is written as WAV and read back through
 * javax.sound.sampled, then played from a file and from a stream until bytes reach the file named
 * by SOUND_CARD_FILE. A file is also copied to another. A copy from a file that doesn't exist must
 * leave the target as it was and show one dialog.
 */
package PelviVan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11: PlaySound plays into the sound card, writes WAV files and copies files. */
class PlaySoundTest {
    @TempDir
    Path dir;

    /** Three seconds of a 440 Hz tone as signed 16-bit little-endian mono samples at 22050 Hz. */
    static byte[] tone() {
        // 3 seconds × 22050 samples × 2 bytes = 132300 bytes.
        byte[] samples = new byte[3 * 22050 * 2];
        for (int i = 0; i < samples.length / 2; i++) {
            // Amplitude 8000 stays well inside the short range of ±32767, so the cast never wraps.
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 22050));
            // Low byte first, then the high byte, giving the little-endian order.
            samples[2 * i] = (byte) sample;
            samples[2 * i + 1] = (byte) (sample >> 8);
        }
        return samples;
    }

    @Test
    void writeToWavFileWritesAWavThatReadsBackWithItsSamples() throws Exception {
        File wav = dir.resolve("tone.wav").toFile();
        byte[] samples = tone();
        new PlaySound(null).writeToWavFile(wav, samples);
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            AudioFormat format = in.getFormat();
            // The format read back must match how the samples were made: 22050 Hz, 16-bit, mono.
            assertEquals(22050, format.getSampleRate());
            assertEquals(16, format.getSampleSizeInBits());
            assertEquals(1, format.getChannels());
            // Every byte read back equals the samples written, so header and data length agree.
            assertArrayEquals(samples, in.readAllBytes());
        }
    }

    @Test
    void playSoundPlaysAFileAndAStreamIntoTheSoundCard() throws Exception {
        File wav = dir.resolve("tone.wav").toFile();
        PlaySound playSound = new PlaySound(null);
        playSound.writeToWavFile(wav, tone());
        // Deleting first means any bytes seen afterwards came from this call.
        Files.deleteIfExists(Fx.SOUND_CARD);
        playSound.playSound(wav.getAbsolutePath());
        // Waits up to 100 tenths, ten seconds, for samples to arrive.
        assertTrue(Fx.soundArrives(100));
        Files.deleteIfExists(Fx.SOUND_CARD);
        try (InputStream in = new BufferedInputStream(new FileInputStream(wav))) {
            // Arrival from the stream is checked while the stream is still open.
            playSound.playSound(in);
            assertTrue(Fx.soundArrives(100));
        }
        // Each clip gives its line back when it has played.
        assertTrue(Fx.within(100, () -> Arrays.stream(AudioSystem.getMixerInfo())
                .allMatch(info -> AudioSystem.getMixer(info).getSourceLines().length == 0)));
    }

    @Test
    void copyAudioFileCopiesTheBytesAndLeavesTheTargetWhenTheSourceIsMissing() throws Exception {
        Path from = dir.resolve("from.ogg");
        byte[] content = new byte[10000];
        // A seeded Random gives the same 10000 bytes on every run.
        new Random(1).nextBytes(content);
        Files.write(from, content);
        new PlaySound(null).copyAudioFile(from.toFile(), dir.resolve("to.ogg").toFile());
        assertArrayEquals(content, Files.readAllBytes(dir.resolve("to.ogg")));

        Fx.start();
        // Run on the FX thread because this failure shows a dialog.
        Fx.run(() -> new PlaySound(null).copyAudioFile(dir.resolve("missing.ogg").toFile(), dir.resolve("to.ogg").toFile()));
        // The earlier copy's bytes are still in to.ogg, so the failed copy neither emptied nor
        // replaced it.
        assertArrayEquals(content, Files.readAllBytes(dir.resolve("to.ogg")));
        assertEquals(1, Fx.dialogs().size());
    }
}
