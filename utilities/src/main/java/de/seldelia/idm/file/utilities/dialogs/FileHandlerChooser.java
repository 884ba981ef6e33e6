/*
 * Builds a JGoodies form panel that lists the given handlers by name as radio buttons in one
 * ButtonGroup, below two bundle messages. The first button starts selected. getSelectedHandler
 * maps the selected button's text back to a handler in the same list, so the list passed to the
 * constructor drives both the buttons and the lookup.
 */
package de.seldelia.idm.file.utilities.dialogs;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.seldelia.idm.file.utilities.IDMOpenFileImpl;
import de.seldelia.idm.file.utilities.interfaces.OpenFileHandler;

import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import org.openide.util.NbBundle;

public class FileHandlerChooser extends PanelBuilder {

    private final CellConstraints cc = new CellConstraints();
    private final ButtonGroup btnGroup = new ButtonGroup();
    private List<OpenFileHandler> possibleHandlers;

    public FileHandlerChooser(List<OpenFileHandler> possibleHandlers) {
        // Column 2 grows between 3dlu margins; rows 2 and 4 hold the labels, and rows from 6
        // onward are appended per handler.
        super(new FormLayout(
                "3dlu, fill:default:grow, 3dlu",
                "3dlu, p, 3dlu, p, 3dlu"
                ));
        this.possibleHandlers = possibleHandlers;
        init();
    }

    private void init() {
        addLabel(NbBundle.getMessage(IDMOpenFileImpl.class, "MoreThanOneFile"), cc.xy(2, 2));
        addLabel(NbBundle.getMessage(IDMOpenFileImpl.class, "PleaseChooseHanlder"), cc.xy(2, 4));

        int rowOffset = 6;

        for (OpenFileHandler ofh : possibleHandlers) {
            getLayout().appendRow(RowSpec.decode("p"));
            getLayout().appendRow(RowSpec.decode("3dlu"));
            JRadioButton rdBtn = new JRadioButton(ofh.getName());
            btnGroup.add(rdBtn);
            // Wenn der erste Handler in der Liste ist, diesen als Standard-Selection setzen
            if (rowOffset == 6) {
                rdBtn.setSelected(true);
            }
            add(rdBtn, cc.xy(2, rowOffset));
            // Each handler adds a content row and a gap row, so with two handlers the buttons sit
            // in rows 6 and 8.
            rowOffset+=2;
        }
    }

    public OpenFileHandler getSelectedHandler() {
        Enumeration<AbstractButton> rdButtons = btnGroup.getElements();
        while(rdButtons.hasMoreElements()) {
            AbstractButton btn = rdButtons.nextElement();
            if (btn.isSelected()) {
                String chosenHandler = btn.getText();
                for (OpenFileHandler ofh: possibleHandlers) {
                    // Matching is by name, so among handlers sharing a name the first in the list
                    // is returned.
                    if (ofh.getName().equals(chosenHandler)) {
                        return ofh;
                    }
                }
            }
        }
        // Null when no button is selected, for example with an empty list.
        return null;
    }
}
