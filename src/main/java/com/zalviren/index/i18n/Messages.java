package com.zalviren.index.i18n;

import org.eclipse.osgi.util.NLS;

/**
 * Internationalized messages.
 */
public class Messages {

	/**
	 * Base name of the properties bundle whose keys match the public static String fields below.
	 */
	private static final String MESSAGES_BUNDLE = "com.zalviren.index.i18n.messages"; //$NON-NLS-1$

	static {
		// initialize resource bundle
		NLS.initializeMessages(MESSAGES_BUNDLE, Messages.class);
	}

	/**
	 * The warning that the inotify watch limit is too low.
	 */
	public static String inotify_watch_limit_too_low;

}
