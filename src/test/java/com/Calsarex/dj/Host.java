package com.Calsarex.dj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs services the way the host does and records the local broadcasts they send. */
final class Host {
	private Host() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until the condition holds, and once more after; fails after ten seconds. */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			boolean done = condition.getAsBoolean();
			shadowOf(Looper.getMainLooper()).idle();
			if (done) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Sends one start command and, for an IntentService, waits until its worker has handled it. */
	static <T extends Service> T start(ServiceController<T> controller, Intent intent, int startId) {
		controller.withIntent(intent).startCommand(0, startId);
		if (controller.get() instanceof android.app.IntentService) {
			await(() -> shadowOf(controller.get()).getStopSelfId() == startId);
		}
		return controller.get();
	}

	static <T extends Service> T start(Class<T> service, Intent intent) {
		return start(Robolectric.buildService(service, intent).create(), intent, 1);
	}

	/** Runs every service that was started and not run yet, in order, and those they start. */
	@SuppressWarnings("unchecked")
	static void runStartedServices() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			ComponentName component = intent.getComponent();
			start((Class<? extends Service>) Class.forName(component.getClassName()), intent);
		}
	}

	/** Drops the LocalBroadcastManager, which outlives a test with the receivers it registered. */
	static void resetBroadcasts() throws ReflectiveOperationException {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Records the local broadcasts with the given actions. */
	static List<Intent> record(String... actions) {
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}
}
