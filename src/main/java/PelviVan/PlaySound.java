/*
 * Plays audio through Java Sound clips, writes raw PCM bytes out as a WAV file and copies files
 * byte by byte, reporting failures in a PopupDialog owned by the stage given to the constructor.
 * Both playSound variants decode their source fully into a Clip, start it without waiting and rely
 * on a shared listener to close each clip once it stops. writeToWavFile uses the same 22050 Hz,
 * 16-bit, mono, signed little-endian layout that StreamGobbler plays. Debug output goes to
 * standard out only when Main.debugLevel is above zero.
 */
package PelviVan;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javafx.stage.Stage;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

public class PlaySound {

    /**
     * Owner window for every error popup this class raises.
     */
    Stage primaryStage;

    /** Closes a clip once it has stopped, so its line is released. */
    private static final LineListener CLOSE_ON_STOP = event -> {
        if (event.getType() == LineEvent.Type.STOP) {
            event.getLine().close();
        }
    };

    public PlaySound(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

    /**
     * Reads the whole file into a Clip, so the format must be one AudioSystem can decode. start()
     * returns at once and playback runs on in the background; the Clip closes when it stops.
     */
    public void playSound(String audioFileName) {
        try {
            File audioWAVFile = new File(audioFileName);
            // Throws UnsupportedAudioFileException for formats Java Sound cannot read and an
            // IOException for a missing file, and both land in the catch below.
            AudioInputStream audioIn = AudioSystem.getAudioInputStream(audioWAVFile);
            AudioFormat audioFormat = audioIn.getFormat();
            // Asking for a Clip in the stream's own format means no conversion takes place;
            // getLine throws when no mixer supports that format.
            DataLine.Info dataLineInfo = new DataLine.Info(Clip.class, audioFormat);
            Clip clip = (Clip) AudioSystem.getLine(dataLineInfo);
            clip.open(audioIn);
            // The stream can be closed here because open has already copied every sample into the
            // clip.
            audioIn.close();
            // The listener is added before start, so a STOP event from a very short clip cannot be
            // missed.
            clip.addLineListener(CLOSE_ON_STOP);
            clip.start();
        } catch (Exception e) {
            new PopupDialog(primaryStage, "Unable to play audio. \n + " + e.getMessage(), "Close");
            if (Main.debugLevel > 0) {
                System.out.println("Couldn't play audioFile " + e.getMessage());
            }
        }
    }

    /**
     * Same steps as the file variant, but it decodes from a stream the caller supplies, so that
     * stream must begin with a header AudioSystem recognises.
     */
    public void playSound(InputStream audioIn) {
        try {
            AudioInputStream audioInStream = AudioSystem.getAudioInputStream(audioIn);
            AudioFormat audioFormat = audioInStream.getFormat();
            DataLine.Info dataLineInfo = new DataLine.Info(Clip.class, audioFormat);
            Clip clip = (Clip) AudioSystem.getLine(dataLineInfo);
            clip.open(audioInStream);
            audioInStream.close();
            clip.addLineListener(CLOSE_ON_STOP);
            clip.start();
        } catch (Exception e) {
            new PopupDialog(primaryStage, "Unable to play audio. \n + " + e.getMessage(), "Close");
            if (Main.debugLevel > 0) {
                System.out.println("Couldn't play audioFile " + e.getMessage());
            }
        }
    }

    /**
     * Wraps the raw bytes in an AudioInputStream and writes a WAV header plus the data to wavFile.
     * Unlike the other methods here, an IOException from the write goes to the caller.
     */
    public void writeToWavFile(File wavFile, byte[] audioData) throws IOException {
        if (!wavFile.exists()) {
            wavFile.createNewFile();
        }
        // 22050 Hz, 16-bit, mono, signed, little-endian, so each frame is 2 bytes, the same layout
        // StreamGobbler plays.
        AudioFormat format = new AudioFormat(22050, 16, 1, true, false);
        if (Main.debugLevel > 0) {
            System.out.println(format);
        }
        // The frame count is bytes / 2 because a mono 16-bit frame is 2 bytes; for example, 44100
        // bytes give 22050 frames, one second. An odd final byte is left out of the count.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(audioData), format, audioData.length / 2), AudioFileFormat.Type.WAVE, wavFile);

    }

    /**
     * Copies in 4096-byte blocks. Each stage (open source, open target, copy, close) catches its
     * own error, so a failure in an early stage still lets the opened streams close.
     */
    public void copyAudioFile(File from, File to) {
        FileInputStream fromStream = null;
        FileOutputStream toStream = null;
        byte[] buff = new byte[4096];
        int n;
        try {
            fromStream = new FileInputStream(from);
        } catch (FileNotFoundException e) {
            new PopupDialog(primaryStage, "Cannot open file. \n + File path: " + from.getAbsolutePath() + "\n" + e.getMessage(), "Close");
            if (Main.debugLevel > 0) {
                e.printStackTrace();
            }
        }
        try {
            // The destination is opened only when there is something to copy into it.
            toStream = (fromStream == null) ? null : new FileOutputStream(to);
        } catch (FileNotFoundException e) {
            new PopupDialog(primaryStage, "Cannot open file. \n + File path: " + to.getAbsolutePath() + "\n" + e.getMessage(), "Close");
            if (Main.debugLevel > 0) {
                e.printStackTrace();
            }
        }
        try {
            // only copy when both streams could be opened
            if (fromStream != null && toStream != null) {
                // read returns how many bytes it filled, which may be fewer than 4096, so only n
                // bytes are written.
                while ((n = fromStream.read(buff)) != -1) {
                    toStream.write(buff, 0, n);
                }
            }
        } catch (IOException e) {
            new PopupDialog(primaryStage, "Cannot save content to file. \n + From file: " + from.getAbsolutePath() + "\n" + "To File: " + to.getAbsolutePath() + "\n" + e.getMessage(), "Close");
            if (Main.debugLevel > 0) {
                e.printStackTrace();
            }
        }
        // Close failures are only printed in debug mode; the user sees no popup for them.
        try {
            if (fromStream != null) {
                fromStream.close();
            }
            if (toStream != null) {
                toStream.close();
            }
        } catch (IOException e) {
            if (Main.debugLevel > 0) {
                System.out.println("Cannot close fileStream. \n + From file: " + from.getAbsolutePath() + "\n" + "To File: " + to.getAbsolutePath() + "\n" + e.getMessage());
            }
        }
    }


}
