/*
 * Builds a three-row form of localized labels and fields for name, URL and version. It hands back
 * the entered name and URL trimmed, and the version as chosen in the combo box.
 */
package de.seldelia.idm.remote.server.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * Asks for the name, URL and version of a new server.
 */
public class AddServerPanel extends JPanel {

    private final JTextField nameField = new JTextField(30);
    private final JTextField urlField = new JTextField("https://", 30);
    private final JComboBox<String> versionBox;

    /**
     * @param versions the versions to choose from, the first one chosen
     */
    public AddServerPanel(List<String> versions) {
        super(new GridBagLayout());
        // An empty list gives an empty box, and getVersion then returns null.
        versionBox = new JComboBox<>(versions.toArray(new String[0]));
        addRow(0, "AddServerPanel.name.label", nameField);
        addRow(1, "AddServerPanel.url.label", urlField);
        addRow(2, "AddServerPanel.version.label", versionBox);
    }

    private void addRow(int row, String key, JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 8, 4, 8);
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        JLabel label = new JLabel();
        // Mnemonics reads a mnemonic marker out of the bundle text, and setLabelFor lets that
        // mnemonic move focus to the field.
        Mnemonics.setLocalizedText(label, NbBundle.getMessage(AddServerPanel.class, key));
        label.setLabelFor(field);
        add(label, c);
        // GridBagLayout copies the constraints on add, so changing fill and weight here affects
        // only the field. The field takes the extra width while the label keeps its size.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        add(field, c);
    }

    public String getServerName() {
        // A name of only blanks comes back as the empty string.
        return nameField.getText().trim();
    }

    public String getServerURL() {
        return urlField.getText().trim();
    }

    public String getVersion() {
        return (String) versionBox.getSelectedItem();
    }
}
