/*
 * Independent helpers: a platform label built from os.name, validation of three-digit order
 * numbers, escaping and unescaping of five XML special characters, and listing the plain file
 * names in a directory. They share no state and are tied together only by their debug printing
 * through Main.debugLevel, so they can be called in any order.
 */
package PelviVan;

import java.io.File;
import java.util.ArrayList;

public class Util {

    /**
     * Prefixes the platform family to os.name: "Linux" gives "linux Linux", "Windows 10" gives
     * "windows Windows 10" and "Mac OS X" gives "mac OS X Mac OS X".
     */
    public String determineOS() {
        String serverOS = System.getProperty("os.name");
        if (serverOS.toLowerCase().indexOf("windows") != -1) {
            serverOS = "windows " + System.getProperty("os.name");
        } else if (serverOS.toLowerCase().indexOf("mac") != -1) {
            serverOS = "mac OS X " + System.getProperty("os.name");
        } else {
            serverOS = serverOS.toLowerCase() + " " + System.getProperty("os.name");
        }
        if (Main.debugLevel > 0) {
            System.out.println("os is set to: " + serverOS);
        }
        return serverOS;

    }

    /**
     * Uses decimal digits.
     */
    public boolean isOrderNumber(String input) {
        return isOrderNumber(input, 10);
    }

    // accepts only three digits that are not all zero
    public boolean isOrderNumber(String input, int radix) {
        if (input.isEmpty()) {
            return false;
        }
        if (input.length() != 3) {
            return false;
        }

        int justZeroCount = 0;

        for (int i = 0; i < input.length(); i++) {
            // Character.digit returns -1 for a character that is not valid in the radix, so with
            // radix 16 "0a1" passes while "1g2" fails.
            if (Character.digit(input.charAt(i), radix) < 0)
                return false;
            if (input.charAt(i) == '0') {
                justZeroCount = justZeroCount + 1;
            }
        }

        // Only the all-zero value is refused: "007" and "100" pass, while "000" fails.
        if (justZeroCount == 3) {
            return false;
        }

        return true;
    }

    //to escape special chars like >, <, ", & and '
    public String entityEncode(String inputString) {
        // Each input character is handled once, so an existing "&amp;" becomes "&amp;amp;".
        StringBuffer buf = new StringBuffer();
        char c;
        for (int i = 0; i < inputString.length(); i++) {
            c = inputString.charAt(i);
            if (c == '&') {
                buf.append("&amp;");
            } else if (c == '\"') {
                buf.append("&quot;");
            } else if (c == '<') {
                buf.append("&lt;");
            } else if (c == '>') {
                buf.append("&gt;");
            } else if (c == '\'') {
                buf.append("&apos;");
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Turns the five entities back into characters and leaves any other '&' unchanged. It makes
     * one pass only, so "&amp;lt;" becomes "&lt;", which lets it undo entityEncode exactly.
     */
    public String entityDecode(String inputString) {
        StringBuffer buf = new StringBuffer();
        char c;
        for (int i = 0; i < inputString.length(); i++) {
            c = inputString.charAt(i);
            if (c == '&') {
                // Each skip is the entity length minus one, because the loop adds one more. For
                // example, "&lt;" is 4 characters, so i + 3.
                if (inputString.startsWith("&lt;", i)) {
                    buf.append("<");
                    i = i + 3;
                } else if (inputString.startsWith("&gt;", i)) {
                    buf.append(">");
                    i = i + 3;
                } else if (inputString.startsWith("&quot;", i)) {
                    buf.append("\"");
                    i = i + 5;
                } else if (inputString.startsWith("&apos;", i)) {
                    buf.append("'");
                    i = i + 5;
                } else if (inputString.startsWith("&amp;", i)) {
                    buf.append("&");
                    i = i + 4;
                } else {
                    buf.append(c);
                }
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Returns the bare names, not paths, of the regular files directly in the directory;
     * subdirectories are skipped, not searched. The order is whatever listFiles gives, which is
     * not guaranteed.
     */
    public ArrayList<String> getFilesFromDir(File directory) {
        ArrayList<String> filesInDir = new ArrayList<String>();
        File[] files = directory.listFiles();
        for (File file : files) {
            if (file.isFile()) {
                // A debug level above 1 prints each name, while a level above 0 prints only the
                // total.
                if (Main.debugLevel > 1) {
                    System.out.println(file.getName());
                }
                filesInDir.add(file.getName());
            }
        }
        if (Main.debugLevel > 0) {
            System.out.println("Found " + filesInDir.size() + " files in current directory.");
        }
        return filesInDir;
    }
}
