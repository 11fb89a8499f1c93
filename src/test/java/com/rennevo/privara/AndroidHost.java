package com.rennevo.privara;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android that Robolectric does not: it runs the work that
 * JobIntentService.enqueueWork queues (Robolectric's JobScheduler only records it), and it creates
 * and starts the services that startService asked for, one instance per service as Android keeps.
 * Register it with {@code @Config(shadows = AndroidHost.class)} and call {@link #idle()} where
 * Android would go on running the app.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class AndroidHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {

	private static final Map<Class<?>, ServiceController<? extends Service>> sServices = new HashMap<>();

	@Implementation
	@Override
	public int enqueue(JobInfo job, JobWorkItem work) {
		final String name = job.getService().getClassName();
		final Intent intent = work.getIntent();
		// Android runs queued work on a worker thread later; the main looper keeps it in order.
		new Handler(Looper.getMainLooper()).post(() -> {
			try {
				JobIntentService service = (JobIntentService) service(Class.forName(name), null).get();
				Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
				onHandleWork.setAccessible(true);
				onHandleWork.invoke(service, intent);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		return JobScheduler.RESULT_SUCCESS;
	}

	private static ServiceController<? extends Service> service(Class<?> cls, Intent intent) {
		// Robolectric gives each test a new application (and runs no @Resetter of a test's own
		// shadow): the services of an earlier test's application are forgotten.
		sServices.values().removeIf(controller -> controller.get().getApplication() != RuntimeEnvironment.getApplication());
		ServiceController<? extends Service> controller = sServices.get(cls);
		if (controller == null) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> serviceClass = (Class<? extends Service>) cls;
			controller = Robolectric.buildService(serviceClass, intent).create();
			sServices.put(cls, controller);
		}
		return controller;
	}

	/**
	 * Runs what is due on the main looper, starts and stops the services asked for meanwhile, and
	 * repeats until nothing is left.
	 */
	public static void idle() {
		ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			Intent started;
			while ((started = app.getNextStartedService()) != null) {
				busy = true;
				try {
					service(Class.forName(started.getComponent().getClassName()), started).withIntent(started).startCommand(0, 1);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			Intent stopped;
			while ((stopped = app.getNextStoppedService()) != null) {
				busy = true;
				try {
					ServiceController<? extends Service> controller = sServices.remove(Class.forName(stopped.getComponent().getClassName()));
					if (controller != null) controller.destroy();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			// A service that stopped itself is destroyed; the next start creates it anew.
			sServices.values().removeIf(controller -> {
				if (!shadowOf(controller.get()).isStoppedBySelf()) return false;
				controller.destroy();
				return true;
			});
		}
	}
}
