package de.seldelia.idm.core.gui.navigation.nodes;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.Sheet;
import org.openide.util.Lookup;

/**
 * Overriding <code>AbstractNode</code> to realize property changes within
 * <code>Sheet</code>.
 * 
 */
public abstract class PropertyChangeNode extends AbstractNode {
	private static final Logger log = Logger.getLogger(PropertyChangeNode.class.getName());

	/**
	 * Set once createSheet has run. Volatile because fireSheetChanged may be called from a thread
	 * other than the one building the sheet.
	 */
	protected volatile boolean sheetCreated = false;

	public PropertyChangeNode(Children children) {
		super(children);
	}

	public PropertyChangeNode(Children children, Lookup lookup) {
		super(children, lookup);
	}

	@Override
	protected Sheet createSheet() {
		sheetCreated = true;
		return super.createSheet();
	}

	public void firePropertyChanged(String propertyName, Object oldValue, Object newValue) {
		this.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * Does nothing until the sheet has been created once, so a change notice never forces an
	 * unneeded sheet build.
	 */
	public synchronized void fireSheetChanged() {
		if (!sheetCreated) {
			// if the sheet was not yet created, then don't create and fire values!
			return;
		}

		try {
			Sheet sheet = this.getSheet();
			// remove all property sets from the exisitng sheet object
			Node.PropertySet[] propSets = sheet.cloneSheet().toArray();
			for (Node.PropertySet propSet : propSets) {
				sheet.remove(propSet.getName());
			}
			// recreate all property sets and set them as new sheet
			Sheet newSheet = createSheet();
			this.setSheet(newSheet);
		} catch (Exception ex) {
			// Any failure is logged and swallowed; the old sheet may then be left empty.
			log.log(Level.WARNING, "PropertyChangeNode.fireSheetChanged() runs into", ex);
		}
	}

	public abstract Object getMarkerId();
}
