package com.melnoro.taojie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.TApplication;

import server.ApiServer;

/** Test support: runs the app as Android would (the stand-in server up, the main looper turning, started activities launched). */
public class Screens {

	static {
		ApiServer.start();
	}

	/** Turns the main looper (and waits for background requests) until the condition holds, at most 20 s. */
	public static boolean until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	private static int accounts;

	/** Waits, as a user does after launching, until the app has loaded its service directory (J3). */
	public static void ready() {
		if (!until(() -> TApplication.mIndexLinks != null)) {
			throw new IllegalStateException("index links not loaded");
		}
		// Each test has a new Application; the TApi singleton of an earlier one would post to that one's handler.
		try {
			java.lang.reflect.Field api = TApi.class.getDeclaredField("mInstance");
			api.setAccessible(true);
			api.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Registers a new account through RegisterActivity, which logs it in; returns the account (a phone number). */
	public static String register(String nick) {
		ready();
		String account = String.format("138%08d", System.currentTimeMillis() % 100000000L + ++accounts);
		Activity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.accountedittext)).setText(account);
		((EditText) screen.findViewById(R.id.nickname_edittext)).setText(nick);
		((EditText) screen.findViewById(R.id.password_edittexit)).setText("secret1");
		screen.findViewById(R.id.register_button).performClick();
		if (!until(screen::isFinishing)) {
			throw new IllegalStateException("registration did not finish");
		}
		return account;
	}

	/** Turns the main looper for the given real time, so that background requests land. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		until(() -> System.currentTimeMillis() > end);
	}

	/** Lets the clock run on, as the user waiting. */
	public static void waitFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Starts the activity that the given one started last, as Android would. */
	public static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts of every visible TextView under the view, one a line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
