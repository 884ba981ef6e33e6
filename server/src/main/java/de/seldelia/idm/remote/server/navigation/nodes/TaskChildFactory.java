package de.seldelia.idm.remote.server.navigation.nodes;

import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.idm.core.gui.navigation.api.RemoteDevice;
import de.seldelia.idm.remote.server.api.RemoteDeviceId;
import de.seldelia.idm.remote.server.api.RemoteUpdateAdapter;
import de.seldelia.idm.remote.server.navigation.DatasyncTaskNavigationItem;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;
import org.openide.util.WeakListeners;

/**
 * Represents a factory for child nodes that represent the tasks of a
 * particular Infoman instance.
 */
public class TaskChildFactory extends ChildFactory<DatasyncTaskValue> {

    private final static Logger log = Logger.getLogger(TaskChildFactory.class.getName());
    private final RemoteDevice device;
    private final RemoteUpdateAdapter adapter;
    private final RemoteDeviceId id;
    private final PropertyChangeListener listener = new PropertyChangeListenerImpl();

    /**
     * Constructor. Will attach a weak listener to the update adapter.
     *
     * @param device device to build task child nodes for.
     * @param adapter the update adapter for the factory.
     * @param id the ID of the device.
     */
    public TaskChildFactory(RemoteDevice device, RemoteUpdateAdapter adapter, RemoteDeviceId id) {
        // All three values are fixed for the factory's lifetime. The id selects which unit's tasks
        // and events this factory follows.
        this.device = device;
        this.adapter = adapter;
        this.id = id;
        // The adapter only keeps a weak reference to the listener, which lives as long as the
        // factory, so registering it does not keep the factory alive.
        this.adapter.addPropertyChangeListener(WeakListeners.propertyChange(listener, adapter));
    }

    @Override
    protected boolean createKeys(List<DatasyncTaskValue> toPopulate) {
        try {
            // A failed read logs a warning and leaves the list empty. The node then shows no task
            // children instead of an error.
            toPopulate.addAll(adapter.getTasks(id));
        } catch (Exception ex) {
            log.log(Level.WARNING, "Could not get tasks for unit with ID " + id.getUnitId(), ex);
        }
        // true marks the key list complete after this single pass.
        return true;
    }

    @Override
    protected Node createNodeForKey(DatasyncTaskValue key) {
        return new DatasyncTaskNode(new DatasyncTaskNavigationItem(key, this.device));
    }

    /**
     * Class that listens for specific changes to the Infoman instance the class
     * is built for.
     */
    private class PropertyChangeListenerImpl implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            String property = evt.getPropertyName();

            if (property.equals(RemoteUpdateAdapter.PROP_TASK_CREATED)
                    || property.equals(RemoteUpdateAdapter.PROP_TASK_CANCELLED)
                    || property.equals(RemoteUpdateAdapter.PROP_TASK_EDITED)) {
                DatasyncTaskValue task = (DatasyncTaskValue) evt.getNewValue();

                // Only do things for the task factory that's interesting
                if (id.getUnitId() == task.getClientId()) {
                    // Refreshes all task nodes, not only the one for the changed task
                    refresh(true);
                }
            }
        }
    }
}
