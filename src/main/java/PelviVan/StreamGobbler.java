/*
 * Runs an external engine process, plays the raw audio it writes to standard output through the
 * speakers as it arrives, and reports problems as text on a shared message queue. call() runs on
 * the Task's worker thread: it starts the process, opens a playback line, streams stdout to the
 * line in chunks of at most 1000 bytes, then reads the engine's captured stderr and waits for the
 * process to exit. A failure or any stderr line marks the task cancelled, which stops the read
 * loop and reaches commandLineProgram through cancelled(); a clean run ends in succeeded()
 * instead. The stdout bytes are played as 22050 Hz, 16-bit, mono, signed little-endian PCM.
 */
package PelviVan;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.concurrent.Task;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/**
 * JavaFX invokes succeeded() and cancelled() on the FX Application Thread, so the callbacks into
 * commandLineProgram run there rather than on the worker thread.
 */
class StreamGobbler extends Task<String> {
    private int sampleRate = 22050;
    private SourceDataLine speakers = null;
    private AudioFormat format;
    private DataLine.Info info;
    private String[] finalCall;
    private CommandLine commandLineProgram = null;
    /**
     * Receives every user-facing error message and each stderr line; put blocks if a bounded queue
     * is full.
     */
    private final BlockingQueue<String> messageQueue;


    StreamGobbler(String[] finalCall, CommandLine commandLineProgram, BlockingQueue<String> messageQueue) {
        // Defining format for audio streaming
        format = new AudioFormat(sampleRate, 16, 1, true, false);
        // Describes a SourceDataLine able to play the format above, and call uses it to fetch the
        // speaker line.
        info = new DataLine.Info(SourceDataLine.class, format);
        this.finalCall = finalCall;
        this.commandLineProgram = commandLineProgram;
        this.messageQueue = messageQueue;
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        commandLineProgram.succeededCallback();
    }

    @Override
    protected void cancelled() {
        super.cancelled();
        commandLineProgram.cancelledCallback();
    }

    @Override
    public String call() {
        try {
            // The array form passes each element as one argument with no shell in between. The
            // process starts before the line is opened, so a line failure below must destroy it.
            Process engine = Runtime.getRuntime()
                    .exec(finalCall);

            //Setting up audio stream line
            try {
                speakers = (SourceDataLine) AudioSystem.getLine(info); // Obtain the required line for playback
                // A 1000-byte buffer holds 500 frames, about 23 ms at 22050 Hz, and matches the
                // 1000-byte chunks written below.
                speakers.open(format, 1000);
            } catch (Exception e) {
                messageQueue.put("couldn't open speakers"+e.getMessage());
                if(Main.debugLevel > 0){
                    System.out.println(e);
                }
                // Cancelling from inside call marks the task cancelled, so cancelled() notifies
                // commandLineProgram even though call returns normally.
                cancel(true);
                engine.destroy();
                return "Completed";
            }
            speakers.start();

            InputStream in = engine.getInputStream();
            // Stderr is read into memory while stdout plays, so the engine never waits on a full
            // stderr pipe.
            FutureTask<byte[]> errorBytes = new FutureTask<>(engine.getErrorStream()::readAllBytes);
            new Thread(errorBytes, "engine stderr").start();
            String line = "";
            int currIndex = 0;
            // Keeps every byte received for the whole run; it grows by doubling and is never
            // trimmed.
            byte[] allSamplesReceived = new byte[40000];
            byte[] receivedSamples = new byte[4000];
            int sampleCount = 0;
            int totalSampleCount = 0;
            do {
                try {
                    // Blocks until the engine writes more output, and returns -1 once the engine
                    // closes stdout.
                    sampleCount = in.read(receivedSamples);
                } catch (IOException e) {
                    messageQueue.put("Failed to read from audio stream"+e.getMessage());
                    if(Main.debugLevel > 0){
                        System.out.println(e);
                    }
                    cancel(true);
                    break;
                }
                if (sampleCount == -1) {
                    break;
                } else {
                    // One doubling is always enough, because the buffer starts at 40000 bytes and
                    // a single read adds at most 4000. For example, 38000 bytes held plus 4000
                    // read exceeds 40000, so the buffer grows to 80000.
                    if (totalSampleCount + sampleCount > allSamplesReceived.length) {
                        allSamplesReceived = Arrays.copyOf(allSamplesReceived,
                                allSamplesReceived.length * 2);
                    }
                }
                System.arraycopy(receivedSamples, 0, allSamplesReceived,
                        totalSampleCount, sampleCount);
                totalSampleCount += sampleCount;
                // currIndex marks the bytes already sent, so only the newly read bytes reach the
                // speakers in each round.
                // send the new samples to the speakers in chunks of at most 1000 bytes
                while (currIndex < totalSampleCount) {
                    int maxCanSend = 1000;
                    if (currIndex + maxCanSend > totalSampleCount) {
                        maxCanSend = totalSampleCount - currIndex;
                    }
                    // write blocks while the line's buffer is full, which paces the read loop to
                    // playback speed.
                    speakers.write(allSamplesReceived, currIndex,
                            maxCanSend);
                    currIndex += maxCanSend;
                }
            } while (sampleCount != -1 && !isCancelled());
            // A stopped or failed playback also ends the engine and releases the line.
            if (isCancelled()) {
                engine.destroy();
                speakers.close();
                return "Completed";
            }

            try {
                // get() waits until the stderr thread has read to end of stream. Each stderr line
                // is queued and cancels the task, so any stderr output ends the run as cancelled
                // even after the audio has played.
                BufferedReader error = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(errorBytes.get())));
                while ((line = error.readLine()) != null) {
                    messageQueue.put(line);
                    if(Main.debugLevel > 0){
                        System.out.println("Error: "+line);
                    }
                    cancel(true);
                }
            } catch (IOException | ExecutionException e) {
                messageQueue.put("Failed to read error stream"+e.getMessage());
                if(Main.debugLevel > 0){
                    System.out.println(e);
                }
                cancel(true);
            }
            // The process is waited on only after both stdout and stderr are consumed. Its exit
            // value is printed for debugging but never changes the result.
            int exitVal = engine.waitFor();
            if (Main.debugLevel > 0) {
                System.out.println("ExitValue: " + exitVal);
            }
            speakers.drain(); // waits until all buffered data has been played
            speakers.close();
            return "Completed";
        } catch (IOException | InterruptedException e) {
            try {
                messageQueue.put("Failed with audio playback"+e.getMessage());
            } catch (InterruptedException e1) {
                if (Main.debugLevel>0) {
                    System.out.println("Cannot print to Message Queue.\nNo error regarding the audio playback will be shown in the gui.");
                }
            }
            if(Main.debugLevel > 0){
                System.out.println(e);
            }
            if (speakers != null) {
                speakers.close();
            }
            // Marks the task cancelled, so commandLineProgram learns of the failure through
            // cancelledCallback.
            cancel(true);
        }
        return "Completed";
    }
}
