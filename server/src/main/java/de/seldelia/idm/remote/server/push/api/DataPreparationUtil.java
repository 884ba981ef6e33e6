package de.seldelia.idm.remote.server.push.api;

import de.seldelia.util.events.NotifyEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DataPreparationUtil {
	private static final Logger log = Logger.getLogger(DataPreparationUtil.class.getName());

	/**
	 * Method to create a unit tree map, from a xml string. May log {@link Level#WARNING} messages and returns null for a
	 * null or empty input. No other filtering or operations on the tree will occur.
	 * 
	 * @param treeXml
	 *            should be a non-null not empty xml string, encoded in utf-8 charset
	 * @return the map received from a decoded xml, {@code null} for some errors
	 */
	@SuppressWarnings("unchecked")
	public static Map createUnitTreeMapFromXml(String treeXml) {
		String method = "createUnitTreeMapFromXml(): ";
		Map unitTreeMap = null;

		if (treeXml == null) {
			log.log(Level.WARNING, "{0}xml string of unit tree was null. Returning null ...", method);
			return null;

		} else {
			if (treeXml.trim().length() == 0) {
				log.log(Level.WARNING, "{0}xml string of unit tree was empty. Returning null ...", method);
				return null;
			}
		}

		try {
			ByteArrayInputStream in = new ByteArrayInputStream(treeXml.getBytes("utf-8"));
			try {
				unitTreeMap = (Map) readXml(in);
				if (unitTreeMap == null) {
					log.log(Level.WARNING, "{0}could not get UnitTree-Map! (unitTree == null)", method);
				} else {
                    log.log(Level.INFO, "{0}received a new unit tree.", method);
                }
			} finally {
				try {
					in.close();
				} catch (IOException ex) {
					log.log(Level.WARNING, method + "could not close ByteArrayInputStream for unit tree", ex);
				}
			}

		} catch (Exception ex) {
			log.log(Level.WARNING, method + "runs into", ex);
		}

		return unitTreeMap;
	}

	/**
	 * Reads the first object of a {@link java.beans.XMLEncoder} document (the unit tree, the logout answer), as far as it
	 * is made of the maps and collections of java.util, strings, numbers, booleans and nulls. Any other class or method
	 * is refused with an {@link IOException}; no other object is created and no other method called.
	 * 
	 * @param in
	 *            the xml document
	 * @return the object, {@code null} for a document without object
	 */
	public static Object readXml(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		List<Element> objects = children(factory.newDocumentBuilder().parse(in).getDocumentElement());
		return objects.isEmpty() ? null : readValue(objects.get(0), new HashMap<String, Object>());
	}

	@SuppressWarnings("unchecked")
	private static Object readValue(Element element, Map<String, Object> ids) throws Exception {
		String text = element.getTextContent();
		switch (element.getTagName()) {
			case "null": return null;
			case "string": return text;
			case "boolean": return Boolean.valueOf(text);
			case "byte": return Byte.valueOf(text);
			case "short": return Short.valueOf(text);
			case "int": return Integer.valueOf(text);
			case "long": return Long.valueOf(text);
			case "float": return Float.valueOf(text);
			case "double": return Double.valueOf(text);
			case "object": break;
			default: throw new IOException("Unexpected element " + element.getTagName());
		}
		if (element.hasAttribute("idref")) {
			return ids.get(element.getAttribute("idref"));
		}
		Class<?> type = Class.forName(element.getAttribute("class"), false, null);
		if (!type.getName().startsWith("java.util.")
				|| !(Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type))) {
			throw new IOException("Unexpected class " + type.getName());
		}
		Object value = type.getConstructor().newInstance();
		ids.put(element.getAttribute("id"), value);
		for (Element call : children(element)) {
			List<Element> args = children(call);
			String name = call.getAttribute("method");
			if (value instanceof Map && "put".equals(name) && args.size() == 2) {
				((Map) value).put(readValue(args.get(0), ids), readValue(args.get(1), ids));
			} else if (value instanceof Collection && "add".equals(name) && args.size() == 1) {
				((Collection) value).add(readValue(args.get(0), ids));
			} else {
				throw new IOException("Unexpected call " + name + " on " + type.getName());
			}
		}
		return value;
	}

	private static List<Element> children(Element parent) {
		List<Element> children = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				children.add((Element) node);
			}
		}
		return children;
	}

	/**
	 * @param eventMap
	 *            the raw event Map, containing "EventType", "UnitId", "NotifyMessageID", "NotifyMessage", "NotifyEntry",
	 *            "NotifyTimestamp" and "NotifyReceiveTime"
	 * @return a prepared {@link Map} representing a notify event if it was a valid notify event, else {@code null}. The
	 *         map contains the entries "EventType", "UnitId" and "NotifyEvents", the latter being a {@link TreeMap} with
	 *         the single {@link NotifyEvent} under the key 'timestamp_messageID'.
	 */
	public static Map<String, Object> prepareNotifyEvent(Map eventMap) {
		String eventType = (String) eventMap.get("EventType");
		if (eventType == null) {
			log.warning("Got an event map without event type, cannot be a notify event!");
			return null;
		}

		boolean notifyEvent = eventType.equals("data_type_notification_event");
		if (!notifyEvent) {
			log.log(Level.WARNING, "Got a non notify event! Event type was: {0}", eventType);
			return null;
		}

		Long unitId = (Long) eventMap.get("UnitId");
		if (unitId == null) {
			log.warning("Received single notify event does not contain an unit ID!");
			return null;
		}

		if (log.isLoggable(Level.FINE)) {
			log.log(Level.FINE, "Received single notify event for unit ID ''{0}''", unitId);
		}

		Long msgId = (Long) eventMap.get("NotifyMessageID");
		String msg = (String) eventMap.get("NotifyMessage");
		Boolean entry = (Boolean) eventMap.get("NotifyEntry");
		Long timestamp = (Long) eventMap.get("NotifyTimestamp");
		Long receiveTime = (Long) eventMap.get("NotifyReceiveTime");

		TreeMap<String, NotifyEvent> notifies = new TreeMap<>();

		notifies.put(
				timestamp + "_" + msgId,
				new NotifyEvent(unitId, msgId, msg, entry == null ? false : entry, timestamp, receiveTime));

		Map<String, Object> event = new HashMap<>();
		event.put("EventType", "data_type_notification_event");
		event.put("UnitId", unitId);
		event.put("NotifyEvents", notifies);

		return event;
	}

	/**
	 * Method to produce the {@link TreeMap} of {@link NotifyEvent}s from a previously prepared Map. <br>
	 * <br>
	 * The entry "NotifyEvents" of the prepared Map holds a Map whose values are Maps with the entries "NotifyMessageID",
	 * "NotifyMessage", "NotifyEntry", "NotifyTimestamp" and "NotifyReceiveTime". Values that are no Maps are skipped. <br>
	 * The produced {@link TreeMap} has the notify timestamps as keys; equal timestamps are incremented until they are
	 * unique.
	 * 
	 * @param unitId
	 *            the unit ID the notify events belong to
	 * @param stamp
	 *            the Map for all the NotifyEvents or a single event. Its entry "NotifyEvents" has another Map with keys as
	 *            'timestamp_messageID'
	 * 
	 * @return the notify events by timestamp, empty if {@code stamp} is {@code null} or holds no events
	 */
	public static TreeMap<Long, NotifyEvent> prepareNotifyEvents(long unitId, Map<String, Object> stamp) {
		TreeMap<Long, NotifyEvent> notifyEvents = new TreeMap<Long, NotifyEvent>();

		if (stamp == null) {
			return notifyEvents;
		}

		Map<String, Object> unitNotifysMap = (Map<String, Object>) stamp.get("NotifyEvents");
		if (unitNotifysMap != null && !unitNotifysMap.isEmpty()) {
			Iterator<String> ite = unitNotifysMap.keySet().iterator();

			while (ite.hasNext()) {
				String key = ite.next().toString();
				Object value = unitNotifysMap.get(key);

				if (value instanceof Map) {
					Map notifyEvent = (Map) value;
					Long msgId = (Long) notifyEvent.get("NotifyMessageID");
					String msg = (String) notifyEvent.get("NotifyMessage");
					Boolean entry = (Boolean) notifyEvent.get("NotifyEntry");
					Long timestamp = (Long) notifyEvent.get("NotifyTimestamp");
					Long receiveTime = (Long) notifyEvent.get("NotifyReceiveTime");

					// the timestamp is used as key, so several events with the same timestamp
					// get the timestamp incremented until it is unique
					while (notifyEvents.containsKey(timestamp)) {
						timestamp++;
					}

					NotifyEvent event = new NotifyEvent(unitId, msgId, msg, entry, timestamp, receiveTime);

					notifyEvents.put(timestamp, event);
				}
			}
		}

		return notifyEvents;
	}
}
