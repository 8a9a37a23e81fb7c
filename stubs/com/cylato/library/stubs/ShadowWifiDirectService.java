package com.cylato.library.stubs;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;

/**
 * Stand-in for the device's Wi-Fi Direct service, for the WifiP2pManager calls that Robolectric's
 * own shadow leaves out (its channel has no listener map, so the real calls throw). Named under
 * shadows= in robolectric.properties.
 *
 * <p>Like the system's P2P service, every call is answered on the main looper: with onSuccess, or
 * with onFailure(BUSY) while Wi-Fi is off. Discovery sends the discovery and peers broadcasts that
 * the system sends, and requestPeers hands over the peers in range that a test adds.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiDirectService extends ShadowWifiP2pManager {

    private final ArrayList<WifiP2pDevice> mPeersInRange = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void addPeerInRange(WifiP2pDevice device) {
        mPeersInRange.add(device);
    }

    /**
     * Every method here ignores the channel: a null channel is accepted, unlike Android, which
     * throws IllegalArgumentException, and replies come on the main looper, not the looper the
     * channel was made with.
     */
    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        if (answer(listener)) {
            sendDiscoveryChanged(WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED);
            context().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        }
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        if (answer(listener)) {
            sendDiscoveryChanged(WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
        }
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(listener);
    }

    @Implementation
    protected void clearServiceRequests(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(listener);
    }

    @Implementation
    protected void clearLocalServices(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(listener);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, final WifiP2pManager.PeerListListener listener) {
        final WifiP2pDeviceList peers = new WifiP2pDeviceList(new ArrayList<>(mPeersInRange));
        mHandler.post(() -> listener.onPeersAvailable(peers));
    }

    // Answers the listener as the system does and returns whether the call was taken
    private boolean answer(final WifiP2pManager.ActionListener listener) {
        WifiManager wifiManager = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        final boolean enabled = wifiManager.isWifiEnabled();

        if (listener != null) {
            mHandler.post(() -> {
                if (enabled) {
                    listener.onSuccess();
                } else {
                    listener.onFailure(WifiP2pManager.BUSY);
                }
            });
        }
        return enabled;
    }

    private void sendDiscoveryChanged(int state) {
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, state);
        context().sendBroadcast(intent);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
