package de.seldelia.idm.ssh.service.gui.impl;

/**
 * Row operations used by the editors and by DropTableListener. DropTableListener calls moveTo in
 * an order that only works if moveTo takes the row out and puts it in at the new position.
 */
public interface ManageableTableModel {

    /**
     * Add the default element to the end of table
     */
    public void addNewElement();

    /**
     * Add the default element to the given table model index
     *
     * @param row position to add a new element
     */
    public void addNewElementAt(int row);

    /**
     * Erase the complete table
     */
    public void clear();

    /**
     * Clear the table and add the defaults
     */
    public void clearDefaults();

    /**
     * Function to request the current column count
     *
     * @return the current count of columns
     */
    public int getColumnCount();

    /**
     * Return the default element at given position.
     */
    public Object getDefaultValueAt(int rowIndex, int columnIndex);

    /**
     * Function to request the current row count
     *
     * @return the current count of rows
     */
    public int getRowCount();

    /**
     * Giver the value on the requested row/column position
     */
    public Object getValueAt(int rowIndex, int columnIndex);

    /**
     * Move data on position from, to position to.
     *
     * @param from Old position.
     * @param to New position.
     */
    public void moveTo(int from, int to);

    /**
     * Remove element from table
     *
     * @param rowIndex Position to remove.
     */
    public void removeElementAt(int rowIndex);

    /**
     * Remove the last added element from the table
     */
    public void removeLast();

    /**
     * Set element/Object in table.
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex);

    /**
     * Do the check on the client site to determine if given row/column is valid
     * or not.
     *
     * @return true if element is valid
     */
    public boolean validate(int row, int column);

    /**
     * Do check on each value in the table
     */
    public boolean validateAll();
}
