/*
 * Holds host and port rows as two parallel lists that must keep the same length and order, since a
 * row is the pair at one index. Editors and DropTableListener change rows through the
 * ManageableTableModel methods, which fire table events. addElement, addDefaultElement,
 * removeElement and clear change the lists without firing any event, so the view is not told of
 * those changes. New rows start with an empty host and port 22.
 */
package de.seldelia.idm.ssh.service.gui.impl;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import org.openide.util.NbBundle;

public class SSHPortForwardingTableModel extends AbstractTableModel implements ManageableTableModel {

    private final String[] columnNames = {
        NbBundle.getMessage(SSHPortForwardingTableModel.class, "table.header.host"),
        NbBundle.getMessage(SSHPortForwardingTableModel.class, "table.header.port")};
    private ArrayList<String> remoteHost = new ArrayList<String>();
    private ArrayList<Integer> remotePort = new ArrayList<Integer>();
    
    /**
     * Same as addElement: no separate list of defaults is kept, so a default row is an ordinary
     * row.
     */
    public void addDefaultElement(String remoteHost, int remotePort) {
        this.remoteHost.add(remoteHost);
        this.remotePort.add(remotePort);
    }

    public void addElement(String remoteHost, int remotePort) {
        this.remoteHost.add(remoteHost);
        this.remotePort.add(remotePort);
    }

    @Override
    public void addNewElement() {
        remoteHost.add("");
        remotePort.add(22);
        fireTableDataChanged();
    }

    @Override
    public void addNewElementAt(int row) {
        remoteHost.add(row, "");
        remotePort.add(row, 22);
        fireTableDataChanged();
    }

    @Override
    public void clear() {
        remoteHost.clear();
        remotePort.clear();
    }

    /**
     * Nothing to do, since defaults are not stored apart from the rows.
     */
    @Override
    public void clearDefaults() {
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public Object getDefaultValueAt(int rowIndex, int columnIndex) {
        //no separate defaults are kept, the current value is returned
        return getValueAt(rowIndex, columnIndex);
    }

    @Override
    public int getRowCount() {
        return remoteHost.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Rows out of range, and any column other than 0 or 1, give an empty string instead of an
        // exception.
        if (rowIndex >= getRowCount() || rowIndex < 0) {
            return "";
        }
        Object result = "";
        switch (columnIndex) {
            case 0: //host
                result = remoteHost.get(rowIndex);
                break;
            case 1: //port
                result = remotePort.get(rowIndex);
                break;
        }
        return result;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    @Override
    public void moveTo(int from, int to) {
        // Takes the row out and puts it in at the new position; the rows in between shift by one.
        remoteHost.add(to, remoteHost.remove(from));
        remotePort.add(to, remotePort.remove(from));
        fireTableDataChanged();
    }

    public void removeElement(String remoteHost, int remotePort) {
        // Removes the first row with this host and port, host and port at the same index.
        for (int row = 0; row < this.remoteHost.size(); row++) {
            // The == unboxes the stored Integer, so ports compare by value.
            if (this.remoteHost.get(row).equals(remoteHost) && this.remotePort.get(row) == remotePort) {
                this.remoteHost.remove(row);
                this.remotePort.remove(row);
                return;
            }
        }
    }

    @Override
    public void removeElementAt(int rowIndex) {
        remoteHost.remove(rowIndex);
        remotePort.remove(rowIndex);
        fireTableDataChanged();
    }

    @Override
    public void removeLast() {
        // On an empty table size() - 1 is -1, and ArrayList.remove then throws
        // IndexOutOfBoundsException.
        remoteHost.remove(remoteHost.size() - 1);
        remotePort.remove(remotePort.size() - 1);
        fireTableDataChanged();
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // A rowIndex equal to the row count is let through and appends. For example, with 3 rows,
        // setValueAt("h", 3, 0) adds a fourth host, and the lists differ in length until a port is
        // set at index 3 too.
        if (rowIndex > getRowCount()) {
            return;
        }
        if (aValue == null) {
            aValue = "";
        }
        switch (columnIndex) {
            case 0: //host
                if (remoteHost.size() == rowIndex) {
                    remoteHost.add(aValue.toString());
                } else {
                    remoteHost.set(rowIndex, aValue.toString());
                }
                break;
            case 1: //port
                int port;
                try {
                    port = Integer.parseInt(aValue.toString());
                } catch (NumberFormatException ex) {
                    // A port that is not a number is refused: the cell keeps its value, and no
                    // event is fired.
                    return;
                }
                if (remotePort.size() == rowIndex) {
                    remotePort.add(port);
                } else {
                    remotePort.set(rowIndex, port);
                }
                break;
        }
        // Only this one cell is reported, while the row operations fire a full data change.
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    @Override
    public boolean validate(int row, int column) {
        // Every cell is accepted; validateAll likewise returns true without looking at the rows.
        return true;
    }

    @Override
    public boolean validateAll() {
        return true;
    }
}
