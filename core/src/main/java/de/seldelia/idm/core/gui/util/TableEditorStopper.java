package de.seldelia.idm.core.gui.util;

import javax.swing.JTable;

/**
 * Makes a table end its cell editing when it loses the focus.
 */
public final class TableEditorStopper {

    private TableEditorStopper() {
    }

    public static void ensureEditingStopWhenTableLosesFocus(JTable table) {
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }
}
