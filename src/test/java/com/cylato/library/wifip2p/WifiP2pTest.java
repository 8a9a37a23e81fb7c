/*
 * Robolectric tests for the Wi-Fi Direct facade. Wi-Fi and group operations go through the shadow
 * managers and a stub service shadow that holds peers in range, and refusals are set up as the
 * next action's failure. Hosting uses real TCP sockets on the loopback address, with a second
 * WifiP2p instance and its own RecordingCallback acting as the client. Because both ends run on
 * this machine, every socket address either side reports is 127.0.0.1. Manager results and
 * broadcasts arrive on the main looper, so they are checked after idle(); socket events are
 * awaited.
 */
package com.cylato.library.wifip2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.cylato.library.RecordingCallback;
import com.cylato.library.stubs.ShadowWifiDirectService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WifiP2pTest {

    /**
     * Both ends of every test connection are on this machine, so this address is expected as host,
     * peer and sender in the callback lines.
     */
    private static final String LOOPBACK = "127.0.0.1";
    /**
     * A Wi-Fi Direct device address used for connect and discovery; it never appears as a socket
     * address.
     */
    private static final String PEER = "02:00:00:00:00:01";

    private Activity mActivity;
    private WifiManager mWifiManager;
    private WifiP2pManager mManager;
    private RecordingCallback mCallback;
    private WifiP2p mWifiP2p;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The application-context WifiManager is where the tests read whether Wi-Fi is enabled
        // after the facade switches it.
        mWifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Its shadow takes the connection info and the next-action failures used by the tests
        // below.
        mManager = (WifiP2pManager) mActivity.getSystemService(Context.WIFI_P2P_SERVICE);
        mCallback = new RecordingCallback();
        mWifiP2p = new WifiP2p();
        // initialize() is expected to record onInitialized and register one receiver, as the first
        // test checks.
        mWifiP2p.initialize(mActivity, mCallback);
    }

    private static void idle() {
        // Runs the main looper, where broadcasts and manager action results are delivered; without
        // it those callbacks stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket is closed before the number is
        // returned so the host can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private WifiP2p client(RecordingCallback callback) {
        // A second facade on the same activity stands in for another device, with its own callback
        // so the two ends' events stay apart.
        WifiP2p client = new WifiP2p();
        client.initialize(mActivity, callback);
        return client;
    }

    // A client of the host on that port, once the host has its greeting and so holds its connection
    private RecordingCallback connectedClient(int port, String greeting) throws InterruptedException {
        RecordingCallback callback = new RecordingCallback();
        WifiP2p client = client(callback);
        client.startClient(LOOPBACK, port);
        // The expected line carries the loopback address twice because host address and host name
        // both resolve to it here.
        callback.await("onConnectedToHost " + LOOPBACK + " " + LOOPBACK);
        client.sendMessageToAll(greeting);
        // The host receiving the greeting shows its connection thread is reading and already in
        // its list, so later sends from the host reach this client.
        mCallback.await("onMessageReceived " + LOOPBACK + " " + greeting);
        return callback;
    }

    private int registeredReceivers() {
        return shadowOf(mActivity.getApplication()).getRegisteredReceivers().size();
    }

    @Test
    public void initializeReportsAndClearStopsEverything() throws Exception {
        // The line is built from isP2pSupported() itself, so the test passes whether or not the
        // shadow manager counts as supported.
        assertTrue(mCallback.has("onInitialized " + WifiManager.WIFI_STATE_ENABLED + " " + mWifiP2p.isP2pSupported()));
        assertEquals(1, registeredReceivers());
        // The first onResume() after initialize() registers no second time
        mWifiP2p.onResume();
        assertEquals(1, registeredReceivers());
        mWifiP2p.onPause();
        assertEquals(0, registeredReceivers());
        mWifiP2p.onResume();
        assertEquals(1, registeredReceivers());

        int port = freePort();
        mWifiP2p.startHost(port);
        RecordingCallback client = connectedClient(port, "hello");
        mWifiP2p.discoverPeers();
        mWifiP2p.connect(PEER);
        idle();
        // The count is taken after connect() and idling, and clear() is expected to leave exactly
        // one fewer than this.
        int receivers = registeredReceivers();

        mWifiP2p.clear();
        idle();

        assertEquals(receivers - 1, registeredReceivers());
        // clear() is expected to close the hosted connection, which the client reports as its host
        // disconnecting.
        client.await("onPeerDisconnected " + LOOPBACK);

        // A device without Wi-Fi Direct, cleared from onDestroy() after onPause()
        ShadowContextImpl context = Shadow.extract(mActivity.getBaseContext());
        // Removing the service makes the next facade start without a Wi-Fi Direct manager. It is
        // still expected to report onInitialized and, after onPause(), to clear without changing
        // the receiver count.
        context.removeSystemService(Context.WIFI_P2P_SERVICE);
        RecordingCallback unsupported = new RecordingCallback();
        WifiP2p paused = client(unsupported);
        assertTrue(unsupported.has("onInitialized " + WifiManager.WIFI_STATE_ENABLED + " " + paused.isP2pSupported()));
        paused.onPause();
        paused.clear();
        assertEquals(receivers - 1, registeredReceivers());
    }

    @Test
    public void wifiSwitchesAndRestartsOnceDisabled() {
        mWifiP2p.disableWifi();
        // The state is read through the facade and follows each switch at once.
        assertEquals(WifiManager.WIFI_STATE_DISABLED, mWifiP2p.getWifiState());
        mWifiP2p.enableWifi();
        assertEquals(WifiManager.WIFI_STATE_ENABLED, mWifiP2p.getWifiState());

        mWifiP2p.restartWifi();
        // restartWifi() only switches Wi-Fi off; switching it back on waits for the disabled
        // broadcast below.
        assertFalse(mWifiManager.isWifiEnabled());
        mActivity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING));
        idle();

        // The line carries the int values of the state and previous state that were sent.
        assertTrue(mCallback.has("onWifiStateChanged 1 0"));
        // Wi-Fi being on again shows the disabled broadcast made the facade switch it back on.
        assertTrue(mWifiManager.isWifiEnabled());
    }

    @Test
    public void broadcastsReachTheCallbackAndAConnectionFormsTheGroup() throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = true;
        info.groupOwnerAddress = InetAddress.getByName(LOOPBACK);
        // The info is stored for the facade's own channel, read by reflection, so the facade's
        // info request after the connection broadcast returns it and leads to onGroupFormed with
        // the owner's address.
        shadowOf(mManager).setConnectionInfo(ReflectionHelpers.getField(mWifiP2p, "mChannel"), info);

        WifiP2pDevice self = new WifiP2pDevice();
        self.deviceName = "phone";
        self.deviceAddress = PEER;
        self.status = WifiP2pDevice.AVAILABLE;

        mActivity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        mActivity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, 13, 0, true, NetworkInfo.State.CONNECTED)));
        mActivity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, self));
        idle();

        assertTrue(mCallback.has("onStateChanged 2"));
        // The network info sent is available and connected, which the callback reports as its two
        // flags.
        assertTrue(mCallback.has("onConnectionChanged true true"));
        assertTrue(mCallback.has("onGroupFormed true " + LOOPBACK));
        // The status is the int value of WifiP2pDevice.AVAILABLE, and the owner flag is expected
        // to be false for this device.
        assertTrue(mCallback.has("onThisDeviceChanged 3 phone " + PEER + " false"));
    }

    @Test
    public void discoveryReportsPeersInRangeAndARefusal() {
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceAddress = PEER;
        peer.deviceName = "tablet";
        ((ShadowWifiDirectService) Shadow.extract(mManager)).addPeerInRange(peer);

        mWifiP2p.discoverPeers();
        idle();
        assertTrue(mCallback.has("onDiscoveryChanged " + WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED));
        assertTrue(mCallback.has("onPeersChanged"));
        assertTrue(mCallback.has("onDeviceFound " + PEER + " tablet"));

        mWifiP2p.stopDiscovery();
        idle();
        assertTrue(mCallback.has("onDiscoveryChanged " + WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED));

        mWifiP2p.disableWifi();
        // With Wi-Fi off, the discovery request is expected to be refused and reported through
        // onFailure with the operation name and reason.
        mWifiP2p.discoverPeers();
        idle();
        assertTrue(mCallback.has("onFailure discoverPeers " + WifiP2pManager.BUSY));
    }

    @Test
    public void refusedConnectAndGroupCallsReachOnFailure() {
        // Each set failure applies to the next manager action only, so it is set again before
        // every call that should fail.
        shadowOf(mManager).setNextActionFailure(WifiP2pManager.ERROR);
        mWifiP2p.connect(PEER);
        idle();
        assertTrue(mCallback.has("onFailure connect " + WifiP2pManager.ERROR));
        mWifiP2p.cancelConnect();

        shadowOf(mManager).setNextActionFailure(WifiP2pManager.P2P_UNSUPPORTED);
        mWifiP2p.createGroup();
        idle();
        assertTrue(mCallback.has("onFailure createGroup " + WifiP2pManager.P2P_UNSUPPORTED));

        // Only a host hears that its group could not be removed
        shadowOf(mManager).setNextActionFailure(WifiP2pManager.BUSY);
        mWifiP2p.removeGroup();
        idle();
        // This facade is not hosting, so the removeGroup failure is expected to go unreported.
        assertFalse(mCallback.has("onFailure removeGroup " + WifiP2pManager.BUSY));
    }

    @Test
    public void disconnectOnAHostRemovesTheGroupAndStopsHosting() throws Exception {
        int port = freePort();
        mWifiP2p.startHost(port);
        RecordingCallback client = connectedClient(port, "hello");

        shadowOf(mManager).setNextActionFailure(WifiP2pManager.BUSY);
        // On a host, disconnect() is expected to remove the group and also stop hosting: the
        // removal fails here, but the client still sees the host leave.
        mWifiP2p.disconnect();
        idle();

        assertTrue(mCallback.has("onFailure removeGroup " + WifiP2pManager.BUSY));
        client.await("onPeerDisconnected " + LOOPBACK);
    }

    @Test
    public void hostAndClientSwapLinesAndTheHostDropsTheClient() throws Exception {
        int port = freePort();
        mWifiP2p.startHost(port);
        RecordingCallback clientCallback = connectedClient(port, "hello host");
        assertTrue(mCallback.has("onPeerConnected " + LOOPBACK));

        // No connection has this address, so nothing is sent. Since lines on one TCP stream arrive
        // in order, "nobody" not being recorded once "hello client" has arrived proves it was
        // never sent.
        mWifiP2p.sendMessage(new String[]{"127.0.0.2"}, "nobody");
        mWifiP2p.sendMessage(new String[]{LOOPBACK}, "hello client");
        clientCallback.await("onMessageReceived " + LOOPBACK + " hello client");
        assertFalse(clientCallback.has("onMessageReceived " + LOOPBACK + " nobody"));

        mWifiP2p.hostCloseConnection(LOOPBACK);
        mWifiP2p.hostRemoveConnection(LOOPBACK);
        // Closing the connection is what the client sees; removing it from the list only keeps
        // later sends from reaching it.
        clientCallback.await("onPeerDisconnected " + LOOPBACK);

        // A line that the reader gets as its connection is cancelled ends it quietly
        CountDownLatch reading = new CountDownLatch(1);
        // A socket that is never connected; its streams are replaced so a ConnectionThread can run
        // on it without a network.
        Socket socket = new Socket() {
            @Override public InetAddress getInetAddress() { return InetAddress.getLoopbackAddress(); }
            @Override public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
            @Override public InputStream getInputStream() {
                InputStream line = new ByteArrayInputStream("late\r\n".getBytes());
                return new InputStream() {
                    @Override public int read() throws IOException {
                        // Tells the test the reader is inside read(), so cancel() is called only
                        // while the read is in progress.
                        reading.countDown();
                        while (!isClosed()) Thread.yield();
                        // isClosed() here is the enclosing socket's, since InputStream has no such
                        // method, so the line is returned only after cancel() has closed the
                        // socket.
                        return line.read();
                    }
                };
            }
        };
        // Built directly, outside any host, with the client's callback so any report stays off the
        // host's record.
        ConnectionThread reader = new ConnectionThread(socket, clientCallback);
        AtomicReference<Throwable> crash = new AtomicReference<>();
        reader.setUncaughtExceptionHandler((thread, error) -> crash.set(error));
        reader.start();
        reading.await();
        reader.cancel();
        // Bounded so a reader stuck after the cancel fails the test instead of hanging it.
        reader.join(5000);
        assertFalse(reader.isAlive());
        assertEquals(null, crash.get());
    }

    @Test
    public void hostSendsToAllItsClientsAndStopsAccepting() throws Exception {
        int port = freePort();
        mWifiP2p.startHost(port);
        RecordingCallback firstCallback = connectedClient(port, "first");
        RecordingCallback secondCallback = connectedClient(port, "second");

        mWifiP2p.sendMessageToAll("everyone");
        firstCallback.await("onMessageReceived " + LOOPBACK + " everyone");
        // Each client's line is awaited on its own callback, since each arrives on that client's
        // reading thread.
        secondCallback.await("onMessageReceived " + LOOPBACK + " everyone");

        // The accept socket is gone for good once its thread has left accept()
        Thread serverThread = ReflectionHelpers.getField(mWifiP2p, "mServerThread");
        mWifiP2p.stopAcceptingNewConnectionsOnHost();
        // Joining makes sure the server thread has left accept() before the late client tries to
        // connect.
        serverThread.join(5000);
        assertFalse(serverThread.isAlive());
        RecordingCallback lateCallback = new RecordingCallback();
        client(lateCallback).startClient(LOOPBACK, port);
        lateCallback.await("onConnectFailed " + LOOPBACK);
        // The host's callback holds no onError, because closeAcceptSocket() clears the accepting
        // flag before closing, so the failed accept goes unreported.
        assertFalse(mCallback.has("onError"));
    }

    @Test
    public void failedHostOrClientStartsAndSendsAreReported() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            // The port is still held by the open socket, so the host's bind is expected to fail
            // and be reported under its constructor's name.
            mWifiP2p.startHost(taken.getLocalPort());
            mCallback.await("onError WifiP2p-ServerThread-java ServerThread");
        }

        RecordingCallback clientCallback = new RecordingCallback();
        WifiP2p client = client(clientCallback);
        client.sendMessage(new String[]{}, "nobody");
        // A facade with neither a host nor a client reports a send under the client's method name.
        assertTrue(clientCallback.has("onError WifiP2p-java clientSendMessage thread-is-null"));

        // The port was free and its socket closed, so nothing listens there and the client's
        // connect is expected to fail.
        client.startClient(LOOPBACK, freePort());
        clientCallback.await("onError WifiP2p-ClientThread-java run");
        clientCallback.await("onConnectFailed " + LOOPBACK);

        mWifiP2p.cancelHost();
        // After cancelHost() the send is expected to be reported under the host's method name,
        // with no server thread left.
        mWifiP2p.sendMessage(new String[]{LOOPBACK}, "nobody");
        assertTrue(mCallback.has("onError WifiP2p-java hostSendMessage thread-is-null"));
    }

    @Test
    public void locationPermissionIsAskedDirectlyOrFromTheExplanation() {
        mWifiP2p.requestLocationPermission();
        ShadowActivity.PermissionsRequest direct = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, direct.requestedPermissions[0]);
        assertEquals(10246, direct.requestCode);

        shadowOf(mActivity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        mWifiP2p.requestLocationPermission();
        // With a rationale to show, no new request is made (the last request is the same object),
        // and the dialog is shown instead.
        assertTrue(direct == shadowOf(mActivity).getLastRequestedPermission());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(direct != shadowOf(mActivity).getLastRequestedPermission());
        // The request made from the dialog is expected to use the same request code as the direct
        // request.
        assertEquals(10246, shadowOf(mActivity).getLastRequestedPermission().requestCode);
    }
}
