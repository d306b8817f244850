package com.seldator.httpcommander;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What the tests need of the host: waiting for the app's background jobs, as the system runs them. */
public final class TestHost {
	/** Runs the main looper until a background job of the app has reported back. */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the button with that caption in a screen, as a user would. */
	public static void clickButton(Activity activity, String caption) {
		click(activity.getWindow().getDecorView(), caption);
	}

	private static void click(View view, String caption) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(caption)) {
			view.performClick();
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) click(((ViewGroup) view).getChildAt(i), caption);
		}
	}

	/**
	 * A receiver handed to a service through an intent gets its results on its own handler, as on
	 * a device; Robolectric's default shadow calls it on the sender's thread.
	 */
	@Implements(ResultReceiver.class)
	public static class ResultReceiverOnHandler {
		@RealObject
		private ResultReceiver real;

		@Implementation
		protected void send(int resultCode, Bundle resultData) {
			Handler handler = ReflectionHelpers.getField(real, "mHandler");
			handler.post(() -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
					ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData)));
		}
	}
}
