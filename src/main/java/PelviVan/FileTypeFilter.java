package PelviVan;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for one extension, for example ".wav". Folders stay visible so the user can
 * browse.
 */
public class FileTypeFilter extends FileFilter {

    private String extension;
    private String description;

    public FileTypeFilter(String extension, String description) {
        this.extension = extension;
        this.description = description;
    }

    @Override
    public boolean accept(File file) {
        return file.isDirectory() || file.getName().endsWith(extension);
    }

    @Override
    public String getDescription() {
        return description;
    }
}
