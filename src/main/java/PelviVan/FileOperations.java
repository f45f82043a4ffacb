/*
 * Reads a license XML file into lists of voices, products and summary lines. It also loads and
 * rewrites line-based UTF-8 dictionary files in either a tab-separated format or a quoted,
 * space-separated format. Every license reader goes through getDocument and, on failure, returns
 * an empty list instead of throwing; it shows a popup only when the shared
 * SpeechMakerController.popupShowing flag is not already set. Loading a dictionary yields one
 * TableEntry per file line, and saveEntry and removeEntry rewrite the whole file around a
 * zero-based line index, so a row's list position and its file line stay aligned. Errors are
 * reported through PopupDialog windows owned by the stored stage.
 */
package PelviVan;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Objects;

import javafx.stage.Stage;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FileOperations {
    
    /**
     * Owner window for every PopupDialog this class opens; set once by the constructor.
     */
    private Stage primaryStage;
    
    FileOperations(Stage primaryStage){
        this.primaryStage = primaryStage;
    }
    
    /**
     * Parses the file at licensePath into a DOM tree; parser and I/O exceptions go to the caller,
     * and the three license readers below catch them and return empty results instead.
     */
    public Document getDocument(String licensePath) throws ParserConfigurationException, SAXException, IOException {
        
        //Loading the license to xml -document format
        File file = new File(licensePath);
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        //external entities and DTDs are not loaded
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // With external DTD loading off, a DOCTYPE that points to an external file is not fetched
        // during parsing.
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        // A relative path resolves against the process working directory; the callers' popups show
        // the resolved absolute path for that reason.
        Document doc = dBuilder.parse(file);
        doc.getDocumentElement().normalize();
        
        return doc;
    }
    
    //Collects which voices are available according to the license file and returns them as a list of arrays
    //position [0] = voice name [1] = vendor
    public ArrayList<String[]> getVoices(String licensePath){
        // Stays null if loading fails, which selects the empty-list return below.
        Document doc = null;
        
        //Try to load the license to a xml -document
        try{
            doc = getDocument(licensePath);
        } catch (Exception e){
            // Only one license error popup appears while the shared flag is set; this method sets
            // it and does not clear it. The button reads "Close" when the app was opened with a
            // dictionary argument and "Exit" otherwise.
            if (!SpeechMakerController.popupShowing){
                SpeechMakerController.popupShowing = true;
                new PopupDialog(primaryStage, "Couldn't open license file.\nFilePath: " + 
                             new File(licensePath).getAbsolutePath()          + 
                             "\nException: " + 
                             (e.getMessage()), 
                             SpeechMakerController.openedWithDictArgument? "Close" : "Exit");
            }
            // With debugLevel 1 or higher the message is also echoed to standard output.
            if (Main.debugLevel > 0){
                System.out.println(e.getMessage());
            }
        }
        
        
        //licenseVoices can have 0...many entries, where position 0 = voice name && position 1 = vendor name
        ArrayList<String[]> licenseVoices = new ArrayList<>();
        
        // A missing or malformed license therefore looks the same to the caller as a license with
        // no voice elements.
        if (doc == null){
           return licenseVoices; 
        }
        
        //Loading all supported voices from license to array
        NodeList voices = doc.getElementsByTagName("voice"); 
        // getElementsByTagName matches voice elements at any depth in document order; getAttribute
        // yields "" for an absent attribute, so <voice name="v1"/> gives {"v1", ""}.
        for (int i=0; i<voices.getLength(); i++) { 
            Node voice = voices.item(i); 
            String voiceName = ((Element)voice).getAttribute("name");
            String voiceVendor = ((Element)voice).getAttribute("vendor");
            licenseVoices.add(new String[]{voiceName, voiceVendor});
        }
        
        return licenseVoices;
    }

    //Returns a list with one entry per product in the license file
    public ArrayList<String> getProducts(String licensePath) {
        Document doc = null;
        
        //trying to open the XML-document
        try{
            doc = getDocument(licensePath);
        } catch (Exception e){
            // Same single-popup rule and button choice as getVoices.
            if (!SpeechMakerController.popupShowing){
                SpeechMakerController.popupShowing = true;
                new PopupDialog(primaryStage, "Couldn't open license file to get products.\nFilePath: " + 
                             new File(licensePath).getAbsolutePath()          + 
                             "\nException: " + 
                             (e.getMessage()),
                             SpeechMakerController.openedWithDictArgument? "Close" : "Exit");
            }
            if (Main.debugLevel > 0){
                System.out.println(e.getMessage());
            }
        }
        
        //products can have 0...many entries
        ArrayList<String> products = new ArrayList<>();
        
        // A load failure gives an empty list, not an error.
        if (doc == null){
            return products;
        }
        
        //Adding entries to products -array
        NodeList productNodes = doc.getElementsByTagName("product");
        // Each product element adds its name attribute, duplicates included, so two products with
        // the same name give two equal entries.
        for (int i = 0; i<productNodes.getLength(); i++){
            Node productNode = productNodes.item(i);
            String productName = ((Element)productNode).getAttribute("name");
            products.add(productName);
        }
        
        return products;
    }


    //Get licence information to an array
    public ArrayList<String> getInfo(String licensePath){

        //trying to open xml -document
        Document doc = null;
        try{
            doc = getDocument(licensePath);
        } catch (Exception e){
            if (!SpeechMakerController.popupShowing){
                SpeechMakerController.popupShowing = true;
                new PopupDialog(primaryStage, "Couldn't open license file to retrieve information.\nFilePath: " + 
                             new File(licensePath).getAbsolutePath()          + 
                             "\nException: " + 
                             (e.getMessage()),
                             SpeechMakerController.openedWithDictArgument? "Close" : "Exit");
            }
            if (Main.debugLevel > 0){
                System.out.println(e.getMessage());
            }
        }
        
        //lines can have 0... many entries
        ArrayList<String> lines = new ArrayList<>();
        
        // As in the other readers, a load failure returns an empty list rather than any header
        // lines.
        if (doc == null){
            return lines;
        }
        
        //Adding entries to array
        NodeList licenseAll = doc.getElementsByTagName("license");
        // Only the first license element is read; its subject, licid and version attributes become
        // the three header lines, followed by a blank separator line.
        lines.add("License for " + ((Element)licenseAll.item(0)).getAttribute("subject"));
        lines.add("License key: "      + ((Element)licenseAll.item(0)).getAttribute("licid"));
        lines.add("Version: "          + ((Element)licenseAll.item(0)).getAttribute("version"));
        lines.add("");
        
        NodeList general = doc.getElementsByTagName("general");   
        // channels and speed are parsed as integers, and any value of zero or below is shown as
        // UNLIMITED; e.g. channels="4" gives "Number of channels: 4", and channels="0" gives
        // "Number of channels: UNLIMITED".
        if (Integer.parseInt(((Element)general.item(0)).getAttribute("channels")) > 0){
            lines.add("Number of channels: " + ((Element)general.item(0)).getAttribute("channels"));
        }
        else{
            lines.add("Number of channels: UNLIMITED");
        }
        if (Integer.parseInt(((Element)general.item(0)).getAttribute("speed")) > 0 ){
            lines.add("Channel speed: "    + ((Element)general.item(0)).getAttribute("speed"));
        }
        else{
            lines.add("Channel speed: UNLIMITED");
        }
        // Only the text -1 (case ignored) means no expiry; any other value, including an empty
        // one, is printed as it stands.
        if (((Element)general.item(0)).getAttribute("expires").equalsIgnoreCase("-1")){
            lines.add("Expires: NEVER");
        }
        else{
            lines.add("Expires: "          + ((Element)general.item(0)).getAttribute("expires"));
        }
        lines.add("");
        
        
        
        // Devices are numbered from 1 in document order, each followed by tab-indented type and id
        // lines; with no device elements a single line says any device is allowed.
        NodeList devices = doc.getElementsByTagName("device"); 
        if (devices.getLength() > 0){
            lines.add("Device(s) included in the license: ");
            for (int i=0; i<devices.getLength(); i++) {
                lines.add("Device " + (i+1) + ":");
                Node device = devices.item(i); 
                String type = ((Element)device).getAttribute("type");
                String id = ((Element)device).getAttribute("id");
                lines.add("\tType: " + type);
                lines.add("\tID: " + id);
            }
        } else{
            // The embedded newline makes this entry end in a line break, in addition to the blank
            // entry added next.
            lines.add("  Device: ANY\n");
        }
        
        lines.add("");
        
        
        
        // Same layout as the device block, using each voice's name and vendor.
        NodeList voices = doc.getElementsByTagName("voice"); 
        if (voices.getLength() > 0){
            lines.add("Voice(s) included in the license: ");
            for (int i=0; i<voices.getLength(); i++) {
                lines.add("Voice " + (i+1) + ":");
                Node voice = voices.item(i); 
                String name = ((Element)voice).getAttribute("name");
                String vendor = ((Element)voice).getAttribute("vendor");
                lines.add("\tName: " + name);
                lines.add("\tVendor: " + vendor);
            }
        } else{
            lines.add("  Voices: ANY\n");
        }
        
        return lines;
    }

    //populates the list of TableEntries with the entries from the current dictionary file
    public ArrayList<TableEntry> populateDictionary(String path, String voiceDictionaryType) {
        // Collects error text while reading so that at most one popup is shown, at the end.
        String popupString = "";
        ArrayList<TableEntry> dictEntries = new ArrayList<>();
        
        String dictType = "";
        // Only "IVONA" (any case) selects the quoted format; "rspeak", an empty string and any
        // other value all fall back to the tab format.
        if (voiceDictionaryType.equalsIgnoreCase("rspeak") || voiceDictionaryType.equalsIgnoreCase("")){
            dictType = "rSpeak";
        }
        else if (voiceDictionaryType.equalsIgnoreCase("IVONA")){
            dictType = "IVONA";
        }
        else{
            dictType = "rSpeak";
        }
        
        TableEntry entry = null;
        // Supplies entityDecode for the rSpeak text fields.
        Util util = new Util();
            
        try {
            FileInputStream fstream = new FileInputStream(path);
            // The file is read as UTF-8, the same charset saveEntry and removeEntry write with.
            InputStreamReader reader = new InputStreamReader(fstream, Charset.forName("UTF-8"));
            BufferedReader br = new BufferedReader(reader);
            //loops through the selected file
            String str = br.readLine();
            // An empty file returns an empty list with no popup.
            if (str == null){
                br.close();
                return dictEntries;
            }
                
            
            // A do-while, because the first line was already read for the empty check; the loop
            // condition reads each following line.
            do 
            {
                if (dictType.equalsIgnoreCase("rSpeak")){
                    int tabIndex = str.indexOf("\t");
                    // The second search starts just past the first tab; with no tab at all both
                    // indexes are -1 and the line falls to the plain branch.
                    int secondTabIndex = str.indexOf("\t",str.indexOf("\t")+1);
                    entry = null;
                    // The check ignores case, so a line starting with lowercase "x" is also parsed
                    // but gets "" as its flag. Such lines need two tabs; a line such as
                    // "Xylophone" without them is kept whole like any other line. Text is shown as
                    // typed: the entities that saving adds are decoded, and a To value with markup
                    // was saved as it is.
                    if (!str.equalsIgnoreCase("") && str.substring(0, 1).equalsIgnoreCase("X") && !str.startsWith("#") && secondTabIndex != -1){    
                        String to = str.substring(secondTabIndex + 1, str.length());
                        // Worked example: "X1\tcat\tkitty" gives flag "X", order "1", translate
                        // "cat" and to "kitty". The order is all text between the flag character
                        // and the first tab, so it may be empty or several characters long.
                        entry = new TableEntry(str.substring(0, 1).equals("X") ? "X" : "" 
                                             , str.substring(1, tabIndex)
                                             , util.entityDecode(str.substring(tabIndex + 1, secondTabIndex))
                                             , to.contains("<") ? to : util.entityDecode(to));
                    }

                    else{
                        // Any other line, including blank lines and # comments, is kept whole in
                        // the translate column so that every file line still yields exactly one
                        // entry.
                        entry = new TableEntry("", ""
                                            , str
                                            , "");
                    }                    
                    dictEntries.add(entry);
                    // With debugLevel 2 or more, each parsed entry is printed.
                    if (Main.debugLevel > 1){
                        System.out.println("first: " + entry.getCaseSensitive() + entry.getOrder() + " || second: " + entry.getTranslate() + " || third: " + entry.getTo());
                    }
                }
                else if (dictType.equalsIgnoreCase("IVONA")){
                    // quotation is true between an opening and a closing quote. space becomes true
                    // once a space or tab is seen outside quotes, after which a closed quoted
                    // field goes to to instead of translate.
                    boolean quotation = false;
                    boolean space = false;
                    if (!str.equalsIgnoreCase("") && !str.startsWith("#")){
                        String translate = "";
                        String to = "";
                        char previousChar = Character.MIN_VALUE;
                        int index = 0;

                        // A StringBuilder is used because escaped quotes are removed in place
                        // while scanning.
                        StringBuilder sb = new StringBuilder(str); 
                        char currentChar;

                        // Worked example: the line "big cat" "kitty" (quotes included) closes "big
                        // cat" into translate, then, after the space, closes "kitty" into to. The
                        // unquoted line cat kitty takes "cat" at the first space and "kitty" from
                        // the end-of-line step.
                        for (int i = 0; i < sb.length(); i++) {
                            boolean end = i == sb.length() - 1;
                            currentChar = sb.charAt(i);
                            if (currentChar == '"') {
                                //escaped quotation mark: drop the backslash and keep the quote as text
                                if (previousChar == '\\') {
                                    sb.deleteCharAt(i - 1);
                                    // The buffer shrank by one, so the index is stepped back and
                                    // the next iteration lands on the character after the quote.
                                    i--;
                                    continue;
                                }
                                if (quotation) {
                                    quotation = false;
                                    if (space) {
                                        to = sb.substring(index, i);
                                    } else {
                                        translate = sb.substring(index, i);
                                    }
                                } else {
                                    quotation = true;
                                    index = i + 1;
                                }
                            } 
                            else if (currentChar == ' ' || currentChar == '\t') {
                                // Spaces and tabs inside quotes belong to the field; continue also
                                // skips the previousChar update and the end-of-line step for this
                                // character.
                                if (quotation) {
                                    continue;
                                }
                                space = true;
                                // Only the first unquoted word becomes translate; a translate
                                // already taken from a quoted field is kept.
                                if ("".equals(translate)) {
                                    translate = sb.substring(index, i);
                                }
                                index = i + 1;
                            }
                            // At the last character, if to is still empty and the preceding
                            // character is not a quote, everything from the last separator through
                            // this character becomes to. A single word with no separator, e.g.
                            // cat, therefore ends up in to with an empty translate.
                            if (end && "".equals(to) && previousChar != '"') {
                                to = sb.substring(index, i + 1);
                            }
                            previousChar = currentChar;
                        }
                        
                        // Each non-comment line adds one entry, even when both fields stay empty.
                        entry = new TableEntry("", "", translate, to);
                        dictEntries.add(entry);
                        if (Main.debugLevel > 1){
                            System.out.println("Type: IVONA \n  || Translate: " + entry.getTranslate() + " || To: " + entry.getTo());
                        }
                    }
                    else{
                        //IVONA entries don't contain case_sensitive or order-flags so those are defaulted to ""
                        entry = new TableEntry("", "", str, "");
                        dictEntries.add(entry);
                    }                    
                }
                else {
                    br.close();
                    return dictEntries;
                }
            } while ((str = br.readLine()) != null); 
                
            br.close();
        } catch (FileNotFoundException ex) {
            // A missing file is not an error to the caller: it is created empty, the popup text is
            // replaced with a notice, and the empty list is returned.
            popupString += "Couldn't find dictionary file. " + new File(path).getAbsolutePath() + "\nException: " + ex.getMessage() + "\n";
            File file = new File(path);
            // If the path exists but couldn't be opened, only the not-found text is shown.
            if (!file.exists()){
                try {
                    file.createNewFile();
                    popupString = "Lexicon for the selected voice did not exist so it has now been created in " + new File(path).getAbsolutePath();
                } catch (IOException ex1) {
                    // On creation failure, the not-found and creation messages are shown together.
                    popupString += "Couldn't create new dictionary file. " + new File(path).getAbsolutePath() + "\nException: " + ex1.getMessage();
                    if (Main.debugLevel > 0){
                        System.out.println(ex1.getMessage());
                    }
                }
            }
        }catch(IOException ex) {
            popupString += "ERRORCouldn't read from dictionary file. " + new File(path).getAbsolutePath() + "\nException: " + ex.getMessage();
            if (Main.debugLevel > 0){
                System.out.println(ex.getMessage());
            }
        }
        
        if (!popupString.equals("")){
            //If Error messages to display, it will show them to the user
            new PopupDialog(primaryStage, popupString, "Close");
        }
        
        // After a read error the list holds the lines parsed before it.
        return dictEntries;
    }

    //method for saving the entry to dictionary file
    public boolean saveEntry(String path, int lineNumber, String tableRow) {
        // Replaces the zero-based line lineNumber with tableRow by rebuilding the whole file in
        // memory and writing it back; returns true on success and false after showing a popup.
        try {
            File file = new File(path);
            FileInputStream fstream = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(fstream, Charset.forName("UTF-8"));
            BufferedReader br = new BufferedReader(reader);
            
            String wholeFile = "";
            for (int currLine = 0; currLine < lineNumber; currLine++){
                // A blank row that was never saved has no line yet: it is kept as an empty line.
                wholeFile += Objects.toString(br.readLine(), "");
                // Every line, the last included, ends with the platform separator, so the original
                // line endings are replaced and the file always ends with one.
                wholeFile += System.getProperty("line.separator");
            }
            wholeFile += tableRow;
            wholeFile += System.getProperty("line.separator");
            
            // Reads and drops the line being replaced; at end of file this returns null and
            // nothing is lost.
            br.readLine();
            
            String line;
            while ((line = br.readLine()) != null) {
                wholeFile += line;
                wholeFile += System.getProperty("line.separator");
            }
            
            br.close();
            
            // The reader is closed and the full content held in memory before this stream
            // truncates the same file.
            FileOutputStream fos = new FileOutputStream(path);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, Charset.forName("UTF-8")));
            
            bw.write(wholeFile);
            
            bw.close();
            
        } catch (FileNotFoundException ex) {
            File file = new File(path);
            if (!file.exists()){
                try {
                    file.createNewFile();
                    // After creating the empty file, the method calls itself once more, which pads
                    // with empty lines up to the row.
                    return saveEntry(path, lineNumber, tableRow);
                } catch (IOException ex1) {
                    new PopupDialog(primaryStage, "Couldn't find dictionary file, tried to create a new dictionary file but failed that to. No rules were saved. \n" + new File(path).getAbsolutePath() + "\nException: " + ex1.getMessage(), "Close");
                    if (Main.debugLevel > 0){
                        System.out.println(ex1);
                    }
                    return false;
                }
            }
            // The file is there but can't be opened.
            new PopupDialog(primaryStage, "Couldn't save the rule to dictionary. " + file.getAbsolutePath() + "\nException: " + ex.getMessage(), "Close");
            return false;
        }catch(IOException ex) {
            // Any other I/O failure leaves the user a popup and the caller false.
            new PopupDialog(primaryStage, "Couldn't save the rule to dictionary. " + new File(path).getAbsolutePath() + "\nException: " + ex.getMessage(), "Close");
            if (Main.debugLevel > 0){
                System.out.println(ex);
            }
            return false;
        }
        return true;
    }
    
    //method for removing the selected entry from dictionary file
    public boolean removeEntry(String path, int lineNumber) {
        // Same rebuild as saveEntry but with no replacement written, so the line at lineNumber is
        // dropped and later lines move up by one; e.g. a, b, c with index 1 becomes a, c.
        try {
            File file = new File(path);
            FileInputStream fstream = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(fstream, Charset.forName("UTF-8"));
            BufferedReader br = new BufferedReader(reader);
            
            String wholeFile = "";
            for (int currLine = 0; currLine < lineNumber; currLine++){
                // A blank row that was never saved has no line yet: it is kept as an empty line.
                wholeFile += Objects.toString(br.readLine(), "");
                wholeFile += System.getProperty("line.separator");
            }
            
            br.readLine();
            
            String line;
            while ((line = br.readLine()) != null) {
                wholeFile += line;
                wholeFile += System.getProperty("line.separator");
            }
            
            br.close();
            
            FileOutputStream fos = new FileOutputStream(path);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, Charset.forName("UTF-8")));
            
            bw.write(wholeFile);
            
            bw.close();
            
        } catch (FileNotFoundException ex) {
            // Unlike saveEntry, a missing file is reported and not created.
            new PopupDialog(primaryStage, "Dictionary file wasn't found, can't remove rule" + new File(path).getAbsolutePath() + "\nException: " + ex.getMessage(), "Close");
            if (Main.debugLevel > 0){
                System.out.println(ex);
            }
            return false;
        }catch(IOException ex) {
            new PopupDialog(primaryStage, "Couldn't remove the rule from dictionary file. " + new File(path).getAbsolutePath() + "\nException: " + ex.getMessage(), "Close");
            if (Main.debugLevel > 0){
                System.out.println(ex);
            }
            return false;
        }
        return true;
    }

    /**
     * Overwrites the whole file with text as UTF-8; nothing is merged with the old content, so
     * text must already hold every rule.
     */
    public boolean saveIvonaDict(String path, String text) {
        try {
            // Opening the stream truncates any existing file before text is written.
            FileOutputStream fos = new FileOutputStream(path);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, Charset.forName("UTF-8")));
            
            bw.write(text);
            
            bw.close();
            
        } catch (FileNotFoundException ex) {
            File file = new File(path);
            if (!file.exists()){
                try {
                    file.createNewFile();
                    // After creating the file, the write is retried once through a recursive call.
                    return saveIvonaDict(path, text);
                } catch (IOException ex1) {
                    new PopupDialog(primaryStage, "Couldn't find dictionary file, tried to create a new dictionary file but failed that to. No rules were saved. \n" + new File(path).getAbsolutePath() + "\nException: " + ex1.getMessage(), "Close");
                    if (Main.debugLevel > 0){
                        System.out.println(ex1);
                    }
                    return false;
                }
            }
            // The file is there but can't be opened.
            new PopupDialog(primaryStage, "Couldn't save the rule to dictionary. " + file.getAbsolutePath() + "\nException: " + ex.getMessage(), "Close");
            return false;
        }catch(IOException ex) {
            new PopupDialog(primaryStage, "Couldn't save the rule to dictionary. " + new File(path).getAbsolutePath() + "\nException: " + ex.getMessage(), "Close");
            if (Main.debugLevel > 0){
                System.out.println(ex);
            }
            return false;
        }
        return true;
    }
}
