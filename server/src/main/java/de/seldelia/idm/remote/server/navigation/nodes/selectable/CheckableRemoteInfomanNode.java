package de.seldelia.idm.remote.server.navigation.nodes.selectable;

import de.seldelia.idm.remote.server.api.RemoteInfoman;
import de.seldelia.idm.remote.server.navigation.nodes.ChangeableNode;
import de.seldelia.idm.remote.server.navigation.nodes.RemoteInfomanNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.Sheet;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * Checkable representation of an infoman navigation item.
 *
 * Checkable node for the {@link RemoteInfoman} class, without properties and actions.
 * 
 */
public class CheckableRemoteInfomanNode extends RemoteInfomanNode implements ChangeableNode {

  /**
   * Constructs a new instance of the node wit the given {@link RemoteInfoman}
   * as lookup.
   * 
   * @param infoman the {@link RemoteInfoman} used as lookup
   */
  public CheckableRemoteInfomanNode(RemoteInfoman infoman, Boolean initialSelection) {
    // A leaf whose lookup carries the infoman and a fresh SelectableNode as its checkable state.
    super(infoman, Children.LEAF, new ProxyLookup(new Lookup[]{Lookups.singleton(infoman), Lookups.singleton(new SelectableNode(initialSelection))}));
    SelectableNode node = getLookup().lookup(SelectableNode.class);
    if (node != null) {
      // Any earlier listeners are cleared, so only the two below react to selection changes of
      // this node.
      node.removeAllPropertyChangeListeners();
      node.addPropertyChangeListener(new SelectionChangedListener(this));
      node.addPropertyChangeListener(new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          fireNodeChanged();
        }

      });
    }
  }

  /**
   * {@inheritDoc}
   * 
   * Returns an empty sheet.
   */
  @Override
  protected synchronized Sheet createSheet() {
    // The empty sheet hides all inherited properties.
    return new Sheet();
  }

  /**
   * {@inheritDoc}
   * 
   * Fires icon and display-name changes for this node.
   */
  @Override
  public void fireNodeChanged() {
    fireIconChange();
    fireDisplayNameChange(null, getDisplayName());
  }

  /**
   * {@inheritDoc}
   * 
   * Fires the "selectionChange"-event for this node.<br />
   * Usually will delegate the call to the parent, if possible. This will make the
   * parent change its selection-icon depending on automatic selection changes of this node.
   */
  @Override
  public void fireSelectionChanged() {
    Node parent = getParentNode();
    // A selection change is passed up to the parent while it is a ChangeableNode; otherwise this
    // node refreshes its own opened icon.
    if (parent != null && parent instanceof ChangeableNode) {
      ((ChangeableNode)parent).fireSelectionChanged();
    }
    else {
      fireOpenedIconChange();
    }
  }

  /**
   * Returns no actions at all, not even the inherited ones.
   */
  @Override
  public Action[] getActions(boolean context) {
    // The context menu stays empty.
    return new Action[]{};
  }
  
}
