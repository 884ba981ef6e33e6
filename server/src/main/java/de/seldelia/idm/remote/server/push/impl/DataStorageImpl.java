/*
 * Caches the data one server pushes, per DataType, and passes each change on to registered
 * DataConsumer objects and property-change listeners. The constructor hands the anonymous proxy to
 * the push connection. The proxy's setData, updateData and removeDataByIdentifier calls change the
 * cache under a per-type lock, then give deep copies to each consumer whose interests overlap the
 * type's interests. Types with an identifier are cached as id-keyed maps that merge partial
 * updates; types without one are cached as plain lists. Registering the first consumer starts the
 * push connection, a change in the size of the interest union reconnects it, and removing the last
 * consumer stops it.
 */
package de.seldelia.idm.remote.server.push.impl;

import de.seldelia.client.configuration.ui.util.MeasurementsHelper;
import de.seldelia.client.configuration.ui.util.StatusModelSVGMapping;
import de.seldelia.client.configuration.ui.util.StatusModels;
import de.seldelia.idm.core.gui.navigation.NavigationTopComponent;
import de.seldelia.idm.core.gui.navigation.api.ServerNavigationItem;
import de.seldelia.idm.core.util.ThreadPool;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.communication.api.CommunicationConstants;
import de.seldelia.idm.remote.server.communication.api.ConnectionStatistics;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;
import de.seldelia.idm.remote.server.push.api.DataConsumer;
import de.seldelia.idm.remote.server.push.api.DataStorage;
import de.seldelia.idm.remote.server.push.api.DataStorageProxy;
import de.seldelia.idm.remote.server.push.api.PushConnection;
import de.seldelia.idm.remote.server.util.TreeUtil;
import de.seldelia.util.unit.MapClientStampUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.SerializationUtils;

public class DataStorageImpl implements DataStorage {

    private static final Logger log = Logger.getLogger(DataStorageImpl.class.getName());

    /**
     * Guarded by its own monitor in add, remove and firePropertyChange.
     */
    private final List<PropertyChangeListener> listeners = new ArrayList<>();

    /**
     * Interest set the push connection reads through the proxy; it is seeded, grown or replaced
     * only by registerConsumer and deregisterConsumer.
     */
    private final Set<ConsumerInterest> consumerInterests = new HashSet<>();

    /**
     * Guarded by its own monitor; each fire method copies it under the lock and calls consumers
     * outside it. A List allows a consumer to be added twice, but the HashSet copies deliver each
     * event to it once.
     */
    private final List<DataConsumer> consumers = new ArrayList<>();

    /**
     * Written only by proxy.setConnectionStatus and read by getConnectionStatus.
     */
    private CommunicationConstants.ConnectionStatus connectionStatus = CommunicationConstants.ConnectionStatus.NOT_CONNECTED;

    /**
     * Cache for types whose getIdentifier() is non-null: type, then identifier value as a string,
     * then the record.
     */
    private final Map<DataType, Map<String, Map<String, Object>>> dataMaps = new EnumMap<>(DataType.class);
    /**
     * Cache for types whose getIdentifier() is null: records in arrival order.
     */
    private final Map<DataType, List<Map<String, Object>>> dataLists = new EnumMap<>(DataType.class);
    /**
     * One monitor per DataType, all created in the constructor, so reads and writes of one type
     * exclude each other while different types proceed in parallel.
     */
    private final Map<DataType, Object> dataTypeLock = new EnumMap<>(DataType.class);

    /**
     * These three holders are replaced wholesale by the proxy's XML update methods and handed out
     * live by the getters.
     */
    private final StatusModelSVGMapping statusModelSvgMapping = new StatusModelSVGMapping();

    private final MeasurementsHelper measurements = new MeasurementsHelper();

    private final StatusModels statusModels = new StatusModels();


    /**
     * Callback side given to the push connection: it receives pushed data, status and XML, updates
     * this storage and notifies consumers.
     */
    private final DataStorageProxy proxy = new DataStorageProxy() {

        // Each interested consumer gets its own serialized deep copy, so no consumer can change
        // the cache or another consumer's data. If cloning fails, the original list is shared
        // instead. Delivery runs on the shared thread pool, so setData returns without waiting for
        // consumers.
        private void fireBulkDataUpdated(final DataType dataType, List<Map<String, Object>> data) {
            Set<DataConsumer> consumersCopy;
            synchronized (consumers) {
                consumersCopy = new HashSet<>(consumers);
            }
            for (DataConsumer consumer : consumersCopy) {
                if (isInterested(consumer, dataType)) {
                    // deep copy data (copy constructors do not suffice here!):
                    List<Map<String, Object>> dataClone;
                    try {
                        // A list that is not Serializable fails the cast here; the catch below
                        // then falls back to the original.
                        dataClone = (List) SerializationUtils.clone((Serializable) data);
                    } catch (Exception ex) {
                        log.log(Level.WARNING, "Could not clone bulk event data of " + dataType, ex);
                        dataClone = data;
                    }
                    final List<Map<String, Object>> finalDataClone = dataClone;
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            consumer.bulkDataReceived(dataType, finalDataClone);
                        }
                    };
                    ThreadPool.getInstance().execute(run);
                }
            }
        }

        // Same copying rules as bulk delivery, but consumers are called synchronously on the
        // calling thread. removeDataByIdentifier calls this while it still holds the type lock.
        private void fireDataUpdated(final DataType dataType, Map<String, Object> data) {
            Set<DataConsumer> consumersCopy;
            synchronized (consumers) {
                consumersCopy = new HashSet<>(consumers);
            }
            for (DataConsumer consumer : consumersCopy) {
                if (isInterested(consumer, dataType)) {
                    // deep copy data (copy constructors do not suffice here!):
                    Map<String, Object> dataClone;
                    try {
                        dataClone = (Map) SerializationUtils.clone((Serializable) data);
                    } catch (Exception ex) {
                        log.log(Level.WARNING, "Could not clone single event data of " + dataType, ex);
                        dataClone = data;
                    }
                    consumer.singleEventReceived(dataType, dataClone);
                }
            }
        }

        // Only UNITS consumers get the XML, passed as-is since strings are immutable.
        private void fireMeasurementsUpdated(final String xml) {
            Set<DataConsumer> consumersCopy;
            synchronized (consumers) {
                consumersCopy = new HashSet<>(consumers);
            }
            for (DataConsumer consumer : consumersCopy) {
                if (consumer.getInterests().contains(ConsumerInterest.UNITS)) {
                    consumer.measurementsUpdated(xml);
                }
            }
        }

        // The listener lock is held while listeners run. The event source is the proxy object, not
        // the DataStorageImpl. Because listeners are called directly, an event is fired even when
        // old and new values are equal.
        private void firePropertyChange(String propName, Object oldValue, Object newValue) {
            synchronized (listeners) {
                PropertyChangeEvent event = new PropertyChangeEvent(this, propName, oldValue, newValue);
                for (PropertyChangeListener l : listeners) {
                    l.propertyChange(event);
                }
            }
        }

        // Same UNITS filtering as measurements.
        private void fireStatusModelsUpdated(final String xml) {
            Set<DataConsumer> consumersCopy;
            synchronized (consumers) {
                consumersCopy = new HashSet<>(consumers);
            }
            for (DataConsumer consumer : consumersCopy) {
                if (consumer.getInterests().contains(ConsumerInterest.UNITS)) {
                    consumer.statusModelsUpdated(xml);
                }
            }
        }

        private void fireStatusModelSVGMappingUpdated(final String xml) {
            Set<DataConsumer> consumersCopy;
            synchronized (consumers) {
                consumersCopy = new HashSet<>(consumers);
            }
            for (DataConsumer consumer : consumersCopy) {
                if (consumer.getInterests().contains(ConsumerInterest.UNITS)) {
                    consumer.statusModelSVGMappingUpdated(xml);
                }
            }
        }

        // Finds this server's navigation item and refreshes its tree on the Swing event thread. It
        // runs at once if already on that thread, otherwise it is queued with invokeLater.
        @Override
        public void fireTreeUpdated(Map unitTreeMap) {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    NavigationTopComponent nav = NavigationTopComponent.findInstance();
                    ServerNavigationItem serverNavItem = nav.findServerNavigationItemByServer(server);
                    // Only EFMServerNavigationItem entries are refreshed; instanceof already
                    // rejects null.
                    if (serverNavItem != null && serverNavItem instanceof EFMServerNavigationItem) {
                        TreeUtil.refreshTreeForServerItem((EFMServerNavigationItem) serverNavItem);
                    }
                }
            };

            // if it is not a GUI thread, invoke via swingUtils
            if (SwingUtilities.isEventDispatchThread()) {
                run.run();
            } else {
                SwingUtilities.invokeLater(run);
            }
        }

        // Returns the live set, not a copy.
        @Override
        public Set<ConsumerInterest> getConsumersInterests() {
            synchronized (consumers) {
                return consumerInterests;
            }
        }

        @Override
        public DataStorage getDataStorage() {
            return DataStorageImpl.this;
        }

        @Override
        public EFMServer getServer() {
            return server;
        }

        // True when any of the data type's interests appears in the consumer's list. Example: type
        // interests [A, B] and consumer [B] gives true; consumer [C] gives false.
        private boolean isInterested(DataConsumer consumer, final DataType dataType) {
            List<ConsumerInterest> cInterests = consumer.getInterests();
            ConsumerInterest[] interests = dataType.getInterests();
            for (ConsumerInterest ci : interests) {
                if (cInterests.contains(ci)) {
                    return true;
                }
            }
            return false;
        }

        // Only id-keyed types can be removed from; list types are logged and ignored.
        @Override
        public void removeDataByIdentifier(DataType dataType, String id) {
            String identifier = dataType.getIdentifier();
            if (identifier == null) {
                log.log(Level.WARNING, "Could not remove data with null identifier of data type ''{0}''!", dataType);
                return;
            }
            Object lock = getDataTypeLock(dataType);
            synchronized (lock) {
                Map<String, Map<String, Object>> dataMap = dataMaps.get(dataType);
                // Unknown ids change nothing and fire no event.
                if (dataMap != null && dataMap.containsKey(id)) {
                    dataMap.remove(id);
                    // Consumers learn of the removal through a stub record holding only the
                    // identifier. Example: identifier "id" and id "42" give {id=42}.
                    Map<String, Object> dummyData = new HashMap<>();
                    dummyData.put(identifier, id);
                    fireDataUpdated(dataType, dummyData);
                }
            }
        }

        @Override
        public void setConnectionStatus(CommunicationConstants.ConnectionStatus status) {
            // No lock is taken; the status is swapped and listeners are told before the statistics
            // are updated.
            CommunicationConstants.ConnectionStatus old = connectionStatus;
            connectionStatus = status;
            firePropertyChange("DataStorageImpl.connectionStatus", old, connectionStatus);
            // Counts reconnect attempts and successful reconnects in the connection's statistics;
            // other states are only stored.
            switch (connectionStatus) {
                case WAITING_FOR_RECONNECT:
                    getConnectionStatistics().addServerReconnect();
                    break;
                case RECONNECTED:
                    getConnectionStatistics().addSuccessfulServerReconnect();
                    break;
                default:
                    //do nothing
            }
        }

        // Replaces the whole cache for the type. List types store the given list itself, by
        // reference.
        @Override
        public void setData(final DataType dataType, List<Map<String, Object>> data) {
            Object lock = getDataTypeLock(dataType);
            synchronized (lock) {
                String identifier = dataType.getIdentifier();
                if (identifier == null) {
                    dataLists.put(dataType, data);
                } else {
                    Map<String, Map<String, Object>> dataMap = new HashMap<>();
                    // Duplicate ids keep the later record.
                    for (Map<String, Object> map : data) {
                        Object id = map.get(identifier);
                        // Whitespace-only ids count as missing. Such records are left out of the
                        // cache but still reach consumers, because the original list is fired.
                        if (id == null || id.toString().trim().length() == 0) {
                            log.log(Level.WARNING, "Received {0} data without excpected identifier ''{1}''! Data was: {2}",
                                    new Object[]{dataType, identifier, MapClientStampUtil.toString(map)});
                        } else {
                            dataMap.put(id.toString(), map);
                        }
                    }
                    dataMaps.put(dataType, dataMap);
                }
            }
            // inform listeners (data consumers):
            fireBulkDataUpdated(dataType, data);
        }

        // List types append the record; keyed types merge it into the cached record. Consumers
        // receive the event as sent, not the merged result. Example: cached {id=7, a=1, b=2} plus
        // event {id=7, b=3} caches {id=7, a=1, b=3} and fires {id=7, b=3}.
        @Override
        public void updateData(final DataType dataType, Map<String, Object> data) {
            Object lock = getDataTypeLock(dataType);
            synchronized (lock) {
                String identifier = dataType.getIdentifier();
                if (identifier == null) {
                    List<Map<String, Object>> dataList = dataLists.get(dataType);
                    if (dataList == null) {
                        dataList = new ArrayList<>();
                    }
                    dataList.add(data);
                    // Needed because a newly created list is not yet in dataLists.
                    dataLists.put(dataType, dataList);
                } else {
                    // update data in map:
                    Map<String, Map<String, Object>> dataMap = dataMaps.get(dataType);
                    if (dataMap == null) {
                        dataMap = new HashMap<>();
                    }
                    Object id = data.get(identifier);
                    if (id == null || id.toString().trim().length() == 0) {
                        log.log(Level.WARNING, "Received {0} data without excpected identifier ''{1}''! Event was: {2}",
                                new Object[]{dataType, identifier, MapClientStampUtil.toString(data)});
                        // Returns inside the lock, so no event is fired for a record without an
                        // id.
                        return;
                    } else {
                        Map<String, Object> currentData = dataMap.get(id.toString());
                        if (currentData != null) {
                            // putAll keeps fields the event omits and overwrites the ones it
                            // carries.
                            currentData.putAll(data);
                        } else {
                            // The first event for an id is cached by reference.
                            currentData = data;
                        }
                        dataMap.put(id.toString(), currentData);
                    }
                    // Needed because a newly created map is not yet in dataMaps.
                    dataMaps.put(dataType, dataMap);
                }
            }
            // inform listeners (data consumers):
            fireDataUpdated(dataType, data);
        }

        @Override
        public void updateMeasurements(final String xml) {
            // The holder is updated before consumers are told, so a consumer reading
            // getMeasurements() during the callback sees the new state.
            measurements.setMeasurements(xml);
            fireMeasurementsUpdated(xml);
        }

        @Override
        public void updateStatusModelSVGMapping(final String xml) {
            statusModelSvgMapping.setStatusModelSVGMapping(xml);
            fireStatusModelSVGMappingUpdated(xml);
        }

        @Override
        public void updateStatusModels(final String xml) {
            statusModels.setStatusModels(xml);
            fireStatusModelsUpdated(xml);
        }
    };

    /**
     * Obtained in the constructor from the server's remote map adapter, bound to the proxy.
     */
    private final PushConnection connection;

    private final EFMServer server;


    public DataStorageImpl(EFMServer server) {
        this.server = server;
        // Locks exist for every DataType before the proxy is handed out, so each proxy method
        // finds its lock.
        for (DataType dataType : DataType.values()) {
            dataTypeLock.put(dataType, new Object());
        }
        connection = this.server.getRemoteMapAdapter().getPushConnection(proxy);
    }

    /**
     * Union of the current interests of all registered consumers, built from a snapshot of the
     * consumer list.
     */
    private Set<ConsumerInterest> _getConsumersInterests() {
        Set<DataConsumer> consumersCopy;
        synchronized (consumers) {
            consumersCopy = new HashSet<>(consumers);
        }
        Set<ConsumerInterest> ret = new HashSet<>();
        for (DataConsumer consumer : consumersCopy) {
            List<ConsumerInterest> interests = consumer.getInterests();
            for (ConsumerInterest interest : interests) {
                if (!ret.contains(interest)) {
                    ret.add(interest);
                }
            }
        }

        return ret;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    @Override
    public void deregisterConsumer(DataConsumer consumer) {
        // Null and unregistered consumers are ignored.
        if (consumer == null) {
            return;
        }
        boolean consumersEmpty;
        synchronized (consumers) {
            if (!consumers.contains(consumer)) {
                return;
            }
            consumers.remove(consumer);
            consumersEmpty = consumers.isEmpty();
        }

        // The last consumer stops the push connection and clears the interests. Otherwise the
        // union is recomputed and the connection reconnects only when it has fewer entries.
        // Example: {A, B} down to {A} gives 2 > 1, so it reconnects.
        if (consumersEmpty) {
            connection.stopPushConnection();
            consumerInterests.clear();
        } else {
            Set<ConsumerInterest> interests = _getConsumersInterests();
            if (consumerInterests.size() > interests.size()) {
                consumerInterests.clear();
                consumerInterests.addAll(interests);
                connection.reconnectPushConnection();
            }
        }
    }

    /**
     * Returns a deep copy, or null when nothing has been cached for the type yet. Keyed types come
     * back as the map values in HashMap order. If cloning fails, list types return the cached list
     * itself and keyed types a new list over the cached records.
     */
    @Override
    public List<Map<String, Object>> getBulkData(DataType dataType) {
        Object lock = getDataTypeLock(dataType);
        synchronized (lock) {
            String identifier = dataType.getIdentifier();
            if (identifier == null) {
                List<Map<String, Object>> ret = dataLists.get(dataType);
                if (ret != null) {
                    try {
                        ret = (List) SerializationUtils.clone((Serializable) ret);
                    } catch (Exception ex) {
                        log.log(Level.WARNING, "Could not clone bulk data of " + dataType, ex);
                    }
                    return ret;
                }
            } else {
                Map<String, Map<String, Object>> ret = dataMaps.get(dataType);
                if (ret != null) {
                    try {
                        ret = (Map) SerializationUtils.clone((Serializable) ret);
                    } catch (Exception ex) {
                        log.log(Level.WARNING, "Could not clone bulk data of " + dataType, ex);
                    }
                    return new ArrayList<>(ret.values());
                }
            }
            return null;
        }
    }

    @Override
    public CommunicationConstants.ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    @Override
    public ConnectionStatistics getConnectionStatistics() {
        return connection.getConnectionStatistics();
    }

    /**
     * Never null for a DataType value, because the constructor fills an entry for each one.
     */
    private Object getDataTypeLock(DataType dataType) {
        return dataTypeLock.get(dataType);
    }

    /**
     * Returns the live holder that updateMeasurements overwrites.
     */
    @Override
    public MeasurementsHelper getMeasurements() {
        return measurements;
    }

    @Override
    public StatusModelSVGMapping getStatusModelSvgMapping() {
        return statusModelSvgMapping;
    }

    @Override
    public StatusModels getStatusModels() {
        return statusModels;
    }

    @Override
    public void reconnect() {
        // Forces a reconnect without changing the interest set.
        connection.reconnectPushConnection();
    }

    @Override
    public void registerConsumer(DataConsumer consumer) throws Exception {
        // Null consumers are ignored.
        if (consumer == null) {
            return;
        }
        boolean wasEmpty;

        synchronized (consumers) {
            // The emptiness check and the add share one lock, so only one of several concurrent
            // first registrations starts the connection.
            wasEmpty = consumers.isEmpty();
            consumers.add(consumer);
        }
        // The first consumer seeds the interests and starts the push connection. Later consumers
        // reconnect only when the union grows by count. Example: {A} plus a consumer with {A, C}
        // gives 2 > 1, so the union becomes {A, C} and the connection reconnects.
        if (wasEmpty) {
            consumerInterests.addAll(_getConsumersInterests());
            connection.startPushConnection();
        } else {
            Set<ConsumerInterest> interests = _getConsumersInterests();
            if (consumerInterests.size() < interests.size()) {
                consumerInterests.addAll(interests);
                connection.reconnectPushConnection();
            }
        }
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        // Removes one occurrence; listeners added twice stay registered once.
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

}
