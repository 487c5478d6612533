/*
 * Each test builds a fresh MainActivity, fills its fields and spinners as a user would, and clicks
 * its buttons and menu items. It then checks the datagrams a loopback peer socket receives or
 * sends back, the response text, the toasts and dialogs, and the values kept in the default shared
 * preferences. Work done off the main thread is awaited by polling with idleUntil, which also
 * drains the main looper so posted updates reach the views. setUp picks fresh ports per test, and
 * tearDown presses Cancel so no listener outlives its test.
 */
package com.mivoria.udpsendreceive;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives MainActivity under Robolectric against a UDP peer on the loopback address. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Typed into the remote-address field and expected back as the sender's address in every
	 * response line built by line().
	 */
	private static final String HOST = "127.0.0.1";
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private DatagramSocket peer;
	private String peerPort;
	private String localPort;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port. The 5 s timeout makes receive() fail the test
		// instead of hanging when the activity sends nothing.
		peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		peer.setSoTimeout(5000);
		peerPort = Integer.toString(peer.getLocalPort());
		// Binds and at once closes a socket only to learn a port that is free, which the activity
		// then binds as its local port.
		try (DatagramSocket free = new DatagramSocket(0)) {
			localPort = Integer.toString(free.getLocalPort());
		}
	}

	@After
	public void tearDown() {
		// Cancel stops any listener the test left running so its socket releases the local port.
		// The field stays null only when a test never calls start().
		if (activity != null) {
			activity.findViewById(R.id.btnCancel).performClick();
		}
		peer.close();
	}

	private void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Tries up to 200 rounds of 25 ms, about 5 s, checking the condition before each sleep. On
	 * time-out the failure message carries the response text to show how far the activity got.
	 */
	private void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue("timed out; response: " + response(), condition.getAsBoolean());
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String response() {
		return text(R.id.tvResponse);
	}

	/**
	 * Matches items by their displayed label. A label that matches nothing leaves the previous
	 * selection in place.
	 */
	private void select(int spinnerId, String label) {
		Spinner spinner = activity.findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(label)) {
				spinner.setSelection(i);
			}
		}
		idle();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private void send(String local, String host, String remote, String msgType, String message,
			String readTimeout) {
		type(R.id.etLocalPort, local);
		type(R.id.etRemoteIp, host);
		type(R.id.etRemotePort, remote);
		select(R.id.spinMessageType, msgType);
		type(R.id.etMessage, message);
		select(R.id.spinReadTimeout, readTimeout);
		activity.findViewById(R.id.btnSend).performClick();
	}

	private DatagramPacket receive() throws Exception {
		// 512 bytes holds every payload these tests send. A longer datagram would be cut to the
		// buffer length.
		DatagramPacket packet = new DatagramPacket(new byte[512], 512);
		peer.receive(packet);
		return packet;
	}

	private void reply(DatagramPacket to, byte[] data) throws Exception {
		// Replies to the packet's source address, which is the activity's bound local port, where
		// a listening activity reads.
		peer.send(new DatagramPacket(data, data.length, to.getSocketAddress()));
	}

	private void assertNothingSent() throws Exception {
		// Shortens the timeout to 300 ms so the check finishes quickly. The setting stays for the
		// rest of the test, and every caller uses this after its last receive().
		peer.setSoTimeout(300);
		try {
			receive();
			fail("a datagram was sent");
		} catch (SocketTimeoutException expected) {
		}
	}

	private String line(int seq, String payload) {
		return "<Seq " + seq + ";" + HOST + ":" + peerPort + "> " + payload;
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String dialogTitle() {
		return shadowOf(dialog()).getTitle().toString();
	}

	private static String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	private boolean enabled(int id) {
		return activity.findViewById(id).isEnabled();
	}

	/**
	 * Send, the mode spinner and the address and port fields must all be disabled while listening
	 * and all enabled otherwise. The message fields are not checked.
	 */
	private void assertLocked(boolean locked) {
		for (int id : new int[] {R.id.btnSend, R.id.spinMode, R.id.etLocalPort, R.id.etRemoteIp,
				R.id.etRemotePort}) {
			assertEquals(!locked, enabled(id));
		}
	}

	@Test
	public void startRestoresSavedFieldsWithActionBarMenuSpinnersAndAd() {
		// commit() writes synchronously, so the values are stored before the activity reads them
		// when it is created.
		prefs().edit().putString("prefLocalPort", "4000").putString("prefRemoteHost", HOST)
				.putString("prefRemotePort", "5000").commit();
		start();
		assertEquals("4000", text(R.id.etLocalPort));
		assertEquals(HOST, text(R.id.etRemoteIp));
		assertEquals("5000", text(R.id.etRemotePort));
		assertTrue(activity.getActionBar().isShowing());
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals("My IP", menu.findItem(R.id.action_get_ip).getTitle());
		assertEquals("Rate / Comment", menu.findItem(R.id.action_rate_comment).getTitle());
		assertEquals("Help", menu.findItem(R.id.action_help).getTitle());
		assertEquals(2, ((Spinner) activity.findViewById(R.id.spinMode)).getCount());
		assertEquals(2, ((Spinner) activity.findViewById(R.id.spinMessageType)).getCount());
		assertEquals(2, ((Spinner) activity.findViewById(R.id.spinMessageTypeReceiveOnly)).getCount());
		// Seven read-timeout choices, each mapped to its value in
		// eachReadTimeoutLabelGivesItsOwnTimeout.
		assertEquals(7, ((Spinner) activity.findViewById(R.id.spinReadTimeout)).getCount());
		assertTrue(((RelativeLayout) activity.findViewById(R.id.adLayout)).getChildAt(0) instanceof AdView);
	}

	@Test
	public void sendWithoutListeningSendsUtf8ToastsAndSavesTheFields() throws Exception {
		start();
		// The surrounding spaces are expected to be trimmed before encoding, and é goes out as its
		// UTF-8 bytes.
		send(localPort, HOST, peerPort, "ASCII", " héllo ", "Don't Listen");
		DatagramPacket packet = receive();
		assertEquals("héllo", new String(packet.getData(), 0, packet.getLength(), UTF_8));
		// The datagram's source port shows the activity sends from the local port that was
		// entered.
		assertEquals(localPort, Integer.toString(packet.getPort()));
		idleUntil(() -> "Datagram Sent".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(localPort, prefs().getString("prefLocalPort", null));
		assertEquals(HOST, prefs().getString("prefRemoteHost", null));
		assertEquals(peerPort, prefs().getString("prefRemotePort", null));
	}

	@Test
	public void hexGoesOutAsItsBytesItsReplyShowsAsHexAndAnEmptyMessageAsNoBytes() throws Exception {
		start();
		// Upper-case digits are accepted: ED arrives as 0xed.
		send(localPort, HOST, peerPort, "HEX", "2b11020000ED", "1 second");
		DatagramPacket packet = receive();
		assertArrayEquals(new byte[] {0x2b, 0x11, 2, 0, 0, (byte) 0xed},
				Arrays.copyOf(packet.getData(), packet.getLength()));
		reply(packet, new byte[] {(byte) 0xca, (byte) 0xfe, 0x0f});
		// Waiting for End Listening ensures the listen run has released the local port before the
		// next send binds it again.
		idleUntil(() -> response().contains("End Listening."));
		assertTrue(response().contains(line(1, "cafe0f")));

		// An empty ASCII message still sends a datagram, of length zero.
		send(localPort, HOST, peerPort, "ASCII", "", "Don't Listen");
		assertEquals(0, receive().getLength());
	}

	@Test
	public void sendReceiveShowsTheReplyAndLocksTheFieldsWhileListening() throws Exception {
		start();
		send(localPort, HOST, peerPort, "ASCII", "ping", "2 seconds");
		DatagramPacket packet = receive();
		idleUntil(() -> response().contains("Begin Listening..."));
		assertLocked(true);
		reply(packet, "pong".getBytes(UTF_8));
		idleUntil(() -> response().contains("End Listening."));
		assertTrue(response().contains(line(1, "pong")));
		assertLocked(false);
		assertNull(dialog());
	}

	@Test
	public void aPortInUseOrNoReplyWarnsThenEndsListening() throws Exception {
		start();
		// Holding the chosen local port open makes the activity's bind fail, which must give a
		// Warning dialog and send no datagram.
		try (DatagramSocket taken = new DatagramSocket(0)) {
			send(Integer.toString(taken.getLocalPort()), HOST, peerPort, "ASCII", "ping", "1 second");
			idleUntil(() -> response().contains("End Listening."));
		}
		assertEquals("Warning", dialogTitle());
		assertNothingSent();

		ShadowAlertDialog.reset();
		// The peer never answers this ping, so the 1 second read times out and the problem dialog
		// follows.
		send(localPort, HOST, peerPort, "ASCII", "ping", "1 second");
		// The first run already left one End Listening in the text. indexOf and lastIndexOf differ
		// only once a second one appears.
		idleUntil(() -> response().indexOf("End Listening.") != response().lastIndexOf("End Listening."));
		assertTrue(dialogMessage().startsWith("There was a problem while trying to send/receive."));
		assertTrue(enabled(R.id.btnSend));
	}

	@Test
	public void infiniteListeningShowsEachReplyInTurnUntilCancel() throws Exception {
		start();
		// Infinite keeps reading after each reply, so three replies arrive in turn as Seq 1 to 3,
		// and only Cancel ends the run.
		send(localPort, HOST, peerPort, "ASCII", "ping", "Infinite");
		DatagramPacket packet = receive();
		for (int i = 1; i <= 3; i++) {
			reply(packet, ("reply" + i).getBytes(UTF_8));
			// Copied into an effectively final local so the lambda can capture it, which the
			// changing loop variable i cannot be.
			String expected = line(i, "reply" + i);
			idleUntil(() -> response().contains(expected));
		}
		activity.findViewById(R.id.btnCancel).performClick();
		idleUntil(() -> response().contains("End Listening."));
		assertNull(dialog());
	}

	@Test
	public void receiveOnlyShowsEachDatagramAsChosenAndSavesOnlyTheLocalPort() throws Exception {
		start();
		select(R.id.spinMode, "Receive Only");
		assertEquals(View.GONE, activity.findViewById(R.id.llModeSendAndReceive).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvMsgTypeReceiveOnly).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llMsgTypeReceiveOnly).getVisibility());
		assertEquals("Start Listening", text(R.id.btnSend));
		select(R.id.spinMessageTypeReceiveOnly, "HEX");
		type(R.id.etLocalPort, localPort);
		type(R.id.etRemoteIp, HOST);
		activity.findViewById(R.id.btnSend).performClick();
		idleUntil(() -> response().contains("Begin Listening..."));
		InetAddress local = InetAddress.getLoopbackAddress();
		// Datagrams go straight to the local port, since in this mode the activity sends nothing
		// first.
		peer.send(new DatagramPacket(new byte[] {1, (byte) 0xab}, 2, local, Integer.parseInt(localPort)));
		peer.send(new DatagramPacket(new byte[] {2}, 1, local, Integer.parseInt(localPort)));
		idleUntil(() -> response().contains(line(2, "02")));
		assertTrue(response().contains(line(1, "01ab")));
		assertEquals(localPort, prefs().getString("prefLocalPort", null));
		// The typed remote host is not stored in this mode.
		assertNull(prefs().getString("prefRemoteHost", null));
		assertNothingSent();

		// Leaving the screen stops the listener and frees the port.
		controller.pause().stop().destroy();
		idleUntil(() -> response().contains("End Listening."));
		// Binding the same port succeeds only if destroying the activity closed its socket.
		// Otherwise the constructor throws a SocketException.
		new DatagramSocket(Integer.parseInt(localPort)).close();
	}

	@Test
	public void cancelStopsListeningWithoutWarningAndListeningWorksAgain() throws Exception {
		start();
		select(R.id.spinMode, "Receive Only");
		type(R.id.etLocalPort, localPort);
		activity.findViewById(R.id.btnSend).performClick();
		idleUntil(() -> response().contains("Begin Listening..."));
		assertFalse(enabled(R.id.btnSend));
		activity.findViewById(R.id.btnCancel).performClick();
		// Send is enabled again as soon as Cancel is clicked, before the worker reports End
		// Listening.
		assertTrue(enabled(R.id.btnSend));
		idleUntil(() -> response().contains("End Listening."));
		assertNull(dialog());

		activity.findViewById(R.id.btnSend).performClick();
		idleUntil(() -> response().startsWith("Begin Listening..."));
		byte[] hi = "hi".getBytes(UTF_8);
		peer.send(new DatagramPacket(hi, 2, InetAddress.getLoopbackAddress(), Integer.parseInt(localPort)));
		idleUntil(() -> response().contains(line(1, "hi")));
	}

	@Test
	public void onlyTheFirstBadFieldIsReportedEachInItsOwnWayAndNothingIsSent() throws Exception {
		start();
		// Every field is bad, but only the local port is reported, and it is reported as a toast,
		// not a dialog.
		send("0", "", "x", "HEX", "zz", "Don't Listen");
		assertEquals("The local port specified is invalid", ShadowToast.getTextOfLatestToast());
		assertNull(dialog());
		// Each row holds host, remote port, message type, message and the expected start of the
		// dialog text. The fields before the bad one are valid, so each row reaches a later check.
		// "2b1" has an odd digit count and "2b 1" holds a space, and both fail conversion.
		String[][] cases = {
				{"", "x", "HEX", "zz", "You must specify a Remote IP or Host Address"},
				{"bad host", peerPort, "ASCII", "", "The IP Address or Host you entered is invalid"},
				{HOST, "65536", "ASCII", "", "The remote port specified is invalid"},
				{HOST, peerPort, "HEX", "2b1", "There was a problem converting the HEX string"},
				{HOST, peerPort, "HEX", "2b 1", "There was a problem converting the HEX string"}};
		for (String[] c : cases) {
			ShadowAlertDialog.reset();
			send(localPort, c[0], c[1], c[2], c[3], "Don't Listen");
			assertTrue(c[0] + " " + c[1] + " " + c[3], dialogMessage().startsWith(c[4]));
		}
		assertNothingSent();
	}

	@Test
	public void theReadTimeoutChoiceSetsTheButtonLabel() {
		start();
		select(R.id.spinReadTimeout, "Infinite");
		assertEquals("Send / Receive", text(R.id.btnSend));
		select(R.id.spinReadTimeout, "Don't Listen");
		assertEquals("Send", text(R.id.btnSend));
		select(R.id.spinMode, "Receive Only");
		select(R.id.spinMode, "Send And Receive");
		assertEquals("Send", text(R.id.btnSend));
	}

	@Test
	public void eachReadTimeoutLabelGivesItsOwnTimeout() throws Exception {
		start();
		// m_readTimeout is private, so it is read by reflection. The expected values show it is
		// set even when the send then stops at the local port check.
		Field readTimeout = MainActivity.class.getDeclaredField("m_readTimeout");
		readTimeout.setAccessible(true);
		// -1 is for Don't Listen, then 1 to 16 seconds in milliseconds, then 0 for Infinite, in
		// spinner order.
		int[] expected = {-1, 1000, 2000, 4000, 8000, 16000, 0};
		Spinner spinner = activity.findViewById(R.id.spinReadTimeout);
		for (int i = 0; i < expected.length; i++) {
			spinner.setSelection(i);
			activity.findViewById(R.id.btnSend).performClick(); // the empty local port sends nothing
			assertEquals(spinner.getSelectedItem().toString(), expected[i], readTimeout.getInt(activity));
		}
		assertEquals("The local port specified is invalid", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myIpShowsThisMachinesIpv4AddressOrAWarning() throws Exception {
		start();
		shadowOf(activity).clickMenuItem(R.id.action_get_ip);
		// Works out independently whether this machine has a non-loopback IPv4 address, so the
		// test holds on hosts with or without one.
		boolean hasIpv4 = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
				.anyMatch(a -> a instanceof Inet4Address && !a.isLoopbackAddress());
		assertEquals(hasIpv4 ? "My (local) IP Address" : "Warning", dialogTitle());
		if (hasIpv4) {
			InetAddress address = InetAddress.getByName(dialogMessage());
			assertTrue(address instanceof Inet4Address && !address.isLoopbackAddress());
			// The shown address must belong to one of this machine's interfaces.
			assertNotNull(NetworkInterface.getByInetAddress(address));
		}
	}

	@Test
	public void rateOpensTheMarketPageElseTheWebPage() {
		start();
		shadowOf(activity).clickMenuItem(R.id.action_rate_comment);
		// getNextStartedActivity removes the recorded intent, so the second click's intent is the
		// next one read.
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.mivoria.udpsendreceive", market.getDataString());

		// With no app for market: links, the web page opens.
		String web = "http://play.google.com/store/apps/details?id=com.mivoria.udpsendreceive";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		// With activity checking on, starting an intent that nothing resolves throws. So the
		// market intent fails, and the activity falls back to the web page, the only intent
		// registered.
		shadowOf(activity.getApplication()).checkActivities(true);
		shadowOf(activity).clickMenuItem(R.id.action_rate_comment);
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void helpShowsTheHelpDialog() {
		start();
		shadowOf(activity).clickMenuItem(R.id.action_help);
		assertEquals("Help", dialogTitle());
		assertTrue(dialogMessage().contains("Send And Receive:"));
	}

	@Test
	public void okDialogClosesOnlyOnOkWhichRunsItsHandler() {
		start();
		boolean[] ran = {false};
		// The markup is rendered, so the message compares as plain "bold text".
		OkDialog ok = new OkDialog(activity, "Title", "<b>bold</b> text");
		ok.setHandlerListener(() -> ran[0] = true);
		ok.Show();
		AlertDialog dialog = dialog();
		assertEquals("Title", dialogTitle());
		assertEquals("bold text", dialogMessage());
		// The dialog cannot be cancelled: back neither closes it nor runs the handler.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		assertFalse(ran[0]);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work the click queued on the main looper run before the handler flag is
		// checked.
		idle();
		assertTrue(ran[0]);
		assertFalse(dialog.isShowing());
	}
}
