package de.seldelia.idm.ssh.service.gui.impl;

import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import javax.swing.JTable;

/**
 * Reorders the selected rows live while they are dragged over the table; a drop only ends the drag
 * state.
 */
public class DropTableListener implements DropTargetListener {
	
	private static final Logger log = Logger.getLogger(DropTableListener.class.getName());
	private JTable table;
	private ManageableTableModel tableModel;
	/**
	 * Holds the positions the dragged rows were moved to during the current drag; {-1} means
	 * nothing has been moved yet.
	 */
	private int[] last = new int[]{-1};
	private boolean dragging;

	public DropTableListener(JTable inputTable) {
		this.table = inputTable;
		try {
			// If the table uses a TableSorter, the model it wraps is used instead. Either way the
			// model must be a ManageableTableModel.
			tableModel = (ManageableTableModel) inputTable.getModel();
		} catch (ClassCastException ex) {
			tableModel = (ManageableTableModel) ((TableSorter) inputTable.getModel()).getTableModel();
		}

		//Make sure that, if at a later time, a new model is set for the table, still the correct model is used
		table.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if ("model".equals(evt.getPropertyName())) {
					try {
						tableModel = (ManageableTableModel) table.getModel();
					} catch (ClassCastException ex) {
						tableModel = (ManageableTableModel) ((TableSorter) table.getModel()).getTableModel();
					}
					log.fine("TableModel changed");
				}
			}
		});
	}
	
	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		dragging = true;
		// A new drag with a selection clears the move history, so the first dragOver starts from
		// the selected rows.
		if (table.getSelectedRow() != -1) {
			last = new int[]{-1};
		}
	}
	
	@Override
	public void dragExit(DropTargetEvent dte) {
		dragging = false;
	}
	
	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		int[] from = table.getSelectedRows();
		int to = table.rowAtPoint(dtde.getLocation());
		int rowCount = table.getRowCount();

		// rowAtPoint returns -1 when the pointer is not over a row
		if (dragging && to != -1) {
			// First move of this drag. It runs only if the block fits from the target row down and
			// the target differs from the first selected row. Example: 5 rows, 2 selected, to=3
			// fits (3+2=5), to=4 does not.
			if (last[0] == -1 && (rowCount >= (to + from.length)) && (from[0] != to)) {
				last = new int[from.length];
				// moveTo takes a row out and puts it in elsewhere. Moving up therefore goes front to
				// back and moving down back to front, so no move shifts a block row not moved yet.
				if (from[0] > to) {
					for (int i = 0; i < from.length; i++) {
						tableModel.moveTo(from[i], to + i);
						last[i] = to + i;
					}
				} else {
					for (int i = from.length - 1; i >= 0; i--) {
						tableModel.moveTo(from[i], to + i);
						last[i] = to + i;
					}
				}

				// Keeps the moved block selected at its new place.
				table.setRowSelectionInterval(to, to + from.length - 1);
			} else if (last[0] != -1 && (rowCount >= (to + last.length)) && (last[0] != to)) {
				//move the rows from their last position to the new one
				int[] newLast = new int[last.length];
				// Same ordering rule as the first move, starting from the last positions.
				if (last[0] > to) {
					for (int i = 0; i < last.length; i++) {
						tableModel.moveTo(last[i], to + i);
						newLast[i] = to + i;
					}
				} else {
					for (int i = last.length - 1; i >= 0; i--) {
						tableModel.moveTo(last[i], to + i);
						newLast[i] = to + i;
					}
				}
				table.setRowSelectionInterval(to, to + last.length - 1);
				// The next dragOver moves from these positions.
				last = newLast;
			}
		}
	}
	
	@Override
	public void drop(DropTargetDropEvent dtde) {
		dragging = false;
	}
	
	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
	}
}
