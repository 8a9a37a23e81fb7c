/*
 * Records every callback from both the Bluetooth and the Wi-Fi Direct interface as one text line
 * in a list guarded by this object's monitor. A test can then check for a call by exact match with
 * has(), or block in await() until a call made on a connection thread or the main looper shows up.
 * record() adds a line and wakes every waiter, and each waiter rechecks by prefix until its own
 * five-second deadline.
 */
package com.cylato.library;

import static org.junit.Assert.fail;

import com.cylato.library.bluetooth.Bluetooth;
import com.cylato.library.wifip2p.WifiP2p;

import java.util.ArrayList;
import java.util.List;

/**
 * The callback an Activity hands to both facades, here writing each call down as one line, its
 * name and arguments joined by spaces, so a test can wait for a call that another thread makes.
 */
public class RecordingCallback implements Bluetooth.Callback, WifiP2p.Callback {

    /**
     * Callback threads write this list and the test thread reads it, so every access runs under
     * this object's lock; an ArrayList on its own gives no such guarantee.
     */
    private final List<String> mEvents = new ArrayList<>();

    private synchronized void record(Object... parts) {
        StringBuilder event = new StringBuilder();
        for (Object part : parts) {
            // The separator depends on the builder's current length, so the first part gets no
            // space; an empty first part would also leave the second part without one.
            event.append(event.length() == 0 ? "" : " ").append(part);
        }
        mEvents.add(event.toString());
        // Wakes every thread blocked in await(), and each one rechecks its own prefix. notifyAll
        // needs the monitor, which the synchronized modifier supplies.
        notifyAll();
    }

    public synchronized boolean has(String event) {
        // Matches the whole line exactly, unlike await(), which matches only a prefix.
        return mEvents.contains(event);
    }

    /**
     * Takes no lock of its own because its only caller, await(), already owns the monitor.
     */
    private boolean hasStart(String start) {
        for (String event : mEvents) {
            if (event.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    /** Waits up to five seconds for an event that starts so, and fails with every recorded event if none comes. */
    public synchronized void await(String start) throws InterruptedException {
        // The deadline is fixed once, so wake-ups for unrelated events do not stretch the five
        // seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!hasStart(start)) {
            long left = end - System.currentTimeMillis();
            // Checked before waiting because wait(0) would block with no time limit.
            if (left <= 0) {
                fail("no \"" + start + "\" in " + mEvents);
            }
            // wait releases the monitor so record() can add events from other threads. It can also
            // return early or spuriously, and the loop covers both cases.
            wait(left);
        }
    }

    // Both

    @Override public void onError(String origin, String method, String message) { record("onError", origin, method, message); }
    /**
     * Both facades report through these methods, so the same line format is expected in either
     * test class.
     */
    @Override public void onDeviceFound(String address, String name) { record("onDeviceFound", address, name); }
    @Override public void onConnectedToHost(String host, String device) { record("onConnectedToHost", host, device); }
    @Override public void onConnectFailed(String address) { record("onConnectFailed", address); }
    @Override public void onMessageReceived(String address, String message) { record("onMessageReceived", address, message); }

    // Bluetooth.Callback

    @Override public void onStateChanged(int state, int prevState) { record("onStateChanged", state, prevState); }
    @Override public void onScanModeChanged(int scanMode, int prevScanMode) { record("onScanModeChanged", scanMode, prevScanMode); }
    @Override public void onConnectionStateChanged(int state, int prevState) { record("onConnectionStateChanged", state, prevState); }
    @Override public void onDiscoveryStarted() { record("onDiscoveryStarted"); }
    @Override public void onDiscoveryFinished() { record("onDiscoveryFinished"); }
    @Override public void onQueryPairedDevice(String address, String name) { record("onQueryPairedDevice", address, name); }
    @Override public void onDeviceConnected(String address, String name) { record("onDeviceConnected", address, name); }
    @Override public void onDeviceDisconnected(String address) { record("onDeviceDisconnected", address); }

    // WifiP2p.Callback

    @Override public void onFailure(String operation, int reason) { record("onFailure", operation, reason); }
    @Override public void onInitialized(int wifiState) { record("onInitialized", wifiState); }
    /**
     * Both onInitialized overloads record under one name, so their lines differ only in the number
     * of values that follow.
     */
    @Override public void onInitialized(int wifiState, boolean isP2pSupported) { record("onInitialized", wifiState, isP2pSupported); }
    @Override public void onWifiStateChanged(int state, int previousState) { record("onWifiStateChanged", state, previousState); }
    /**
     * Shares its name with the Bluetooth two-int form. An await() prefix such as "onStateChanged
     * 2" would also match a longer two-value line, while has() would not.
     */
    @Override public void onStateChanged(int state) { record("onStateChanged", state); }
    @Override public void onConnectionChanged(boolean available, boolean connected) { record("onConnectionChanged", available, connected); }
    @Override public void onGroupFormed(boolean isOwner, String ownerAddress) { record("onGroupFormed", isOwner, ownerAddress); }
    @Override public void onThisDeviceChanged(int status, String name, String address, boolean isOwner) { record("onThisDeviceChanged", status, name, address, isOwner); }
    @Override public void onPeersChanged() { record("onPeersChanged"); }
    @Override public void onDiscoveryChanged(int state) { record("onDiscoveryChanged", state); }
    @Override public void onPeerConnected(String address) { record("onPeerConnected", address); }
    @Override public void onPeerDisconnected(String address) { record("onPeerDisconnected", address); }
}
