package de.seldelia.idm.core.util;

import java.util.Timer;
import java.util.logging.Logger;

/**
 * A java timer to be used within this application.
 * 
 */
public class ApplicationTimer {
	private static final Logger log = Logger.getLogger(ApplicationTimer.class.getName());

	/**
	 * Timer(String) starts one non-daemon thread, so all scheduled tasks run one after another on
	 * it.
	 */
	private static final Timer timer = new Timer("MainTimer");

	/**
	 * @return the timer
	 */
	public static Timer getTimer() {
		return timer;
	}

	/**
	 * Static shutdown.
	 */
	public static void shutdown() {
		timer.purge();
		// After cancel the shared timer cannot be reused; scheduling on getTimer() then throws
		// IllegalStateException.
		timer.cancel();
		log.info("Application timer was shut down.");
	}

}
