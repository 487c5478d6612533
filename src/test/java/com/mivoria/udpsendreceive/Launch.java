/*
 * Drives MainActivity from system properties. Each spinner is matched by its visible label, and
 * each text field takes its property, or empty text when the property is unset. The run loop keeps
 * draining the main looper so the activity's worker can post its results while wall-clock time
 * passes. Output goes to standard out, and nothing is asserted about what the screen shows.
 */
package com.mivoria.udpsendreceive;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): starts MainActivity under Robolectric as Android would, fills the
 * screen from -D properties, presses the button, lets the worker run for -Dseconds, presses Cancel
 * and prints what the screen then shows. The ordinary test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	private MainActivity activity;

	/**
	 * Leaves the spinner at its current choice when the property is unset or matches no item. The
	 * idle afterwards lets any selection callback queued on the main looper run before the next
	 * field is set.
	 */
	private void select(int spinnerId, String property) {
		Spinner spinner = activity.findViewById(spinnerId);
		String label = System.getProperty(property);
		for (int i = 0; label != null && i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(label)) {
				spinner.setSelection(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void type(int editTextId, String property) {
		((EditText) activity.findViewById(editTextId)).setText(System.getProperty(property, ""));
	}

	/**
	 * Polls in 50 ms steps so results posted to the main thread reach the views while time runs. A
	 * final idle drains anything posted during the last step.
	 */
	private void run(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launch() throws InterruptedException {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		select(R.id.spinMode, "mode");
		type(R.id.etLocalPort, "localPort");
		type(R.id.etRemoteIp, "remoteHost");
		type(R.id.etRemotePort, "remotePort");
		select(R.id.spinMessageType, "messageType");
		select(R.id.spinMessageTypeReceiveOnly, "messageType");
		type(R.id.etMessage, "message");
		select(R.id.spinReadTimeout, "readTimeout");
		activity.findViewById(R.id.btnSend).performClick();
		// With -Dseconds unset this is 5000 ms of listening. A non-numeric value throws
		// NumberFormatException before Cancel is pressed.
		run(1000L * Integer.parseInt(System.getProperty("seconds", "5")));
		activity.findViewById(R.id.btnCancel).performClick();
		run(200);

		System.out.println("Response:\n" + ((TextView) activity.findViewById(R.id.tvResponse)).getText());
		System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}
	}
}
