package PelviVan;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import javax.swing.JFileChooser;

/**
 * Controller for the speech and lexicon editor window. It synthesizes text through an external
 * command line binary and edits lexicon rules that are stored one per table row. Row indices in
 * the table must match entry indices in the lexicon file.
 */
public class SpeechMakerController	{
	
	//variables
	private static Stage                            primaryStage               = null ;
	/**
	 * parseCommandLineArguments reads this during initialize, so it only sees entries added before
	 * the FXML is loaded.
	 */
	private static ArrayList<String>                commandLineArguments       = new ArrayList<String>();
	/**
	 * These stay at their defaults (SpeechServer, rSpeak) when determineProduct finds no matching
	 * file in the working directory.
	 */
	private static boolean                          speechServerGUI            = true;
	private static boolean                          rSpeakBinary               = true;
	private String                                  exeName                    = "" ;
	private String                                  licenseFile                = "" ;
	private String                                  baseLexiconPath            = "" ;
	private String                                  currentLexicon             = "" ;
	private String                                  vendor                     = "" ;
	/**
	 * True means the next New may append one blank row. newRule sets it false after appending, and
	 * a successful saveRule sets it true again, so repeated New clicks never stack blank rows.
	 */
	private boolean                                 createNewRow               = true;
	private FileOperations                          fileOperations                       ;
	private CommandLine                             commandLineProgram;
	private Util 									utils								 ;
	public  static Notification                     noteBox                             ;
	private static String                           OS                         = ""  ;
	public  static boolean                          openedWithDictArgument     = false;
	private boolean                                 dictArgumentProvided       = false;
	private boolean                                 disableDictionaryVoiceDropdown       = false;
	private boolean                                 licenseFileExists          = false;
	/**
	 * While true, initialize does not open its own error dialog.
	 */
	public  static boolean                          popupShowing               = false;
	/**
	 * Once set, this always ends with a file separator, because saveAudio builds it that way.
	 */
	private String                                  previousFileChooserPath    = "" ; //Keep track of location for saving audio
	private final ObservableList<TableEntry>        tableData                  = FXCollections.observableArrayList();
	/**
	 * Each element holds the voice name at [0]. collectData compares [1] with "IVONA" for the Maja
	 * voice.
	 */
	private ArrayList<String[]>                     licVoices                            ;       
	private ArrayList<String>                       licProducts                          ;       
	/**
	 * The first entry is the default format. "raw pcm" is mapped to the "pcm" extension in
	 * saveAudio and collectData.
	 */
	private String[]                                audioFormats               = {"wav","mp3","ogg","raw pcm"};
	
	/**
	 * These columns are shared by every initializeTable call. The rSpeak layout shows all four;
	 * the IVONA layout shows only translateColumn and toColumn.
	 */
	TableColumn<TableEntry, String> caseSensitiveColumn                        = new TableColumn("Case sensitive");
	TableColumn<TableEntry, String> orderColumn                                = new TableColumn("Order");
	TableColumn<TableEntry, String> translateColumn                            = new TableColumn("Translate");
	TableColumn<TableEntry, String> toColumn                                   = new TableColumn("To");
	
	
    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private ToggleGroup grpCase;

    @FXML
    private TabPane tabBase;
    
    @FXML
    private Button btnRuleSave;
    
    @FXML
    private TableView<TableEntry> tblDictRules;

    @FXML
    private Button btnTranslatePlay;
    
    @FXML
    private TextField txtOrder;
    
    @FXML
    private Button btnToPlay;
    
    @FXML
    private Button btnClear;

    @FXML
    private Slider sldSpeed;
    
    @FXML
    private Button btnRuleNew;

    @FXML
    private Slider sldPitch;
    
    @FXML
    private TextField txtTo;

    @FXML
    private ComboBox<String> cboVoice;
    
    @FXML
    private ComboBox<String> cboDictionaryVoice;
    
    @FXML
    private TextField txtTranslate;
    
    @FXML
    private Button btnDownload;
    
    @FXML
    private Button btnListen;

    @FXML
    private Button btnStop;
    
    @FXML
    private RadioButton rdCaseNo;

    @FXML
    private CheckBox chkUseSSML;
    
    @FXML
    private Slider sldVolume;

    @FXML
    private Button btnRuleCancel;
    
    @FXML
    private Button btnRuleDelete;

    @FXML
    private TextArea txtMainText;
    
    @FXML
    private RadioButton rdCaseYes;
    
    @FXML
    private AnchorPane pnlStatus;
    
    @FXML
    private Label lblStatus;
    
    @FXML
    private Label lblPitchValue;

    @FXML
    private Label lblVolumeValue;

    @FXML
    private Label lblSpeedValue;
    
    @FXML
    private Button btnChangeDictionary;
    
    @FXML
    private HBox boxTranslate;
    
    @FXML
    private HBox boxTo;

    @FXML
    private ComboBox<String> cboAudioFormat;
    
    @FXML
    private TextArea tfInfo;
    
    @FXML
    private Label lblHeader;
    
    @FXML
    private Label lblDictionaryVoice;
    
	
	//custom methods
	public void setStageAndSetupListeners(Stage mainStage) {
		// This only stores the stage. Listeners are registered in initialize. runAsLexiconEditor
		// calls primaryStage.setTitle, so the stage must be set before initialize reaches it.
		primaryStage = mainStage;
	}	
	
	/**
	 * Arguments are appended, never replaced, so repeated calls accumulate. A null array adds
	 * nothing.
	 */
	public void setCommandLineArguments(String[] args) {
		//add command line arguments to global arraylist.
		for (int i = 0; args != null && i < args.length; i++) {
			commandLineArguments.add(args[i]);			
		}
	}
	
	//FXML event handling methods
	@FXML
	void listenKeyReleased(KeyEvent event) {
		KeyCode keyPressed = event.getCode();
		// Key handlers act only on Enter or Space, matching a button press.
		if(keyPressed == KeyCode.ENTER || keyPressed == KeyCode.SPACE) {
			noteBox.clear();
			
			// Empty text makes collectData speak the main text area with the lexicon enabled.
			collectData( "");
			
			//Play sound trough command line
			btnListen.setDisable(true);
			btnListen.setVisible(false);
			btnStop.setDisable(false);
			btnStop.setVisible(true);
			
			try {
				// false is used for playback. saveAudio passes true and then reads the result from
				// the temp directory.
				commandLineProgram.executeCommand( false);
			} catch (IOException | InterruptedException e) {
				new PopupDialog(primaryStage, "Error while playing audio.\nException message: " + e.getMessage(), "Close");
				if (Main.debugLevel > 0) System.out.println(e);
			}
		}
	}
	
	@FXML
	void listenMouseClicked(InputEvent event) {
		noteBox.clear();
		
		collectData("");
		
		//Play sound trough command line
		btnListen.setDisable(true);
		btnListen.setVisible(false);
		btnStop.setDisable(false);
		btnStop.setVisible(true);
		
		try {
			commandLineProgram.executeCommand( false);
		} catch (IOException | InterruptedException e) {
			new PopupDialog(primaryStage, "Error while playing audio.\nException message: " + e.getMessage(), "Close");
			if (Main.debugLevel > 0) System.out.println(e);
		}
	}
	
	@FXML
	void stopKeyReleased(KeyEvent event) {
		KeyCode keyPressed = event.getCode();
		if(keyPressed == KeyCode.ENTER || keyPressed == KeyCode.SPACE) {		
			commandLineProgram.stopPlayback();
			btnListen.setDisable(false);
			btnStop.setDisable(true);
			btnListen.setVisible(true);
			btnStop.setVisible(false);
		}
	}

	@FXML
	void stopMouseClicked(InputEvent event) {
		commandLineProgram.stopPlayback();
		btnListen.setDisable(false);
		btnStop.setDisable(true);
		btnListen.setVisible(true);
		btnStop.setVisible(false);
	}
	
	
	@FXML
	void downloadKeyReleased(KeyEvent event) {
		KeyCode keyPressed = event.getCode();
		if(keyPressed == KeyCode.ENTER || keyPressed == KeyCode.SPACE) {
			noteBox.clear();
			saveAudio();
		}
	}
	
	@FXML
	void downloadMouseClicked(InputEvent event) {
		noteBox.clear();
		saveAudio();
	}
	
	@FXML
	void clearKeyReleased(KeyEvent event) {
		KeyCode keyPressed = event.getCode();
		if(keyPressed == KeyCode.ENTER || keyPressed == KeyCode.SPACE) {
			noteBox.clear();
			txtMainText.clear();
			chkUseSSML.setSelected(false);
			btnClear.setDisable(true);
		}
	}
	
	@FXML
	void clearMouseClicked(InputEvent event) {
		noteBox.clear();
		txtMainText.clear();
		// Unchecking SSML also re-enables the sliders through the chkUseSSML listener.
		chkUseSSML.setSelected(false);
		btnClear.setDisable(true);
	}
	
	@FXML
	void voiceSelectAction(ActionEvent event) {
		noteBox.clear();
		// The lexicon name is "default-" + voice + ".lex", for example "default-Amy.lex".
		// baseLexiconPath is prefixed only when it is not empty.
		currentLexicon =  "default-" + cboVoice.getValue() + ".lex";
		addDictContent((baseLexiconPath.equals("")) ? currentLexicon : baseLexiconPath + currentLexicon, vendor);
	}
	
	@FXML
	void dictionaryVoiceSelectAction(ActionEvent event) {
		noteBox.clear();
		currentLexicon =  "default-" + cboDictionaryVoice.getValue() + ".lex";
		addDictContent((baseLexiconPath.equals("")) ? currentLexicon : baseLexiconPath + currentLexicon, vendor);
	}
	
	@FXML
	void ruleDeleteKeyReleased(KeyEvent event) {
		KeyCode keyPressed = event.getCode();
		if(keyPressed == KeyCode.ENTER || keyPressed == KeyCode.SPACE) {
			noteBox.clear();
			deleteRule();
		}
	}
	
	@FXML
	void ruleDeleteMouseClicked(InputEvent event) {
		noteBox.clear();
		deleteRule();
	}
	
	@FXML
	void newRuleKeyReleased(KeyEvent event) {
		KeyCode keyPressed = event.getCode();
		if(keyPressed == KeyCode.ENTER || keyPressed == KeyCode.SPACE) {
			noteBox.clear();
			newRule();
		}
	}
	
	@FXML
	void newRuleMouseClicked(InputEvent event) {
		noteBox.clear();
		newRule();
	}
	
	@FXML
	void translateListenKeyReleased(KeyEvent event) {
		KeyCode keyPressed = event.getCode();
		if(keyPressed == KeyCode.ENTER || keyPressed == KeyCode.SPACE) {
			noteBox.clear();
			// Non-empty text makes collectData speak only this field, with the lexicon turned off,
			// so the rule can be heard without being applied.
			collectData(txtTranslate.getText());
			try {
				commandLineProgram.executeCommand( false);
			} catch (IOException | InterruptedException e) {
				new PopupDialog(primaryStage, "Error while playing audio.\nException message: " + e.getMessage(), "Close");
				if (Main.debugLevel > 0) System.out.println(e);
			}
		}
	}
	
	@FXML
	void translateListenMouseClicked(InputEvent event) {
		noteBox.clear();
		collectData(txtTranslate.getText());
		try {
			commandLineProgram.executeCommand( false);
		} catch (IOException | InterruptedException e) {
			new PopupDialog(primaryStage, "Error while playing audio.\nException message: " + e.getMessage(), "Close");
			if (Main.debugLevel > 0) System.out.println(e);
		}
	}
	
	@FXML
	void toListenKeyReleased(KeyEvent event) {
		KeyCode keyPressed = event.getCode();
		if(keyPressed == KeyCode.ENTER || keyPressed == KeyCode.SPACE) {
			noteBox.clear();
			collectData(txtTo.getText());
			try {
				commandLineProgram.executeCommand( false);
			} catch (IOException | InterruptedException e) {
				new PopupDialog(primaryStage, "Error while playing audio.\nException message: " + e.getMessage(), "Close");
				if (Main.debugLevel > 0) System.out.println(e);
			}
		}
	}
	
	@FXML
	void toListenMouseClicked(InputEvent event) {
		noteBox.clear();
		collectData(txtTo.getText());
		try {
			commandLineProgram.executeCommand( false);
		} catch (IOException | InterruptedException e) {
			new PopupDialog(primaryStage, "Error while playing audio.\nException message: " + e.getMessage(), "Close");
			if (Main.debugLevel > 0) System.out.println(e);
		}
	}
	
	@FXML
	void ruleSaveKeyReleased(KeyEvent event) {
		KeyCode keyPressed = event.getCode();
		if(keyPressed == KeyCode.ENTER || keyPressed == KeyCode.SPACE) {
			noteBox.clear();
			saveRule();
		}
	}
	
	@FXML
	void ruleSaveMouseClicked(InputEvent event) {
		noteBox.clear();
		saveRule();
	}
	
	
	@FXML
	void ruleCancelKeyReleased(KeyEvent event) {
		KeyCode keyPressed = event.getCode();
		if(keyPressed == KeyCode.ENTER || keyPressed == KeyCode.SPACE) {
			noteBox.clear();
			cancelNewRule();
		}
	}
	
	@FXML
	void ruleCancelMouseClicked(InputEvent event) {
		noteBox.clear();
		cancelNewRule();
	}
	
	@FXML
	void changeDictionaryKeyReleased(KeyEvent event) {
		KeyCode keyPressed = event.getCode();
		if(keyPressed == KeyCode.ENTER || keyPressed == KeyCode.SPACE) {
			changeDictionaryFile();
		}
	}
	
	@FXML
	void changeDictionaryMouseClicked(InputEvent event) {
		changeDictionaryFile();
	}
	
	/**
	 * Called by the FXML loader. The order of steps matters. utils must exist before determineOS.
	 * noteBox must exist before any handler clears it. fileOperations and commandLineProgram must
	 * exist before determineProduct uses them. determineProduct must run before
	 * parseCommandLineArguments, so a --lex path can override the lexicon path it sets. setCommand
	 * must come after determineProduct has set exeName.
	 */
	@FXML
	void initialize() {
		//This method will be called when loading the FXML. So do the initial setup here

        assert grpCase != null : "fx:id=\"grpCase\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert btnRuleSave != null : "fx:id=\"btnRuleSave\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert pnlStatus != null : "fx:id=\"pnlStatus\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert tblDictRules != null : "fx:id=\"tblDictRules\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert txtOrder != null : "fx:id=\"txtOrder\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert btnToPlay != null : "fx:id=\"btnToPlay\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert lblVolumeValue != null : "fx:id=\"lblVolumeValue\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert btnClear != null : "fx:id=\"btnClear\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert sldPitch != null : "fx:id=\"sldPitch\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert txtTo != null : "fx:id=\"txtTo\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert txtTranslate != null : "fx:id=\"txtTranslate\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert btnListen != null : "fx:id=\"btnListen\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert tabBase != null : "fx:id=\"tabBase\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert btnRuleDelete != null : "fx:id=\"btnRuleDelete\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert lblPitchValue != null : "fx:id=\"lblPitchValue\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert sldVolume != null : "fx:id=\"sldVolume\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert btnTranslatePlay != null : "fx:id=\"btnTranslatePlay\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert lblStatus != null : "fx:id=\"lblStatus\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert sldSpeed != null : "fx:id=\"sldSpeed\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert btnRuleNew != null : "fx:id=\"btnRuleNew\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert cboVoice != null : "fx:id=\"cboVoice\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert btnDownload != null : "fx:id=\"btnDownload\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert rdCaseNo != null : "fx:id=\"rdCaseNo\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert chkUseSSML != null : "fx:id=\"chkUseSSML\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert lblSpeedValue != null : "fx:id=\"lblSpeedValue\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert btnRuleCancel != null : "fx:id=\"btnRuleCancel\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert txtMainText != null : "fx:id=\"txtMainText\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
        assert rdCaseYes != null : "fx:id=\"rdCaseYes\" was not injected: check your FXML file 'speechmaker_studio.fxml'.";
		
		//hide change dictionary button as default.
	    btnChangeDictionary.setVisible(false);
	    btnChangeDictionary.setDisable(true);
		
		setupSmallDesignChanges();
		
		//make an instance of util
		utils = new Util();
		
		//determine OS
		OS = utils.determineOS();
		
		//make a Notification instance
		noteBox = new Notification(lblStatus);
		
		//make a commandLine instance
		commandLineProgram = new CommandLine(OS, this, primaryStage);
		
		//make a fileOperations instance
		fileOperations = new FileOperations(primaryStage);
		
		//get supported audio formats
		for (int i = 0; i < audioFormats.length; i++) {
			cboAudioFormat.getItems().add(audioFormats[i]);
		}
		// The default is set before setupListeners runs, so the raw pcm note is not shown at
		// startup.
		cboAudioFormat.setValue(audioFormats[0]);
		
		//determine Product -- SpeechServer vs SpeechMaker Studio
		determineProduct();
		
		//parse arguments
		parseCommandLineArguments();
				
		//set build command
		commandLineProgram.setCommand(exeName);
		
		//setup listeners
		setupListeners();
		
		//setup sliders
		setupSliders();
		
		// Errors are collected here and shown together in one dialog at the end.
		String errors = "";
		
		//if program is opened to edit a dictionary file only, skip the rest of the method.
		if (openedWithDictArgument == false || licenseFileExists) {
					
			//populate information about license tab
			populateInformationBox();

			//get available voices
			licVoices = fileOperations.getVoices(licenseFile);
			// With no voices the combo boxes stay empty, so the null voice check below also adds
			// its error.
			if (licVoices.size() == 0) {
				errors = errors + "No voices could be found in the license.\nLicense: " + new File(licenseFile).getAbsolutePath()+ "\n";
			} else {
				for (int i = 0; i < licVoices.size(); i++) {
					cboVoice.getItems().add(licVoices.get(i)[0]);
					if (disableDictionaryVoiceDropdown == false) {
						cboDictionaryVoice.getItems().add(licVoices.get(i)[0]);
					}
				}
				
				//set first voice available as default
				cboVoice.setValue(licVoices.get(0)[0]);
				cboDictionaryVoice.setValue(licVoices.get(0)[0]);
			}
			
			//LOAD THE DEFAULTVOICE DICTIONARY!
			if(cboVoice.getValue() == null) {
				errors = errors + "Cannot load dictonary file, voice selector is empty.";
			} else {
				//Do not change the dictionary if a dictionary is provided as command line argument to this program.
				if (dictArgumentProvided == false) {
		 			String lexiconDir = "";
					if (!baseLexiconPath.equals("")) {
						lexiconDir = baseLexiconPath;
					}
					currentLexicon = "default-" + cboVoice.getValue() + ".lex";
					addDictContent(lexiconDir + currentLexicon, vendor);
				}
			}
		}

		if(!errors.equals("") && (popupShowing == false)) {
			new PopupDialog(primaryStage, errors, "Close");
		}
	}
	

	
	/**
	 * Picks the product from file names in the working directory, and the first file that matches
	 * wins. It then derives the binary, license and lexicon paths, and decides between the full
	 * GUI and lexicon editor mode.
	 */
	private void determineProduct() {
		String errors = "";
		
		//list of files in the working directory
		ArrayList<String> result = utils.getFilesFromDir(new File("."));
		boolean productFound = false;
		String basePath = "";
		
		for (int i = 0; i < result.size(); i++) {
			if (result.get(i).startsWith("rsspeech")) {
				productFound = true;
				speechServerGUI = true;
				rSpeakBinary = true;
				
				if(Main.debugLevel > 0) System.out.println("Product: SpeechServer GUI rSpeak");
				break; //finished looking
			}
			
			if (result.get(i).startsWith("ivospeech")) {
				productFound = true;
				speechServerGUI = true;
				rSpeakBinary = false;
				
				if(Main.debugLevel > 0) System.out.println("Product: SpeechServer GUI IVONA");
				break; //finished looking
			}
			
			if (result.get(i).contains("sm-rsspeech")) {
				productFound = true;
				speechServerGUI = false;
				rSpeakBinary = true;
				
				if(Main.debugLevel > 0) System.out.println("Product: SpeechMaker Studio rSpeak");
				break; //finished looking
			}
			
			if (result.get(i).contains("sm-ivospeech")) {
				productFound = true;
				speechServerGUI = false;
				rSpeakBinary = false;
				
				if(Main.debugLevel > 0) System.out.println("Product: SpeechMaker Studio IVONA");
				break; //finished looking
			}
			
		}
		
		//report if jar file not in correct place.
		if(productFound == false) {
			if(Main.debugLevel > 0) System.out.println("Product couldn't be specified, pleae make sure the .jar file is placed in the bin directory.");
		}
		
		//find path to jar file.
		String path = SpeechMakerController.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		// basePath is the folder that holds the jar, followed by a separator. The binary and
		// license paths are built on it.
		basePath = new File(path).getAbsoluteFile().getParent() + File.separator;
		
	
		if (speechServerGUI) {
			//determine correct dictionary path based on current os and vendor choosen
			if (OS.contains("windows") ) {
				if (OS.contains("xp")) {
					// The fixed folder is used only when ALLUSERSPROFILE is an empty string.
					baseLexiconPath = ((System.getenv("ALLUSERSPROFILE").equals("")) ? "c:\\Documents and Settings\\All Users\\Application Data" : System.getenv("ALLUSERSPROFILE")) +
							"\\PelviVan\\SpeechServer " + (rSpeakBinary ? "rSpeak" : "IVONA") +"\\lex\\";
				}
				if (OS.contains("vista") || OS.contains("7") || OS.contains("8") || OS.contains("10")) {
					baseLexiconPath = ((System.getenv("ALLUSERSPROFILE").equals("")) ? "c:\\ProgramData" : System.getenv("ALLUSERSPROFILE")) +
							"\\PelviVan\\SpeechServer " + (rSpeakBinary ? "rSpeak" : "IVONA") +"\\lex\\";
				}
			} else if (OS.contains("linux")) {
				baseLexiconPath = "/opt/PelviVan/RSSpeechServer/";
			}
			
			//determine bin path
			if (rSpeakBinary) {
				exeName = basePath + "rsspeech";
			} else {
				exeName = basePath + "ivospeech";
			}
			
			//determine license
			licenseFile = basePath + ".." + File.separator + "license.lic";
		} else {
			//determine correct dictionary path based on current os and vendor choosen
			if (OS.contains("windows") ) {
				if (OS.contains("xp")) {
					baseLexiconPath = ((System.getenv("ALLUSERSPROFILE").equals("")) ? "c:\\Documents and Settings\\All Users\\Application Data" : System.getenv("ALLUSERSPROFILE")) +
							"\\PelviVan\\SpeechMaker Studio " + (rSpeakBinary ? "rSpeak" : "IVONA") +"\\lex\\";
				}
				if (OS.contains("vista") || OS.contains("7") || OS.contains("8") || OS.contains("10")) {
					baseLexiconPath = ((System.getenv("ALLUSERSPROFILE").equals("")) ? "c:\\ProgramData" : System.getenv("ALLUSERSPROFILE")) +
							"\\PelviVan\\SpeechMaker Studio " + (rSpeakBinary ? "rSpeak" : "IVONA") +"\\lex\\";
				}
			}
			if (OS.contains("linux")) {
				baseLexiconPath = "/opt/PelviVan/SpeechMakerStudio/lex/";
			}
			
			//determine bin path
			if (rSpeakBinary) {
				exeName = basePath + "sm-rsspeech";
			} else {
				exeName = basePath + "sm-ivospeech";
			}
			
			//determine license
			licenseFile = basePath + ".." + File.separator + "license.lic";
		}
			
		//add check for license file, to determine if dictionary editor can be opened without a license file
		File checkFile = new File(licenseFile);
		// Only a regular file counts. When it is missing, licProducts stays null and the product
		// check below is skipped.
		if(checkFile.exists() && !checkFile.isDirectory()) { 
		    licenseFileExists = true;
		} 
		
		boolean isSMStudio = false;
			
		//fill this arraylist with licProducts from the license.lic file
		if (licenseFileExists) {
			licProducts = fileOperations.getProducts(licenseFile);
			for (int i = 0; i < licProducts.size(); i++) {
				if (licProducts.get(i).toLowerCase().contains("speechserver")) {
					if(Main.debugLevel > 0) System.out.println("SpeechServer");
				}
				if (licProducts.get(i).toLowerCase().contains("speechmaker studio") || licProducts.get(i).toLowerCase().contains("speechmakerstudio")) {
					isSMStudio = true;
					if(Main.debugLevel > 0) System.out.println("SpeechMaker Studio");
				}
			}
		}
		
		// Only a SpeechMaker Studio license without --lex keeps the full GUI, with the dictionary
		// voice dropdown hidden. Every other case, including a missing license, switches to
		// lexicon editor mode.
		if (isSMStudio == true && openedWithDictArgument == false) {
			cboDictionaryVoice.setDisable(true);
			cboDictionaryVoice.setVisible(false);
			lblDictionaryVoice.setVisible(false);
		} else {
			//if the openedWithDictArgument is true, change the view and the behaviour of the gui.
			runAsLexiconEditor();	
			
			if (disableDictionaryVoiceDropdown) {
				cboDictionaryVoice.setDisable(true);
				cboDictionaryVoice.setVisible(false);
				lblDictionaryVoice.setVisible(false);
			}
		}
	}
	
	private void setupSmallDesignChanges() {
		//Set maximum width for order textfield
		txtOrder.setMaxWidth(50);
		// 250 is the default order everywhere in this class. It is used whenever the order is
		// empty.
		txtOrder.setText("250");
		
		//Set correct values for slider labels
		lblVolumeValue.setText("0");
		lblPitchValue.setText("0");
		lblSpeedValue.setText("0");
		
		//Set correct values to disabled for some gui fields
		txtOrder.setDisable(true);
		txtTranslate.setDisable(true);
		txtTo.setDisable(true);
		btnRuleSave.setDisable(true);
		btnRuleDelete.setDisable(true);
		btnTranslatePlay.setDisable(true);
		btnToPlay.setDisable(true);
		tblDictRules.setEditable(false);
		
		//set tooltip for order
		txtOrder.setTooltip(new Tooltip("Please enter a 3 digits long number. \n" +
										"This number determines in what order the rules are applied to the text. \n" +
										"001 will be applied first, 999 last."));
		
	}
	
	private void populateInformationBox() {
		String license = "";
		
		//get the license information
		ArrayList<String> info = fileOperations.getInfo(licenseFile);
		for (int i = 0; i < info.size(); i++) {
			license = license + info.get(i) + "\n";
		}
		
		license = license + "\nVersions: \n";
		
		license = license + "Gui Version: " + Main.majorVersion + "." + Main.minorVersion + "\n"; 
		
		//check the version
		ArrayList<String> version = commandLineProgram.checkVersion();
		//get the command line versions
		for (int i = 0; i < version.size(); i++) {
			license = license + version.get(i) + "\n";
		}
				
		//update the information box
		tfInfo.setText(license);
		
		//print to debug
		if(Main.debugLevel > 1) System.out.println(license);
	}
	
	/**
	 * Flags are matched case-insensitively. A flag takes the next argument as its value only if
	 * that argument does not start with "--". For example, "--lex /a/b/c.lex" gives
	 * baseLexiconPath "/a/b/" and currentLexicon "c.lex", and "--lex c.lex" gives "" and "c.lex".
	 */
	private void parseCommandLineArguments() {
		String dictPath = "";
		for (int i = 0; commandLineArguments != null && i < commandLineArguments.size(); i++) {
			if (commandLineArguments.get(i).equalsIgnoreCase("--lex")) {
				openedWithDictArgument = true;
				// runAsLexiconEditor can run twice, here and in determineProduct. Its tab-count
				// guard makes the second call skip tab removal.
				runAsLexiconEditor();
				
				//if another parameter exists, and it doesnt start with --
				if (i + 1 < commandLineArguments.size() && (commandLineArguments.get(i + 1).startsWith("--") == false)) {
					i++;
					dictPath = commandLineArguments.get(i);
					
					dictArgumentProvided = true;
					
					//check if the lex parameter is a full path or not.
					if (commandLineArguments.get(i).lastIndexOf(File.separatorChar) != -1) {
						baseLexiconPath = commandLineArguments.get(i).substring(0, commandLineArguments.get(i).lastIndexOf(File.separatorChar)) + File.separator;
						
						String lexiconName = commandLineArguments.get(i);
						currentLexicon = lexiconName.substring(lexiconName.lastIndexOf(File.separatorChar) + 1, lexiconName.length());
					} else {
						baseLexiconPath = "";
						currentLexicon = commandLineArguments.get(i);
					}
				}
				
			} else if (commandLineArguments.get(i).equalsIgnoreCase("--nolistenbutton")) {
				btnToPlay.setVisible(false);
				btnToPlay.setDisable(true);
				btnTranslatePlay.setVisible(false);
				btnTranslatePlay.setDisable(true);
				// The buttons are removed from their boxes so they no longer take up space in the
				// layout.
				boxTranslate.getChildren().remove(btnTranslatePlay);
				boxTo.getChildren().remove(btnToPlay);
				
			} else if (commandLineArguments.get(i).equalsIgnoreCase("--vendor")) {
				//if another parameter exists, and it doesnt start with --
				if (i + 1 < commandLineArguments.size() && (commandLineArguments.get(i + 1).startsWith("--") == false)) {
					i++;
					
					vendor = commandLineArguments.get(i);
					if (vendor.equalsIgnoreCase("IVONA")) {
						//Disable order and rdCase
						txtOrder.setDisable(true);
						rdCaseYes.setDisable(true);
						rdCaseNo.setDisable(true);
					}
				}
			} else if (commandLineArguments.get(i).equalsIgnoreCase("--debug")) {
				
				//if another parameter exists, and it doesnt start with --
				if (i + 1 < commandLineArguments.size() && (commandLineArguments.get(i + 1).startsWith("--") == false)) {
					i++;
					//use the following parameter as Main.debugLevel
					Main.debugLevel = Integer.parseInt(commandLineArguments.get(i));

				} else {
					Main.debugLevel = 1;
				}
			} else if (commandLineArguments.get(i).equalsIgnoreCase("--nodictionaryvoicedropdown")) {
				
				disableDictionaryVoiceDropdown = true;
				cboDictionaryVoice.setDisable(true);
				cboDictionaryVoice.setVisible(false);
				lblDictionaryVoice.setVisible(false);
			} else {
				System.out.println("Skipping unknown parameter: " + commandLineArguments.get(i));
			}
		}
		
		// Loading happens after the loop, so --vendor applies no matter where it appears relative
		// to --lex.
		if (!dictPath.equals("")) {
			//LOAD DICTIONARY WITH dictPath
			addDictContent(dictPath, vendor);
		}
	}
	
	/**
	 * The middle tab is selected before the others are removed. Index 2 is removed before index 0
	 * so the indices do not shift. Removing at index 2 needs at least three tabs whenever there is
	 * more than one.
	 */
	private void runAsLexiconEditor() {
		//hide unused tabs
		if(tabBase.getTabs().size() > 1) {
			tabBase.getSelectionModel().select(1);
			tabBase.getTabs().remove(2);
			tabBase.getTabs().remove(0);
		}
		
		//change name of the window title
		primaryStage.setTitle("Lexicon Editor");
		
		//change name of header of window
		lblHeader.setText("Lexicon Editor");

	}
	
	
	
	
	private void setupListeners() {
		/*
		 Listener to detect changes in the table selection	
		 ChangeListener<Number> Note: This is <NUMER> because the table index needs a number to work with
		 */
		tblDictRules.getSelectionModel().selectedIndexProperty().addListener(
            new ChangeListener<Number>() {
                public void changed(ObservableValue<? extends Number> ov, Number oldValue, Number newValue) {
                	// This also fires when the selection is cleared (index -1). rowSelected
                	// ignores that case.
                	rowSelected();
                }
            }
        );
		
		/*
		 Listener to detect changes to the tab selected
		 ChangeListener<Tab> 
		 */
		tabBase.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
	        @Override
	        public void changed(ObservableValue<? extends Tab> ov, Tab oldTab, Tab newTab) {
	            noteBox.clear();
	            
				//Get available voices, if the program was opened with a command line argument, this action is needed.
				if (openedWithDictArgument && cboVoice.getItems().size() == 0) {
					openedWithDictArgument = false;
					licVoices = fileOperations.getVoices(licenseFile);
					if (licVoices.size() == 0) {
						new PopupDialog(primaryStage, "No voices could be found in the license.\nLicense: " +
								new File(licenseFile).getAbsolutePath(), "Close");
					} else {
						for (int i = 0; i < licVoices.size(); i++) {
							cboVoice.getItems().add(licVoices.get(i)[0]);
						}
						
						//set first voice available as default
						cboVoice.setValue(licVoices.get(0)[0]);
					}
				}
	        }
	    });
		
		/*
		 Listeners for checking if there is text in textArea
		 ChangeListener<String> 
		 */
		txtMainText.textProperty().addListener(new ChangeListener<String>() {
	        @Override
	        public void changed(ObservableValue<? extends String> observable, String oldStr, String newStr) {
	        	// An empty text area disables Clear.
	        	if (newStr.equalsIgnoreCase("")) {
	        		btnClear.setDisable(true);
	        	} else {
	        		btnClear.setDisable(false);
	        	}
	            
	        }
	    });
		
		/*
		 Listener to disable the sliders if chkUseSSML is checked
		 ChangeListener<Boolean> 
		 */
		chkUseSSML.selectedProperty().addListener(new ChangeListener<Boolean>() {
	        @Override
	        public void changed(ObservableValue<? extends Boolean> ov, Boolean t, Boolean t1) {
	            // SSML text carries its own prosody, so the sliders are disabled, and collectData
	            // ignores them in this mode.
	            if (chkUseSSML.isSelected()) {
	            	sldVolume.setDisable(true);
	            	sldPitch.setDisable(true);
	            	sldSpeed.setDisable(true);
	            	
	            } else {
	            	sldVolume.setDisable(false);
	            	sldPitch.setDisable(false);
	            	sldSpeed.setDisable(false);
	            }
	        }
	    });
		
		/*
		 Listener for checking if there is text in textTranslate textfield
		 ChangeListener<String> 
		 */
		txtTranslate.textProperty().addListener(new ChangeListener<String>() {
	        @Override
	        public void changed(ObservableValue<? extends String> observable, String oldStr, String newStr) {
	        	if (newStr.equalsIgnoreCase("")) {
	        		btnTranslatePlay.setDisable(true);
	        	} else {
	        		btnTranslatePlay.setDisable(false);
	        	}
	            
	        }
	    });
		
		/*
		 Listener for checking if there is text in textTo textfield
		 ChangeListener<String> 
		 */
		txtTo.textProperty().addListener(new ChangeListener<String>() {
	        @Override
	        public void changed(ObservableValue<? extends String> observable, String oldStr, String newStr) {
	        	if (newStr.equalsIgnoreCase("")) {
	        		btnToPlay.setDisable(true);
	        	} else {
	        		btnToPlay.setDisable(false);
	        	}
	            
	        }
	    });
		

		
		/*
		 Listener to detect when the raw pcm audio format is choosen, and show its format details
		 ChangeListener<String> 
		 */
		cboAudioFormat.valueProperty().addListener(
            new ChangeListener<String>() {
                public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
                	//if newValue = "raw pcm" then show a note about the format
                	if(newValue.equalsIgnoreCase("raw pcm")) {
                		new PopupDialog(primaryStage, "Note:\nThe raw pcm audio format is: \nLittle endian\n16bits per sample\n22050Hz \nMono", "Close");
                	}
                }
            }
        );
	
	}
	
	/**
	 * All three sliders range from -100 to 100 and start at 0. collectData sends them as signed
	 * percentages.
	 */
	private void setupSliders() {
		sldPitch.setMax(100);
		sldPitch.setMin(-100);
		sldPitch.setValue(0);
		
		sldVolume.setMax(100);
		sldVolume.setMin(-100);
		sldVolume.setValue(0);
		
		sldSpeed.setMax(100);
		sldSpeed.setMin(-100);
		sldSpeed.setValue(0);
		
		
		/*
		 Listener to detect changes to the slider and show the slider value in the correct label
		 ChangeListener<Number> 
		 */
		sldPitch.valueProperty().addListener(
            new ChangeListener<Number>() {
                public void changed(ObservableValue<? extends Number> ov, Number oldValue, Number newValue) {
                	// intValue truncates, so 12.7 shows as "12". collectData casts to int the same
                	// way, so the label matches the value sent.
                	lblPitchValue.setText(newValue.intValue() + "");
                }
            }
        );
		
		sldVolume.valueProperty().addListener(
	            new ChangeListener<Number>() {
	                public void changed(ObservableValue<? extends Number> ov, Number oldValue, Number newValue) {
	                	lblVolumeValue.setText(newValue.intValue() + "");
	                }
	            }
	        );
		
		sldSpeed.valueProperty().addListener(
	            new ChangeListener<Number>() {
	                public void changed(ObservableValue<? extends Number> ov, Number oldValue, Number newValue) {
	                	lblSpeedValue.setText(newValue.intValue() + "");
	                }
	            }
	        );
	}
	
	/**
	 * Synthesizes the current text to a temp file and copies it to the location the user chose.
	 * The next dialog starts in the last directory used, or in the Downloads folder under the
	 * user's home directory.
	 */
	private void saveAudio() {
		JFileChooser fileSaver;
		
		//check for linux and load ~ path if previousPath = "" else use previousPath which is the last path used
		if (OS.contains("linux")) {
			fileSaver = new JFileChooser(new File((previousFileChooserPath.equals("") ? (System.getProperty("user.home") + "/Downloads") : previousFileChooserPath)));
		} else { 
			fileSaver = new JFileChooser(new File((previousFileChooserPath.equals("") ? (System.getProperty("user.home") + "\\Downloads")  : previousFileChooserPath)));
		}
		
		fileSaver.setDialogTitle("Save a File");
		// "raw pcm" becomes ".pcm"; other formats become "." + format, for example ".mp3".
		String extension = "." + (cboAudioFormat.getValue().equalsIgnoreCase("raw pcm") ? ("pcm") : cboAudioFormat.getValue());
		String extDescription = ((extension.equalsIgnoreCase(".wav") ? "wav file" : 
			(extension.equalsIgnoreCase(".mp3") ? "mp3 file" : 
				(extension.equalsIgnoreCase(".ogg") ? "ogg file" : 
					(extension.equalsIgnoreCase(".pcm") ? "raw pcm file" : "" ) ) ) ) );
		fileSaver.setFileFilter(new FileTypeFilter(extension, extDescription));
		if (fileSaver.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)	 {
			File saveTo = fileSaver.getSelectedFile();
			
			PlaySound playSound = new PlaySound(primaryStage);
			
			String audioPath = null;
			try {
				//Create the audio file, then copy it to the chosen location.
				collectData("");
				// The next block expects the output at java.io.tmpdir/speech.<ext>.
				commandLineProgram.executeCommand( true);
				
				// Copy failures are reported as saving errors; synthesis failures reach the outer
				// catch as creating errors.
				try {
					// For example, the mp3 format gives "<tmpdir>/speech.mp3".
					File inputFile = new File(System.getProperty("java.io.tmpdir") + File.separator + "speech." + (cboAudioFormat.getValue().equalsIgnoreCase("raw pcm") ? ("pcm") : cboAudioFormat.getValue()));
					if(Main.debugLevel > 0) System.out.println("inputFile: " + inputFile.getAbsolutePath());
					if(Main.debugLevel > 0) System.out.println("outputFile: " + saveTo.getAbsolutePath());
					//Copy the audio file to outputFile
					playSound.copyAudioFile(inputFile, saveTo);
					
					//Save last path as previous path
					previousFileChooserPath = saveTo.getAbsolutePath().substring(0, saveTo.getAbsolutePath().lastIndexOf(File.separatorChar)) + File.separator;
					System.out.println(previousFileChooserPath);
					
					// The temp file is deleted only after a successful copy.
					inputFile.delete();
				} catch (Exception e) {
					new PopupDialog(primaryStage, "Error while saving audio.\nException message: " + e.getMessage(), "Close");
					if (Main.debugLevel > 0) System.out.println(e);
				}
			} catch (Exception e) {
				new PopupDialog(primaryStage, "Error while creating audio.\nException message: " + e.getMessage(), "Close");
				if (Main.debugLevel > 0) System.out.println(e);
			}

		}	
	}
	
	/**
	 * Adds one blank row, at most, and selects the last row. Selecting triggers rowSelected, which
	 * fills the form from the blank row. The fields are reset afterwards.
	 */
	private void newRule() {
	    if (createNewRow == true) {
	    	tableData.add(new TableEntry("", "", "", ""));
	    	createNewRow = false;
	    }	  
	 
		// Selects the last row, or index 0 when the table is empty.
		tblDictRules.getSelectionModel().select(((getTableSize() == 0) ? getTableSize() : (getTableSize() - 1 )));
	     
	    btnRuleDelete.setDisable(true);
	    btnRuleCancel.setDisable(false);
	    
	    //reset values
	    rdCaseNo.setSelected(true);
	    txtOrder.setText("250");
	    txtTranslate.setText("");
	    txtTo.setText("");
	    
	    //enable textfields for editing the new row
	    if(!vendor.equalsIgnoreCase("IVONA")){ //if vendor is different from IVONA
	    	txtOrder.setDisable(false);
	    }
	    txtTranslate.setDisable(false);
	    txtTo.setDisable(false);
	    btnRuleSave.setDisable(false);
	}
	
	
	/**
	 * Only the form is reset. A blank row added by New stays in the table, and createNewRow is
	 * unchanged.
	 */
	private void cancelNewRule() {
		//reset the fields to initial state if cancel button is clicked
		rdCaseNo.setSelected(true);
	    txtOrder.setText("250");
	    txtTranslate.setText("");
	    txtTo.setText("");
	    btnRuleCancel.setDisable(true);
	    btnRuleDelete.setDisable(true);
	}
	
	/**
	 * Writes the form into the lexicon file at the selected row index, then replaces the table row
	 * at that same index. Nothing happens when no row is selected.
	 */
	private void saveRule() {
		
		String entryToSave = "";
		boolean commentOnlyRow = false;
		
		// get currently selected table item
		int selectedTableItemIndex = tblDictRules.getSelectionModel().getSelectedIndex();

		//if a row has been selected or index is not -1
		if(selectedTableItemIndex > -1) { 
			
			//test if text in txtOrder is an order number
			if(!utils.isOrderNumber(txtOrder.getText())) {
				new PopupDialog(primaryStage, "The provided order number is in the wrong format.\n 001-999 is valid. ", "Close");
				return;
			} 
			
			//Check if user tries to write xml tags to the To field
			String toEditText = txtTo.getText();
			
			// To is entity-encoded unless it contains one of these SSML tag openings. In that case
			// the markup is kept exactly as typed.
			if(!toEditText.contains("<say-as") && !toEditText.contains("<phoneme") && 
					!toEditText.contains("<break") && !toEditText.contains("<voice") && 
					!toEditText.contains("<prosody") && !toEditText.contains("<token") && 
					!toEditText.contains("<w") && !toEditText.contains("<emphasis") &&
					!toEditText.contains("<pitch") && !toEditText.contains("<volume") &&
					!toEditText.contains("<rate") && !toEditText.contains("<audio") &&
					!toEditText.contains("<speak") && !toEditText.contains("<ssml")) {
				toEditText = utils.entityEncode(toEditText);
			}
			
			//Get the text in translate
			String translateText = txtTranslate.getText(); 
			
		    //If a comment
			if((translateText.isEmpty() == false && translateText.substring(0,1).equalsIgnoreCase("#")) || (translateText.isEmpty() && toEditText.isEmpty())) {
				//build the row to save
				entryToSave = translateText;
				commentOnlyRow = true;
			} else {

				entryToSave = "";
				
				//SPLIT VENDOR RULE BUILDING
				if(vendor.equalsIgnoreCase("") || vendor.equalsIgnoreCase("rSpeak")) { //if vendor is not specified or is rspeak
					//build a string to save for rSpeak vendor rule
					entryToSave = (rdCaseYes.isSelected() ? "X" : "x") + (txtOrder.getText().equals("") ? "250" : txtOrder.getText()) + //order
							"\t" + utils.entityEncode(translateText) + //translate
							"\t" + toEditText; //to
				} else if(vendor.equalsIgnoreCase("IVONA")) { //if vendor is IVONA
					
					//Check for spaces and use quotes around the value if true
					boolean hasSpace = false;
					StringBuffer translateValue = new StringBuffer(translateText);
				    for(int c=0; c < translateValue.length(); c++) {
				      if(translateValue.charAt(c) == ' ') {
				    	  hasSpace = true;
				      }
				      
				      if(translateValue.charAt(c)=='"') {
				    	  translateValue.insert(c, '\\');
			                // This steps past the quote that was just shifted right. Without it,
			                // the loop would find the same quote again and keep inserting
			                // backslashes.
			                c++;
				      }
				    }
				    
					if(hasSpace) {
						translateText = "\"" + translateValue.toString() + "\"";
					}
					
					//Check for spaces and use quotes around the value if true
					StringBuilder toValue = new StringBuilder(txtTo.getText());
				    for(int c=0; c < toValue.length(); c++) {
				      if(toValue.charAt(c) == ' ') {
				    	  // hasSpace is not reset after Translate, so a space in Translate also
				    	  // wraps To in quotes.
				    	  hasSpace = true;
				      }
				      
				      if(toValue.charAt(c)=='"') {
				    	  toValue.insert(c, '\\');
			                c++;
				      }
				    }
				    
					if(hasSpace) {
						toEditText = "\"" + toValue.toString() + "\"";
					}
					
					//build a string to save for IVONA vendor rule
					entryToSave = translateText + //translate
								"\t" + toEditText; //to
				}
			}
			
			boolean result = fileOperations.saveEntry((baseLexiconPath.equals("")) ? currentLexicon : baseLexiconPath + currentLexicon, selectedTableItemIndex, entryToSave);
			
			if (result) {
				TableEntry replaceEntry = new TableEntry("", "", "", "");
				if(vendor.equalsIgnoreCase("rSpeak") || vendor.equalsIgnoreCase("")) {
					// The table shows "X" or an empty string for case, not the "X"/"x" written to
					// the file.
					replaceEntry = new TableEntry((rdCaseYes.isSelected() ? "X" : ""), (txtOrder.getText().equals("") ? "250" : txtOrder.getText()) , txtTranslate.getText(), txtTo.getText());
				} else if(vendor.equalsIgnoreCase("IVONA")) {
					replaceEntry = new TableEntry("", "", txtTranslate.getText(), txtTo.getText());
				}
				
				if(commentOnlyRow) {
					replaceEntry = new TableEntry("", "", translateText, "");
				}
				
				//Write to the correct table index the new saved data
			    tableData.set(selectedTableItemIndex, replaceEntry );
			    
			    //disable buttons until row has been selected or edited
			    btnRuleDelete.setDisable(true);
			    
			    //write entry has been created
		    	createNewRow = true;
		    	
			    //debug only
			    if(Main.debugLevel > 0) System.out.println("Saved rule to file: \n" + ((baseLexiconPath.equals("")) ? currentLexicon : baseLexiconPath + currentLexicon));
			    
			    noteBox.setText("INFO", "The lexicon rule is saved.");
			}
		}
	}

	/**
	 * Fills the form from the selected row. tableData is the table's item list, so selection
	 * indices index it directly.
	 */
	private void rowSelected() {
		
		// get currently selected table item
		int i = tblDictRules.getSelectionModel().getSelectedIndex();

		if(i > -1) { //if a row has been selected or index is not -1
			//get the selected row data from the table.
		    TableEntry selectedRow = tableData.get(i);
		    
		    //place the information in the correct places.
		    if (selectedRow.getCaseSensitive().startsWith("X")) {
		    	rdCaseYes.setSelected(true);
		    } else {
		    	rdCaseNo.setSelected(true);
		    }
		    
		    // An empty order, as on comment and IVONA rows, is shown as 250.
		    txtOrder.setText((selectedRow.getOrder().equalsIgnoreCase("") ? "250" : selectedRow.getOrder()));
		    
		    txtTranslate.setText(selectedRow.getTranslate());
		    txtTo.setText(selectedRow.getTo());
		    
		    //enable delete when row is clicked.
		    btnRuleDelete.setDisable(false);
		    btnRuleCancel.setDisable(false);
		    
		    if(!vendor.equalsIgnoreCase("IVONA")){ //if vendor is different from IVONA
		    	txtOrder.setDisable(false);
		    }
		    txtTranslate.setDisable(false);
		    txtTo.setDisable(false);
		    btnRuleSave.setDisable(false);
		}
		
	}
	
	/**
	 * Removes the entry from the file first and removes the table row at the same index only if
	 * that succeeds, keeping the two aligned.
	 */
	private void deleteRule() {
		// get currently selected table item
		int selectedItemIndex = tblDictRules.getSelectionModel().getSelectedIndex();
		
		if(selectedItemIndex > -1) { //if a row has been selected or index is not -1
			boolean result = fileOperations.removeEntry((baseLexiconPath.equals("")) ? currentLexicon : baseLexiconPath + currentLexicon, selectedItemIndex);
			
			if(result) {
				//disable delete button until new row is selected
			    btnRuleDelete.setDisable(true);
			    
			    //get selected table items, and remove from table
			    tableData.remove(selectedItemIndex);
			    
			    //run text notification
			    noteBox.setText("INFO", "Lexicon rule removed");
			    
			    //disable textfields until either new or an existing row is selected
			    txtOrder.setDisable(true);
			    txtTranslate.setDisable(true);
			    txtTo.setDisable(true);
			    btnRuleSave.setDisable(true);
			    btnRuleCancel.setDisable(true);
			    btnToPlay.setDisable(true);
			    btnTranslatePlay.setDisable(true);
			}
		}
		
	}
	
	private int getTableSize(){	
		return tblDictRules.getItems().size();		
	}
	
	
	
	/**
	 * Loads a user-chosen lexicon using the rSpeak layout. Cancelling the dialog also shows the
	 * error popup.
	 */
	private void changeDictionaryFile() {
		//remove error text
		noteBox.clear();
		JFileChooser fileChooser = new JFileChooser(new File(System.getProperty("user.dir")));
		fileChooser.setDialogTitle("Open lexicon file");
		fileChooser.setFileFilter(new FileTypeFilter(".lex", "Lexicon file"));
		if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)	 {
			String lexFile = fileChooser.getSelectedFile().getAbsolutePath();
			// The name is kept from "default-" onward, otherwise the bare file name is used. For
			// example, "/x/default-Amy.lex" gives "default-Amy.lex" and "/x/my.lex" gives
			// "my.lex". baseLexiconPath takes the rest of the path, so later saves and deletes,
			// which combine the two, reach the chosen file.
			currentLexicon = ((lexFile.lastIndexOf("default-") == -1) ? lexFile.substring(lexFile.lastIndexOf(File.separator) + 1) : lexFile.substring(lexFile.lastIndexOf("default-")));
			baseLexiconPath = lexFile.substring(0, lexFile.length() - currentLexicon.length());
			addDictContent(lexFile, "");	
		} else{
			new PopupDialog(primaryStage, "ERROR: Couldn't open lexicon file.", "Close");
		}
	}
	
	
	
	
	
	
	/**
	 * Builds the columns for a vendor layout. An empty table gets its columns added. An rSpeak
	 * table currently holding two columns is rebuilt with four. An IVONA table holding anything
	 * but two columns is rebuilt with two.
	 */
	private void initializeTable(String vendor) {
		//initialize columns
		caseSensitiveColumn.setCellValueFactory(new PropertyValueFactory<TableEntry, String>("caseSensitive"));
		orderColumn.setCellValueFactory(new PropertyValueFactory<TableEntry, String>("order"));
		translateColumn.setCellValueFactory(new PropertyValueFactory<TableEntry, String>("translate"));
		toColumn.setCellValueFactory(new PropertyValueFactory<TableEntry, String>("to"));
		// Sorting is off so row indices stay equal to entry indices in the lexicon file, which
		// saveRule and deleteRule rely on.
		caseSensitiveColumn.setSortable(false);
		orderColumn.setSortable(false);
		translateColumn.setSortable(false);
		toColumn.setSortable(false);
		
		//redo column size and kind
		int numberOfCols;
		
		if(vendor.equalsIgnoreCase("rSpeak")) {
			caseSensitiveColumn.setPrefWidth(120);
			orderColumn.setPrefWidth(75);
			translateColumn.setPrefWidth(190);
			toColumn.setPrefWidth(190);
	
			numberOfCols = tblDictRules.getColumns().size();
			if(numberOfCols == 0) {
				tblDictRules.getColumns().addAll(caseSensitiveColumn, orderColumn, translateColumn, toColumn);
			} else {
				if(numberOfCols == 2) {
					tblDictRules.getColumns().removeAll(translateColumn, toColumn);
					tblDictRules.getColumns().addAll(caseSensitiveColumn, orderColumn, translateColumn, toColumn);
				}
			}
		} else if(vendor.equalsIgnoreCase("IVONA")) {
			
			translateColumn.setPrefWidth(300);
			toColumn.setPrefWidth(268);
			
			numberOfCols = tblDictRules.getColumns().size();
			if(numberOfCols == 0) {
				tblDictRules.getColumns().addAll(translateColumn, toColumn);
			} else {
				if(numberOfCols != 2) {
					tblDictRules.getColumns().removeAll(caseSensitiveColumn, orderColumn, translateColumn, toColumn);
					tblDictRules.getColumns().addAll(translateColumn, toColumn);
				}
			}
		}
		
	}
		
	/**
	 * Replaces the table contents with the rules read from lexFile. An empty file still gets its
	 * columns, so New can add the first rule.
	 */
	private void addDictContent(String lexFile, String vendor) {	
		ArrayList<TableEntry> result = fileOperations.populateDictionary(lexFile, vendor);

		// clear all the previous items
		tableData.removeAll(tableData);		
		
		if(result.isEmpty()) { //if no file data, set up empty table.
			if(Main.debugLevel > 0) {
				// The empty-file notice appears only at debug level 1 or higher.
				noteBox.setTextAuto("INFO", "Dictionary file were empty.");				
				System.out.println("Dictionary file were empty.");
			}
			
			if(vendor.equalsIgnoreCase("rSpeak") || vendor.equalsIgnoreCase("")) { //if vendor is rspeak
				initializeTable("rSpeak");
				//Populate the tableview
				tblDictRules.setItems(tableData);
			} else if(vendor.equalsIgnoreCase("IVONA")) {
				initializeTable("IVONA");
				//Populate the tableview
				tblDictRules.setItems(tableData);
			} else {
				initializeTable("rSpeak");
				//Populate the tableview
				tblDictRules.setItems(tableData);
			}
		
		} else { 
			//unspecified OR rSpeak Vendor (both same)
			if(vendor.equalsIgnoreCase("rSpeak") || vendor.equalsIgnoreCase("")) {
				//create columns for table and add to table
				initializeTable("rSpeak");
				// Only rSpeak, unspecified and IVONA vendors copy rows into the table.
				for (int i = 0; i < result.size(); i++) {
					tableData.add(result.get(i));				
				}
			} else { 
				//IVONA vendor
				if(vendor.equalsIgnoreCase("IVONA")) {
					initializeTable("IVONA");
					//create columns for table and add to table
					for (int i = 0; i < result.size(); i++) {
						tableData.add(result.get(i));
					}				
				}
			}
			
			//Populate the tableview
			tblDictRules.setItems(tableData); 
		}
	}
	
	
	/**
	 * Returns Listen and Stop to their idle state, undoing the swap made before playback.
	 */
	public void playbackCallback() {
		btnListen.setDisable(false);
		btnStop.setDisable(true);
		btnListen.setVisible(true);
		btnStop.setVisible(false);
	}
	
	public static void closeApplication() {
		primaryStage.close();
	}
	
	/**
	 * Prepares the command for the current voice and format. Empty text means the main text area
	 * with the lexicon on; otherwise only the given text is spoken, with the lexicon off.
	 */
	private void collectData(String text) {
		//setup lang variable
		String lang = "";
		
		//determine language parameter
		switch(cboVoice.getValue().toLowerCase()) {
			case "eric" : 		lang = "en_us"; break;
			case "ivy" : 		lang = "en_us"; break;
			case "jennifer" : 	lang = "en_us"; break;
			case "kendra" : 	lang = "en_us"; break;
			case "kimberly" : 	lang = "en_us"; break;
			case "salli" : 		lang = "en_us"; break;
			case "conchita" : 	lang = "es"; 	break;
			case "enrique" : 	lang = "es"; 	break;
			case "miguel" : 	lang = "es_us"; break;
			case "penelope" : 	lang = "es_us"; break;
			case "geraint" : 	lang = "cy"; 	break;
			case "gwyneth" : 	lang = "cy"; 	break;
			case "mads" : 		lang = "da"; 	break;
			case "naja" : 		lang = "da"; 	break;
			case "hans" : 		lang = "de"; 	break;
			case "marlene" : 	lang = "de"; 	break;
			case "nicole" : 	lang = "en_au"; break;
			case "russell" : 	lang = "en_au"; break;
			case "amy" : 		lang = "en_gb"; break;
			case "brian" : 		lang = "en_gb"; break;
			case "emma" : 		lang = "en_gb"; break;
			case "raveena" : 	lang = "en_in"; break;
			case "chantal" : 	lang = "fr_ca"; break;
			case "celine" : 	lang = "fr"; 	break;
			case "mathieu" : 	lang = "fr"; 	break;
			case "dora" : 		lang = "is"; 	break;
			case "karl" : 		lang = "is"; 	break;
			case "carla" : 		lang = "it"; 	break;
			case "giorgio" : 	lang = "it"; 	break;
			case "liv" : 		lang = "nb_no"; break;
			case "lotte" : 		lang = "nl"; 	break;
			case "ruben" : 		lang = "nl"; 	break;
			case "agnieszka" : 	lang = "pl"; 	break;
			case "ewa" : 		lang = "pl"; 	break;
			case "jacek" : 		lang = "pl"; 	break;
			case "jan" : 		lang = "pl"; 	break;
			case "ricardo" : 	lang = "pt_br"; break;
			case "vitoria" : 	lang = "pt_br"; break;
			case "cristiano" : 	lang = "pt_pt"; break;
			case "ines" : 		lang = "pt_pt"; break;
			case "carmen" : 	lang = "ro"; 	break;
			case "maxim" : 		lang = "ru"; 	break;
			case "tatyana" : 	lang = "ru"; 	break;
			case "astrid" : 	lang = "sv_se"; break;
			case "filiz" : 		lang = "tr"; 	break;
			// Maja is resolved from the license's voice list. If no entry named Maja is found,
			// lang stays empty.
			case "maja" : 		{
				//Check to see if MAJA voice is IVONA or RSPEECH
				for (String[] voice : licVoices) {
					if (voice[0].equalsIgnoreCase("Maja")) {
						if (voice[1].equalsIgnoreCase("IVONA")) {
							lang = "pl_pl"; 	
						} else {
							lang = "sv_se";
						}
						
						break;
					}
				}
				break;
			}
			case "jeff" : 		lang = "en_us"; break;
			case "sophie" : 	lang = "en_us"; break;
			case "ilse" : 		lang = "nl_nl"; break;
			case "jack" : 		lang = "en_au"; break;
			case "max" : 		lang = "de_de"; break;
			case "elise" : 		lang = "fr_fr"; break;
			case "alice" : 		lang = "en_uk"; break;
			case "chipmunk" : 	lang = "en_us"; break;
			case "justin" : 	lang = "en_us"; break;
			case "joey" : 		lang = "en_us"; break;
			default : 			{
				// Any voice not listed here falls back to en_us.
				lang = "en_us";
				if (Main.debugLevel > 0) System.out.println("Couldn't resolve correct VoiceName! Using language 'en_us'");
				break;
			}	
		}
		
		commandLineProgram.setCommand(exeName);
		commandLineProgram.setLang(lang);
		commandLineProgram.setVoice(cboVoice.getValue());
		// The lexicon used for synthesis is always default-<voice>.lex under baseLexiconPath,
		// whatever currentLexicon holds.
		commandLineProgram.setLexPath(baseLexiconPath + "default-" + cboVoice.getValue() + ".lex");
		commandLineProgram.setLicense(licenseFile);
		commandLineProgram.setAudioFormat((cboAudioFormat.getValue().equalsIgnoreCase("raw pcm") ? ("pcm") : cboAudioFormat.getValue()));
		
		String commandText;
		if(text.equals("")) {
			commandLineProgram.setUseLex(true);
			if (chkUseSSML.isSelected()) {
				// In SSML mode the text is sent exactly as typed, and the slider values are not
				// used.
				commandText = txtMainText.getText();
			} else {
				 // Underscores become hyphens for xml:lang, so "en_us" becomes "en-us". Each
				 // slider value is sent with a sign: 20 becomes "+20%", -15 becomes "-15%", and 0
				 // becomes "+0%".
				 commandText = "<speak version='1.0' xml:lang='" + ((lang.indexOf("_") > -1) ? lang.replace("_", "-") : lang) + "'>" +
						"<prosody " +
						"rate='" + (( (int)sldSpeed.getValue() >= 0) ? "+" + (int)sldSpeed.getValue() : (int)sldSpeed.getValue()) + "%' " + //insert rate between -100 and +100
						"volume='" + (( (int)sldVolume.getValue() >= 0) ? "+" + (int)sldVolume.getValue() : (int)sldVolume.getValue()) + "%' " + //insert volume between -100 and +100
						"pitch='" + (( (int)sldPitch.getValue() >= 0) ? "+" + (int)sldPitch.getValue() : (int)sldPitch.getValue()) + "%'>" + //insert pitch between -100 and +100
						"<voice name='" + cboVoice.getValue() + "'>" + //add correct voice name here
						utils.entityEncode(txtMainText.getText()) + 
						"</voice>" +
						"</prosody>" +
						"</speak>";
			}
		} else {
			commandLineProgram.setUseLex(false);
			
			// The text is inserted without encoding, so SSML markup in a rule's To field reaches
			// the engine as markup.
			commandText = "<speak version='1.0' xml:lang='" + ((lang.indexOf("_") > -1) ? lang.replace("_", "-") : lang) + "'>" +
					"<prosody " +
					"rate='" + (( (int)sldSpeed.getValue() >= 0) ? "+" + (int)sldSpeed.getValue() : (int)sldSpeed.getValue()) + "%' " + //insert rate between -100 and +100
					"volume='" + (( (int)sldVolume.getValue() >= 0) ? "+" + (int)sldVolume.getValue() : (int)sldVolume.getValue()) + "%' " + //insert volume between -100 and +100
					"pitch='" + (( (int)sldPitch.getValue() >= 0) ? "+" + (int)sldPitch.getValue() : (int)sldPitch.getValue()) + "%'>" + //insert pitch between -100 and +100
					"<voice name='" + cboVoice.getValue() + "'>" + //add correct voice name here
					text + 
					"</voice>" +
					"</prosody>" +
					"</speak>";
		}
		
		commandLineProgram.setText(commandText);
	}
}
