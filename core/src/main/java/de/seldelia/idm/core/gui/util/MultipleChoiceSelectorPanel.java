/*
 * Builds a panel with a message above a combo box of string choices and returns the chosen item as
 * text. The constructor stores the help id and message, builds and lays out the components, then
 * fills the combo box from the choices and preselects the first one. The choices must hold at
 * least one entry, since setSelectedIndex(0) on an empty model throws IllegalArgumentException.
 * getHelpCtx gives the help id to the platform help system.
 */
package de.seldelia.idm.core.gui.util;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import org.apache.commons.lang3.StringUtils;
import org.openide.util.HelpCtx;

/**
 * Panel allows to select an item from a list of several items.
 */
public class MultipleChoiceSelectorPanel extends JPanel implements HelpCtx.Provider {
    
    /**
     * Holds the choices in the order given, so index 0 is the first vararg.
     */
    private DefaultComboBoxModel model = null;
    private final String message;
    private String helpId;
    
    private JComboBox choiceCB;
    private JLabel messageLbl;

    
    // -------------------------------------------------
    // Management
    // -------------------------------------------------

    public MultipleChoiceSelectorPanel(String helpId, String message, String... choices) {
        this.helpId = helpId;
        // Must be set before initComponents, which reads message to build the label.
        this.message = message;
        
        // create GUI components
        initComponents();

        // set data
        model = new DefaultComboBoxModel(choices);
        choiceCB.setModel(model);
        choiceCB.setSelectedIndex(0);
    }

    @Override
    public HelpCtx getHelpCtx() {
        // With no help id the panel offers no help context.
        if (helpId == null) {
            return null;
        }
        return new HelpCtx(helpId);
    }

    public String getSelection() {
        // getSelectedItem is null only when nothing is selected, and then the method returns null
        // as well.
        Object selected = choiceCB.getSelectedItem();
        if (selected != null) {
            return selected.toString();
        }
        return null;
    }

    
    // -------------------------------------------------
    // GUI
    // -------------------------------------------------

    private void initComponents() {
        messageLbl = new MultilineLabel(message);
        choiceCB = new JComboBox();

        // Sends the message through MultilineLabel.setText again, so line breaks become HTML
        // breaks.
        messageLbl.setText(message);
        
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Both components share one column between the container gaps; the combo box has a minimum
        // width of 0 and a preferred width of 326, and grows with the panel.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(messageLbl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(choiceCB, GroupLayout.Alignment.TRAILING, 0, 326, Short.MAX_VALUE)
                )
                
                .addContainerGap()
            )
        );
        // The label takes any extra height, and the combo box keeps its preferred height below an
        // unrelated gap.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                
                .addComponent(messageLbl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                
                .addComponent(choiceCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                
                .addContainerGap()
            )
        );

    }
    
    private class MultilineLabel extends JLabel {
        public MultilineLabel(String text) {
            super(text);
        }

        @Override
        public void setText(String text) {
            // A null text throws NullPointerException here. Example: "a\nb" becomes
            // "<html>a<br>b</html>", which JLabel shows on two lines.
            if (text.contains("\n")) {
                text = "<html>" + StringUtils.replace(text, "\n", "<br>") + "</html>";
            }
            super.setText(text);
        }
    }
}
