package com.elnovel.choyokhe;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * ActivityLauncher.java contains methods to launch another Activity from the
 * current one.
 */
public final class ActivityLauncher {
	/**
	 * Counts the action before the analytics wrapper starts the activity.
	 */
	public static void launchIntent(Activity activity, Intent intent) {
		Analytics.countAction();
		Analytics.trackAndRun(activity, new StartActivityTask(activity, intent));
	}

	public static void launchActivityByName(Activity activity, String prefix,
			String name) {
		Intent intent;
		String className;

		// For example, package "com.elnovel.choyokhe" and prefix "Audio62994" give
		// "com.elnovel.choyokhe.Audio62994". The name argument is not used.
		className = activity.getPackageName() + "." + prefix;
		try {
			Class<?> activityClass = Class.forName(className);

			if (Activity.class.isAssignableFrom(activityClass)) {
				intent = new Intent(activity, activityClass);
				// CLEAR_TOP reuses an existing instance and finishes the activities above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Analytics.countAction();
				Analytics.trackAndRun(activity, new StartActivityTask(activity, intent));
			} else {
				// A class that is not an Activity needs an accessible no-argument constructor.
				// Each declared method named runIntent is then called with the activity.
				Object classInstance = activityClass.newInstance();
				Method[] classMethods = activityClass.getDeclaredMethods();

				for (Method method : classMethods) {
					if (method.getName().equals("runIntent")) {
						try {
							method.invoke(classInstance, activity);
						} catch (InvocationTargetException exception) {
							// Nothing to do here
						}
					}
				}
			}
		} catch (ClassNotFoundException exception) {
			// Nothing to do here
		} catch (InstantiationException exception) {
			// Nothing to do here
		} catch (IllegalAccessException exception) {
			// Nothing to do here
		}
	}
}
