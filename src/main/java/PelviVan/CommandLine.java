package PelviVan;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.stage.Stage;

/**
 * This class is responsible for initiating text to speech by the PelviVan back-end through the command-line.  
 *
 */
public class CommandLine {
	private String OS = "";
	private String command = "";
	private String text = "";
	private String voice = "Sophie";
	private String lang = "en_us";
	private boolean useLex = true;
	private String lexPath = "";
	private String license = "";
	private String audioFormat = "wav";  
	private Thread outputGobbler = null;
	private StreamGobbler streamGobbler = null;
	private SpeechMakerController speechMakerController = null;
	private Stage primaryStage;

	/**
	 * Constructor for the command-line class.
	 * 
	 * @param OS The user's OS.
	 * @param speechMakerController The controller that manages the execution of the program.
	 * @param primaryStage The main stage.
	 */
	CommandLine(String OS, SpeechMakerController speechMakerController, Stage primaryStage) {
		this.OS = OS;
		this.speechMakerController = speechMakerController;
		this.primaryStage = primaryStage;		
	}

	/**
	 * This method is responsible for starting the exe and the command-line with or without playback.
	 * 
	 * @param toFile whether the synthesized speech should be written to a file (true) or played back (false).
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void executeCommand(boolean toFile) throws IOException, InterruptedException {
		String command = "";

		// When OS contains neither "linux" nor "windows", the executable name stays empty.
		if(OS.contains("linux")) command = this.command;
		if(OS.contains("windows")) command = this.command + ".exe";

		String[] cmdArray = null;
		String filepath = System.getProperty("java.io.tmpdir");
		// The temp directory may or may not end with a separator, so one is added only when it is
		// missing. For example, "/tmp" and "/tmp/" both give "/tmp/speech.wav". As in playback,
		// "--lex" is passed only when useLex is set.
		if(toFile && useLex) cmdArray = new String[] {command, "--text", text, "--tformat", "ssml", "--voice", voice, "--lang", lang, "--aformat", audioFormat, "--afile", filepath + (filepath.substring(filepath.length()-1).equals(File.separator) ? "" : File.separator) + "speech." + audioFormat, "--lic", license, "--lex", lexPath};
		else if(toFile) cmdArray = new String[] {command, "--text", text, "--tformat", "ssml", "--voice", voice, "--lang", lang, "--aformat", audioFormat, "--afile", filepath + (filepath.substring(filepath.length()-1).equals(File.separator) ? "" : File.separator) + "speech." + audioFormat, "--lic", license, "--nolex"};
		else if(useLex) cmdArray = new String[] {command, "--text", text, "--tformat", "ssml", "--voice", voice, "--lang", lang, "--aformat", "pcm", "--lic", license, "--lex", lexPath};
			else  cmdArray = new String[] {command, "--text", text, "--tformat", "ssml", "--voice", voice, "--lang", lang, "--aformat", "pcm", "--lic", license, "--nolex"};

		// Arguments are echoed only in debug mode, but the newline is always printed.
		for(int j=0; j<cmdArray.length; j++) {
			if(Main.debugLevel > 0) System.out.print(cmdArray[j] + " ");
		}
		System.out.println();

		if(toFile) {
			// Stderr is merged into stdOut, so the back-end never waits on a full stderr pipe.
			Process process = new ProcessBuilder(cmdArray).redirectErrorStream(true).start();
			BufferedReader stdOutReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String errorMessages = "";
			String s;

			// From the back-end we receive messages over stdOut, which also carries stdErr
			try {
				while ((s = stdOutReader.readLine()) != null) {
					errorMessages += s+"\n";
					if(Main.debugLevel > 0) {
						speechMakerController.noteBox.setTextAuto("Error", s);
						System.out.println("StdOut: "+s);
					}
				}
			} catch (IOException e) {
				if(Main.debugLevel > 0) {
					speechMakerController.noteBox.setTextAuto("Error", "Failed to read output stream"+ e.getMessage());
					System.out.println(e);
				}
			}
			// Any output at all from the back-end, not only errors, opens this dialog.
			if(!errorMessages.isEmpty()) {
				new PopupDialog(primaryStage, "Messages received from audio creation: \n" + errorMessages, "Close");
			}
			// This is reached only after both streams have closed. A back-end that can't be
			// started reaches the caller, which reports it.
			process.waitFor();
		}
		else {
			// The queue holds at most one pending message from the playback worker. The cancel
			// handler drains it.
			BlockingQueue<String> messageQueue = new ArrayBlockingQueue<String>(1);
			try {
				streamGobbler = new StreamGobbler(cmdArray, this, messageQueue);
				outputGobbler = new Thread(streamGobbler);
				// On cancellation, each queued message that mentions "SSML" opens its own dialog.
				// Other messages only reach the note box, and only in debug mode.
				streamGobbler.addEventHandler(WorkerStateEvent.WORKER_STATE_CANCELLED, new EventHandler<WorkerStateEvent>() {
					@Override
	    	        public void handle(WorkerStateEvent e) {
						String message;
						while((message = messageQueue.poll()) != null) {
							if(message.contains("SSML")) {
								new PopupDialog(primaryStage, "The SSML is either not supported by the voice or is not well-formed", "Close");
							}
							if(Main.debugLevel > 0) speechMakerController.noteBox.appendText(message);
						}
	    	        }
	    		});
				// As a daemon, the playback thread does not keep the JVM running after the UI
				// exits.
				outputGobbler.setDaemon(true);
				outputGobbler.start();
			}
			catch(Throwable t) {
				new PopupDialog(primaryStage, "Error while creating thread for audio playback. \n Error message: " +t.getMessage(), "Close");
				if(Main.debugLevel > 0) speechMakerController.noteBox.appendText("Error while creating thread for audio playback. \n Error message: " +t.getMessage());
			}
		}
	}

	/**
	 * Stops the playback by cancelling the task that plays back the audio, which also ends the
	 * back-end.
	 */
	public void stopPlayback() {
		// This does nothing unless playback was started by executeCommand(false).
		if(outputGobbler != null && streamGobbler != null) {
			System.out.println("interrupting");
			streamGobbler.cancel(true);
			try {
				// Joining after the cancel means the playback thread has ended before this method
				// returns.
				outputGobbler.join();
			} catch (InterruptedException e) {
				if(Main.debugLevel > 0) speechMakerController.noteBox.appendText("Unable to wait for the 'audio playing' thread, after stop request.");
			}
		}
	}

	/**
	 * Is called when the audio playback was succeeded.
	 */
	public void succeededCallback() {
		// This requires executeCommand(false) to have started playback, since outputGobbler is
		// used without a null check. Joining first means the thread is finished before the
		// controller is notified.
		try {
			outputGobbler.join();
		} catch (InterruptedException e) {
			if(Main.debugLevel > 0) speechMakerController.noteBox.appendText("Unable to wait for the 'audio playing' thread, after success.");
		}
		speechMakerController.playbackCallback();
	}

	/**
	 * Is called when the audio playback was cancelled.
	 */
	public void cancelledCallback() {
		// This has the same precondition as succeededCallback: the playback thread must exist
		// before it is joined.
		try {
			outputGobbler.join();
		} catch (InterruptedException e) {
			if(Main.debugLevel > 0) speechMakerController.noteBox.appendText("Unable to wait for the 'audio playing' thread, after cancel request.");
		}
		speechMakerController.playbackCallback();
	}
	
	/**
	 * Checks the current version of the PelviVan back-end
	 * 
	 * @return the lines of version output from the back-end
	 */
	public ArrayList<String> checkVersion(){
		// Each line of standard output becomes one entry. The list is empty if the process could
		// not be started or printed nothing.
		ArrayList<String> versions = new ArrayList<String>();
		String command = "";

		if(OS.contains("linux")) command = this.command;
		if(OS.contains("windows")) command = this.command + ".exe";

		String[] cmdArray = new String[] {command, "--version"};

		for(int j=0; j<cmdArray.length; j++) {
			if(Main.debugLevel > 0) System.out.print(cmdArray[j] + " ");
		}
		System.out.println();

			try {
				Process process = Runtime.getRuntime().exec(cmdArray);
				BufferedReader stdErrReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				BufferedReader stdOutReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String errorMessages = "";
				String s;

				// From the back-end we receive messages over stdOut and stdErr
				try {
					while ((s = stdOutReader.readLine()) != null) {
						versions.add(s);
						if(Main.debugLevel > 0) {
							System.out.println("StdOut: "+s);
						}
					}
					while ((s = stdErrReader.readLine()) != null) {
						errorMessages += s+"\n";
						if(Main.debugLevel > 0) {
							speechMakerController.noteBox.setTextAuto("Error", s);
							System.out.println("stdErr: "+s);
						}
					}
				} catch (IOException e) {
					if(Main.debugLevel > 0) {
						speechMakerController.noteBox.setTextAuto("Error", "Failed to receive version info from backend." + e.getMessage());
						System.out.println(e);
					}
				}
				// Standard error text is shown in a dialog and is kept out of the returned list.
				if(!errorMessages.isEmpty()) {
					new PopupDialog(primaryStage, "Error messages received from version check: \n" + errorMessages, "Close");
				}
				process.waitFor();
			} catch (Exception e) {}
			return versions;
	}
	
	/**
	 * Set the back-end command to execute.
	 * 
	 * @param command
	 */
	public void setCommand(String command) {this.command = command;}
	
	/**
	 * Set the text to create as an audio-file.
	 * 
	 * @param text
	 */
	public void setText(String text) {this.text = text;}
	
	/**
	 * Boolean if the lexicon of choice should be used.
	 * 
	 * @param useLex
	 */
	public void setUseLex(boolean useLex) {this.useLex = useLex;}
	
	/**
	 * Set the user's 'voice' of choice.
	 * 
	 * @param voice
	 */
	public void setVoice(String voice) {this.voice = voice;}
	
	/**
	 * Set the user's 'language' of choice
	 * 
	 * @param lang
	 */
	public void setLang(String lang) {this.lang = lang;}
	
	/**
	 * Set the absolute path for the lexicon-file of choice
	 * 
	 * @param lexPath
	 */
	public void setLexPath(String lexPath) {this.lexPath = lexPath;}
	
	/**
	 * Set the absolute path of the license file from PelviVan.
	 * 
	 * @param license
	 */
	public void setLicense(String license) {this.license = license;}
	
	/**
	 * Set the audio format of choice (wav, mp3 etc.).
	 * 
	 * @param audioFormat
	 */
	public void setAudioFormat(String audioFormat) {this.audioFormat = audioFormat;}
}
