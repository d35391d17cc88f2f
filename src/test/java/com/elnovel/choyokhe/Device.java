package com.elnovel.choyokhe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does the device's part that Robolectric leaves undone: one instance of each service, created
 * when first needed, gets the intents started for it; the audio and cache services hand their
 * binders to the activity's connections. Bundled tracks last 2 s, the station's stream never ends.
 */
final class Device {
	static final String FOLDER = "Audio62994/playlist_469158_503402_62994";
	static final String STREAM = "http://localhost:" + StationServer.PORT + "/stream";

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services =
		new HashMap<String, ServiceController<? extends Service>>();
	private final java.util.List<Intent> bindOnly = new java.util.ArrayList<Intent>();
	private int startId;

	Device() throws Exception {
		bindable(AudioService.class, "com.elnovel.choyokhe.audio.action.START",
			"com.elnovel.choyokhe.audio.action.PLAY");
		bindable(AudioCacheService.class, (String)null);
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(java.io.FileDescriptor fd, long offset) {
				return "asset@" + offset;
			}
		});
		for (String file : app.getAssets().list(FOLDER)) {
			AssetFileDescriptor descriptor = app.getAssets().openFd(FOLDER + "/" + file);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + descriptor.getStartOffset()),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
			descriptor.close();
		}
		// a live stream never ends
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass.getName());
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass.getName(), controller);
		}
		return (T)controller.get();
	}

	private void bindable(Class<? extends Service> serviceClass, String... actions) {
		Service service = service(serviceClass);
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, serviceClass);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				intent.getComponent(), service.onBind(intent));
			if (action == null || action.endsWith(".START")) {
				bindOnly.add(intent);
			}
		}
	}

	/**
	 * The launcher activity of the manifest, through its whole create-start-resume path.
	 */
	Audio62994 launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setComponent(new ComponentName(app, info.activityInfo.name));
		ActivityController<Audio62994> controller = Robolectric.buildActivity(Audio62994.class, main).setup();
		settle();
		return controller.get();
	}

	/**
	 * Runs the main looper and every started service until nothing is left to run now.
	 */
	void settle() {
		for (int round = 0; round < 1000; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			if (isBindOnly(intent)) {
				continue;
			}
			try {
				Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
				service.onStartCommand(intent, 0, ++startId);
			}
			catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Robolectric lists a bound intent as started too; these intents only ever bind.
	 */
	private boolean isBindOnly(Intent intent) {
		for (Intent bind : bindOnly) {
			if (bind.filterEquals(intent)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Settles until the condition holds, for work that finishes on background threads.
	 */
	void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		settle();
		while (!condition.call().booleanValue()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
			settle();
		}
	}

	/**
	 * Lets the clock run, as time passing on the device would.
	 */
	void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		settle();
	}

}
