/*
 * Base Validatable that keeps its listeners in one list and notifies them of validation or
 * notification changes. Every add, remove and fire call locks that list, so the calls do not
 * overlap across threads.
 */
package de.seldelia.idm.core.gui.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of <code>Validatable</code> simplifying the fires of change
 * events.
 * 
 */
public abstract class AbstractValidation implements Validatable {
	/** Listener registered for this object. */
	protected final List<ValidationListener> listeners = new ArrayList<ValidationListener>();

	@Override
	public void addValidationListener(ValidationListener listener) {
		synchronized (listeners) {
			// The list allows duplicates: a listener added twice is called twice per event, and
			// each remove drops only one entry.
			listeners.add(listener);
		}
	}

	@Override
	public void fireNotificationChanged() {
		// Callbacks run in registration order on the firing thread while the lock is held, so add
		// and remove calls from other threads wait until every listener has returned.
		synchronized (listeners) {
			Iterator<ValidationListener> iterator = listeners.iterator();
			ValidationListener listener;
			while (iterator.hasNext()) {
				listener = iterator.next();
				listener.notificationChanged();
			}
		}
	}

	@Override
	public void fireValidationChanged() {
		synchronized (listeners) {
			Iterator<ValidationListener> iterator = listeners.iterator();
			ValidationListener listener;
			while (iterator.hasNext()) {
				listener = iterator.next();
				listener.validationChanged();
			}
		}
	}

	@Override
	public void removeValidationListener(ValidationListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
}
