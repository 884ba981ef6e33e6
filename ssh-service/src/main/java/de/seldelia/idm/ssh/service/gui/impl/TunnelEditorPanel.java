/*
 * Swing panel that edits a list of SSH tunnels as a two-column table of address and port, with "+"
 * and "-" buttons and a red message label. setValues parses strings and adds them as rows, and
 * getValues joins each row back into "address:port". Every table model change fires
 * PROP_DATA_CHANGED and rechecks all rows with ParseUtil. If a PropertyEnv is given, the panel
 * marks it invalid while any row fails that check. When the env reports STATE_VALID, the current
 * values are written into the PropertyEditorSupport.
 */
package de.seldelia.idm.ssh.service.gui.impl;

import de.seldelia.idm.core.gui.util.TableEditorStopper;
import de.seldelia.idm.ssh.service.util.ParseUtil;

import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditorSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.openide.explorer.propertysheet.PropertyEnv;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/** Implements the GUI for handling tunnel editing.
 *
 */
public class TunnelEditorPanel extends JPanel implements TableModelListener, PropertyChangeListener, HelpCtx.Provider {

    /** Property names. */
    public static final String PROP_DATA_CHANGED = "data_changed";
    private SSHPortForwardingTableModel model;
    /**
     * Rows rejected by the latest check; the label shows only the first of them.
     */
    private List<String> invalidURL = new ArrayList<String>();
    private PropertyEnv env;
    private PropertyEditorSupport editor;

    /**
     * The model is taken from the table that initComponents creates, so this order is required.
     * The panel listens to that model before env is set, so checks made during construction leave
     * the env untouched.
     */
    private TunnelEditorPanel() {
        this.initComponents();
        TableEditorStopper.ensureEditingStopWhenTableLosesFocus(tunnelTable);
        model = (SSHPortForwardingTableModel) tunnelTable.getModel();
        model.addTableModelListener(this);
        infoLbl.setText("");
    }

    /**
     * Either argument may be null. A non-null env starts in STATE_NEEDS_VALIDATION and is watched
     * for state changes, which propertyChange handles.
     */
    public TunnelEditorPanel(PropertyEnv env, PropertyEditorSupport editor) {
        this();
        this.env = env;
        this.editor = editor;
        if (this.env != null) {
            this.env.setState(PropertyEnv.STATE_NEEDS_VALIDATION);
            this.env.addPropertyChangeListener(this);
        }
    }

    /** Generate a list of strings from all values in the table.
     * 
     * @return the table rows in the format address:port
     */
    public Collection<String> getValues() {
        // One builder is reused for every row and cleared after each one. A row ("u@h", 22) yields
        // "u@h:22".
        ArrayList<String> tunnels = new ArrayList<String>();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < model.getRowCount(); i++) {
            // The casts assume column 0 holds a String and column 1 an Integer.
            String address = (String) model.getValueAt(i, 0);
            Integer port = (Integer) model.getValueAt(i, 1);
            builder.append(address);
            builder.append(":");
            builder.append(port);
            tunnels.add(builder.toString());
            builder.delete(0, builder.length());
        }

        return tunnels;
    }

    /** Display tunnels in the editor.
     * 
     * @param addresses Collection of {@link String}s of the format user:password@host:port or
     * user:password@host.
     */
    public void setValues(Collection addresses) {
        // New rows are appended after the existing ones, because the model is not cleared first.
        // For example, "u:p@h:2222" becomes the row ("u@h", 2222): the address keeps user and
        // host, and the port goes to its own column.
        ParseUtil util = new ParseUtil();
        StringBuilder builder = new StringBuilder();

        invalidURL.clear();
        for (Object o : addresses) {
            String address = o.toString();
            try {
                util.parseURLElements(address);
                builder.append(util.getUser());
                String password = null;
                if (password != null && password.length() > 0) {
                    builder.append(":");
                    builder.append(password);
                }
                builder.append("@");
                builder.append(util.getHost());

                model.addDefaultElement(builder.toString(), util.getPort());
                builder.delete(0, builder.length());
            } catch (Exception e) {
            } finally {
                // Runs after every address, including one that failed to parse. Such an address is
                // dropped without a row or a message, because the exception is swallowed.
                this.checkForInvalidURLs();
            }
        }
    }

    /**
     * Rebuilds the strings from the table rather than from the values passed in, so rows edited or
     * added in the table are checked too. A blank row from "+" becomes ":22". That string has
     * neither "@" nor an http(s) prefix, so ParseUtil throws and the row is listed as invalid.
     */
    private void checkForInvalidURLs() {
        invalidURL.clear();
        Collection<String> values = getValues();
        ParseUtil util = new ParseUtil();

        String msg;
        for (String value : values) {
            try {
                util.parseURLElements(value);
                if (util.getPassword() != null) {
                    invalidURL.add(value);
                }
            } catch (IllegalArgumentException ex) {
                invalidURL.add(value);
            }
        }

        // With no invalid rows, only STATE_INVALID is reset to STATE_NEEDS_VALIDATION. A state of
        // STATE_VALID is left as it is.
        if (!invalidURL.isEmpty()) {
            msg = NbBundle.getMessage(TunnelEditorPanel.class, "TunnelEditorPanel.error.invalidURL");
            infoLbl.setText(msg + " " + invalidURL.get(0));
            if (env != null) {
                env.setState(PropertyEnv.STATE_INVALID);
            }
        } else {
            infoLbl.setText("");
            if (env != null && env.getState().equals(PropertyEnv.STATE_INVALID)) {
                env.setState(PropertyEnv.STATE_NEEDS_VALIDATION);
            }
        }
    }

    public int getTableSize() {
        return model.getRowCount();
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        // The old and new values differ, so the event is delivered every time. Listeners cannot
        // tell what changed from it.
        firePropertyChange(PROP_DATA_CHANGED, 0, 1);
        this.checkForInvalidURLs();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        tablePane = new javax.swing.JScrollPane();
        tunnelTable = new javax.swing.JTable();
        jPanel1 = new javax.swing.JPanel();
        addButton = new javax.swing.JButton();
        removeButton = new javax.swing.JButton();
        infoLbl = new javax.swing.JLabel();

        setLayout(new java.awt.BorderLayout());

        tunnelTable.setModel(new de.seldelia.idm.ssh.service.gui.impl.SSHPortForwardingTableModel());
        // Column selection is allowed, but the column selection model set below permits only one
        // column at a time.
        tunnelTable.setColumnSelectionAllowed(true);
        tunnelTable.setDragEnabled(true);
        tunnelTable.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        DropTargetListener dtListener = new DropTableListener(tunnelTable);
        // The DropTarget binds itself to the table as its drop target, so no reference to it needs
        // to be kept.
        new DropTarget(tunnelTable, dtListener);
        tablePane.setViewportView(tunnelTable);
        tunnelTable.getColumnModel().getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);

        add(tablePane, java.awt.BorderLayout.CENTER);

        addButton.setText("+");
        addButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });

        removeButton.setText("-");
        removeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeButtonActionPerformed(evt);
            }
        });

        infoLbl.setForeground(new java.awt.Color(255, 0, 0));
        // Placeholder text for the form; the constructor clears it.
        infoLbl.setText("Error Message goes here");

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(addButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(removeButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(infoLbl)
                .addContainerGap(131, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(addButton)
                    .addComponent(removeButton)
                    .addComponent(infoLbl))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        add(jPanel1, java.awt.BorderLayout.PAGE_END);
    }

    private void addButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Adds a row with an empty address and port 22. This row counts as invalid until an
        // address with "@" is entered. The structure-changed event reaches tableChanged, which
        // rechecks the table.
        model.addDefaultElement("", 22);
        model.fireTableStructureChanged();
    }

    private void removeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Removes the selected row, or else the last row. On an empty table nothing is removed,
        // but the event still fires and the table is rechecked.
        int row = tunnelTable.getSelectedRow();
        if (row != -1) {
            model.removeElementAt(row);
        } else if (tunnelTable.getRowCount() > 0) {
            model.removeLast();
        }
        model.fireTableStructureChanged();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Values are written only when the env switches to STATE_VALID and an editor was supplied.
        // Other property changes are ignored.
        if (evt.getPropertyName().equals(PropertyEnv.PROP_STATE)) {
            if (evt.getNewValue().equals(PropertyEnv.STATE_VALID) && editor != null) {
                editor.setValue(this.getValues());
            }
        }
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("de.seldelia.idm.ssh.service.sshcfg");
    }
    private JButton addButton;
    private JLabel infoLbl;
    private JPanel jPanel1;
    private JButton removeButton;
    private JScrollPane tablePane;
    private JTable tunnelTable;
}
