package de.seldelia.idm.ssh.service.gui.impl;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A table model in front of another one, which it shows unchanged; gives access to the model it
 * wraps.
 */
public class TableSorter extends AbstractTableModel {

    private final TableModel tableModel;

    public TableSorter(TableModel tableModel) {
        this.tableModel = tableModel;
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    @Override
    public int getRowCount() {
        return tableModel.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return tableModel.getColumnCount();
    }

    @Override
    public Object getValueAt(int row, int column) {
        return tableModel.getValueAt(row, column);
    }
}
