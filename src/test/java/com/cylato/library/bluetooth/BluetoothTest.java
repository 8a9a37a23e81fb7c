/*
 * Robolectric tests that drive the Bluetooth facade against a shadow adapter and check what it
 * reports through a RecordingCallback. Host tests reach the running ServerThread's accept socket
 * by reflection and have the shadow server socket hand it a device, so the test holds the same
 * socket the host's connection thread uses. Lines are fed into a socket's shadow input stream with
 * a CRLF ending, and writes are read back line by line from its output sink. Events from
 * connection threads are awaited, while broadcasts become visible only after the main looper is
 * idled.
 */
package com.cylato.library.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.cylato.library.RecordingCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	/**
	 * Parsed with UUID.fromString in the client tests and passed as text to initialize() together
	 * with the service name "chat".
	 */
	private static final String	UUID_TEXT	= "fa87c0d0-afac-11de-8a39-0800200c9a66";
	/**
	 * Used both as the Bluetooth device address and inside the expected callback lines.
	 */
	private static final String	FIRST		= "00:11:22:33:44:01";
	private static final String	SECOND		= "00:11:22:33:44:02";

	private Activity			mActivity;
	private RecordingCallback	mCallback;
	private Bluetooth			mBluetooth;
	private BluetoothAdapter	mAdapter;

	@Before
	public void setUp() {

		// setup() takes the activity through its lifecycle to resumed. initialize() is then
		// expected to register exactly one receiver, as the first test checks.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mCallback = new RecordingCallback();
		mBluetooth = new Bluetooth();
		mBluetooth.initialize(mActivity, mCallback, "chat", UUID_TEXT);
		// The shadow state set on this adapter is what the status test expects the facade to
		// report.
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	private BluetoothDevice device(String address, String name) {

		// The shadow name is what callbacks report, so expected lines read for example
		// "onDeviceConnected 00:11:22:33:44:01 one".
		BluetoothDevice device = mAdapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	// A device connecting to the started host
	private BluetoothSocket connectToHost(BluetoothDevice device) {

		// Reads private fields by name, so renaming mServerThread in the facade or mServerSocket
		// in ServerThread breaks every host test. startHost() must have run first, or there is no
		// thread to read from.
		Object serverThread = ReflectionHelpers.getField(mBluetooth, "mServerThread");
		BluetoothServerSocket serverSocket = ReflectionHelpers.getField(serverThread, "mServerSocket");
		// Lets the blocked accept() return a socket for this device and hands the test that same
		// socket, so it can feed lines in and read what the host writes.
		return shadowOf(serverSocket).deviceConnected(device);
	}

	// The far end of the socket writes a line
	private static void feed(BluetoothSocket socket, String line) throws IOException {

		// The CRLF ending completes the line the connection thread is reading, so it can deliver
		// the text without the ending.
		shadowOf(socket).getInputStreamFeeder().write((line + "\r\n").getBytes());
	}

	// The far end of the socket reads what was written to it
	private static BufferedReader sink(BluetoothSocket socket) {

		// readLine() on this reader blocks until a whole line has been written to the socket.
		return new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink()));
	}

	private int registeredReceivers() {

		// Counts receivers on the application, which is where registrations through the activity
		// show up under Robolectric.
		return shadowOf(mActivity.getApplication()).getRegisteredReceivers().size();
	}

	@Test
	public void receiverFollowsLifecycleAndClearStopsEverything() throws Exception {

		// One receiver is already registered by the initialize() call in setUp().
		assertEquals(1, registeredReceivers());
		// The first onResume() after initialize() registers no second time
		mBluetooth.onResume();
		assertEquals(1, registeredReceivers());
		mBluetooth.onPause();
		assertEquals(0, registeredReceivers());
		mBluetooth.onResume();
		assertEquals(1, registeredReceivers());

		// Discovery and a hosted connection are both started so that clear() can be shown to end
		// each of them.
		mBluetooth.discoverDevices();
		mBluetooth.startHost();
		BluetoothSocket hosted = connectToHost(device(FIRST, "one"));
		// Waiting for the connect event makes sure the connection thread is already in the host's
		// list before clear() runs.
		mCallback.await("onDeviceConnected " + FIRST);

		mBluetooth.clear();

		assertEquals(0, registeredReceivers());
		assertFalse(mAdapter.isDiscovering());
		assertFalse(hosted.isConnected());

		// clear() from onDestroy(), after onPause() has unregistered
		Bluetooth paused = new Bluetooth();
		paused.initialize(mActivity, mCallback, "chat", UUID_TEXT);
		paused.onPause();
		paused.clear();
		assertEquals(0, registeredReceivers());
	}

	@Test
	public void statusComesFromTheAdapterOrHasItsOwnAnswersWithout() {

		ShadowBluetoothAdapter adapter = shadowOf(mAdapter);
		adapter.setState(BluetoothAdapter.STATE_ON);
		adapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		adapter.setAddress(FIRST);
		mAdapter.setName("phone");

		assertTrue(mBluetooth.isAvailable());
		assertEquals(BluetoothAdapter.STATE_ON, mBluetooth.getState());
		assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, mBluetooth.getScanMode());
		assertEquals(FIRST, mBluetooth.getAddress());
		assertEquals("phone", mBluetooth.getName());
		adapter.setAddress(null);
		// With the adapter address cleared, the facade is expected to return this fixed address
		// instead of null.
		assertEquals("02:00:00:00:00:00", mBluetooth.getAddress());

		// Reports Bluetooth as unsupported, so the facade initialized next is expected to return
		// -1, false or an empty string instead of querying an adapter.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Bluetooth none = new Bluetooth();
		none.initialize(mActivity, mCallback, "chat", UUID_TEXT);

		assertFalse(none.isAvailable());
		assertEquals(-1, none.getState());
		assertEquals(-1, none.getScanMode());
		assertFalse(none.isDiscovering());
		assertEquals("", none.getAddress());
		assertEquals("", none.getName());
	}

	@Test
	public void adapterBroadcastsReachTheCallback() {

		mActivity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)
				.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON));
		mActivity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE)
				.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE));
		mActivity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED)
				.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTING));
		mActivity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		mActivity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		mActivity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device(FIRST, "one")));
		// The broadcasts reach the receiver only when the main looper runs, so every assertion
		// below has to come after this idle.
		shadowOf(Looper.getMainLooper()).idle();

		// The expected text carries the int values of the extras sent above, because record()
		// appends ints in decimal.
		assertTrue(mCallback.has("onStateChanged 12 11"));
		assertTrue(mCallback.has("onScanModeChanged 21 20"));
		assertTrue(mCallback.has("onConnectionStateChanged 2 1"));
		assertTrue(mCallback.has("onDiscoveryStarted"));
		assertTrue(mCallback.has("onDiscoveryFinished"));
		assertTrue(mCallback.has("onDeviceFound " + FIRST + " one"));
	}

	@Test
	public void requestsStartTheSystemActivities() {

		ShadowActivity activity = shadowOf(mActivity);

		mBluetooth.requestEnable();
		// Started intents are taken in the order they were started, so the next call sees the
		// discoverable request.
		ShadowActivity.IntentForResult enable = activity.getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		assertEquals(Bluetooth.REQUEST_ENABLE_BT, enable.requestCode);

		mBluetooth.requestDiscoverable(120);
		ShadowActivity.IntentForResult discoverable = activity.getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.intent.getAction());
		// The fallback of 0 makes a missing duration extra fail the comparison with 120.
		assertEquals(120, discoverable.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		assertEquals(Bluetooth.REQUEST_DISCOVERABLE_BT, discoverable.requestCode);
	}

	@Test
	public void pairedDevicesAreReported() {

		shadowOf(mAdapter).setBondedDevices(new HashSet<>(Arrays.asList(device(FIRST, "one"), device(SECOND, "two"))));

		// The assertions use has() without waiting, so each paired device is expected to be
		// reported on the calling thread before this call returns.
		mBluetooth.queryPairedDevices();

		assertTrue(mCallback.has("onQueryPairedDevice " + FIRST + " one"));
		assertTrue(mCallback.has("onQueryPairedDevice " + SECOND + " two"));
	}

	@Test
	public void discoveryStartsRestartsAndStops() {

		mBluetooth.discoverDevices();
		assertTrue(mBluetooth.isDiscovering());
		// A second call while discovery is running is expected to leave discovery running.
		mBluetooth.discoverDevices();
		assertTrue(mBluetooth.isDiscovering());

		mBluetooth.cancelDiscovery();
		assertFalse(mBluetooth.isDiscovering());
	}

	@Test
	public void hostTalksWithManyDevicesAndDropsOne() throws Exception {

		mBluetooth.startHost();
		BluetoothSocket first = connectToHost(device(FIRST, "one"));
		BluetoothSocket second = connectToHost(device(SECOND, "two"));
		// Each device's connection is handed over on the server thread, so the test waits for the
		// reports instead of checking them at once.
		mCallback.await("onDeviceConnected " + FIRST + " one");
		mCallback.await("onDeviceConnected " + SECOND + " two");

		feed(first, "from one");
		feed(second, "from two");
		mCallback.await("onMessageReceived " + FIRST + " from one");
		mCallback.await("onMessageReceived " + SECOND + " from two");

		BufferedReader firstSink = sink(first);
		BufferedReader secondSink = sink(second);
		mBluetooth.sendMessageToAll("to all");
		// The sink readers exist before the send, and each readLine() blocks until its device's
		// connection thread has written the line.
		assertEquals("to all", firstSink.readLine());
		assertEquals("to all", secondSink.readLine());

		mBluetooth.sendMessage(new String[]{SECOND}, "to two");
		assertEquals("to two", secondSink.readLine());
		// Nothing waiting in the first device's sink shows the targeted send skipped it.
		assertEquals(0, shadowOf(first).getOutputStreamSink().available());

		// Closing cancels the first device's connection and removing drops it from the host's
		// list, so the following send to all reaches only the second device.
		mBluetooth.hostCloseConnection(FIRST);
		mBluetooth.hostRemoveConnection(FIRST);
		assertFalse(first.isConnected());
		mBluetooth.sendMessageToAll("still here");
		assertEquals("still here", secondSink.readLine());
		assertEquals(0, shadowOf(first).getOutputStreamSink().available());

		mBluetooth.stopAcceptingNewConnectionsOnHost();
		Object serverThread = ReflectionHelpers.getField(mBluetooth, "mServerThread");
		// With the first device removed, index 0 holds the second device's connection thread. It
		// is read as a Thread, which is all the join and handler below need.
		Thread reader = ReflectionHelpers.<List<Thread>>getField(serverThread, "mConnectionThreads").get(0);
		AtomicReference<Throwable> crash = new AtomicReference<>();
		// Records any exception that ends the reader, so a crash after cancelHost() shows up as a
		// non-null value.
		reader.setUncaughtExceptionHandler((thread, error) -> crash.set(error));
		mBluetooth.cancelHost();
		assertFalse(second.isConnected());

		// A line that the reader still gets after the cancel ends it quietly
		feed(second, "late");
		// Bounded so a reader that never ends fails the test instead of hanging it.
		reader.join(5000);
		assertFalse(reader.isAlive());
		assertEquals(null, crash.get());
	}

	@Test
	public void clientConnectsSwapsLinesAndSeesTheHostLeave() throws Exception {

		BluetoothDevice host = device(FIRST, "host");
		// Robolectric's shared client socket has no device of its own
		BluetoothSocket socket = host.createRfcommSocketToServiceRecord(UUID.fromString(UUID_TEXT));
		// Because the client thread is expected to use this same socket object, the test can read
		// what the client writes and feed it lines as the host.
		ReflectionHelpers.setField(socket, "mDevice", host);

		mBluetooth.startClient(FIRST);
		mCallback.await("onConnectedToHost " + FIRST + " host");

		// A client sends to its host whatever addresses it is given, so an empty array still
		// delivers the line.
		mBluetooth.sendMessage(new String[]{}, "hello host");
		assertEquals("hello host", sink(socket).readLine());
		feed(socket, "hello client");
		mCallback.await("onMessageReceived " + FIRST + " hello client");

		// An empty line is the host going away
		feed(socket, "");
		mCallback.await("onDeviceDisconnected " + FIRST);

		mBluetooth.cancelClient();
		// After cancelClient() the facade is expected to have no client thread and to report the
		// send as an error instead.
		mBluetooth.sendMessageToAll("gone");
		mCallback.await("onError Bluetooth-java clientSendMessageToAll thread-is-null");
	}

	@Test
	public void clientWhoseConnectFailsReportsIt() throws Exception {

		BluetoothDevice host = device(FIRST, "host");
		BluetoothSocket socket = host.createRfcommSocketToServiceRecord(UUID.fromString(UUID_TEXT));
		ReflectionHelpers.setField(socket, "mDevice", host);
		// Robolectric throws the given exception from a closed socket's connect
		shadowOf(socket).setConnectException(new IOException("refused"));
		// The exception is thrown only from a closed socket's connect, so the socket is closed
		// before the client starts.
		socket.close();

		mBluetooth.startClient(FIRST);

		// The client thread is expected to report the exception's message through onError and then
		// report the failed connect.
		mCallback.await("onError Bluetooth-ClientThread-java run refused");
		mCallback.await("onConnectFailed " + FIRST);
	}

	@Test
	public void sendingWithoutHostOrClientReportsThreadIsNull() {

		// With neither side started, the send is reported under the client's method name.
		mBluetooth.sendMessage(new String[]{FIRST}, "nobody");
		assertTrue(mCallback.has("onError Bluetooth-java clientSendMessage thread-is-null"));

		mBluetooth.startHost();
		// After cancelHost() the errors name the host's send methods, so the facade is expected to
		// keep acting as host even though its server thread is gone.
		mBluetooth.cancelHost();
		mBluetooth.sendMessageToAll("nobody");
		mBluetooth.sendMessage(new String[]{FIRST}, "nobody");
		assertTrue(mCallback.has("onError Bluetooth-java hostSendMessageToAll thread-is-null"));
		assertTrue(mCallback.has("onError Bluetooth-java hostSendMessage thread-is-null"));
	}

	@Test
	public void locationPermissionIsAskedDirectlyOrFromTheExplanation() {

		mBluetooth.requestLocationPermission();
		ShadowActivity.PermissionsRequest direct = shadowOf(mActivity).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, direct.requestedPermissions[0]);
		// Without a rationale to show, the permission is expected to be requested straight away
		// with this request code.
		assertEquals(10246, direct.requestCode);

		shadowOf(mActivity.getPackageManager())
				.setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
		mBluetooth.requestLocationPermission();
		// With a rationale to show, no new request is made (the last request is the same object),
		// and a dialog appears instead.
		assertTrue(direct == shadowOf(mActivity).getLastRequestedPermission());

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs any work posted by the click, after which a new permission request is
		// expected.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(direct != shadowOf(mActivity).getLastRequestedPermission());
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
				shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);
	}
}
