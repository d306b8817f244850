package com.seldator.httpcommander;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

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
