package logic;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * Directory chooser shown inside the "Select Directory" dialog
 */
public class JFileChooserMV extends JFileChooser {

    public JFileChooserMV() {
        setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // The enclosing dialog's OK and Cancel decide, so the chooser shows no buttons of its own.
        setControlButtonsAreShown(false);
    }

    // The directory in the chooser's name field (typed, or filled in by a click on a folder),
    // relative to the one shown; else the chosen directory, or the one shown.
    public File getSelection() {
        // Only the basic UI family exposes the name field. Under other UIs, name is null and the
        // selection is used instead.
        String name = getUI() instanceof BasicFileChooserUI ? ((BasicFileChooserUI) getUI()).getFileName() : null;
        if (name != null && !name.trim().isEmpty()) {
            File named = new File(name.trim());
            // A relative name is resolved against the shown directory: "runs" typed while /data is
            // shown gives /data/runs.
            return named.isAbsolute() ? named : new File(getCurrentDirectory(), name.trim());
        }
        return getSelectedFile() != null ? getSelectedFile() : getCurrentDirectory();
    }
}
