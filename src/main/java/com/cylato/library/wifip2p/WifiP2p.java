/*
 * Wraps Android's WifiP2pManager for one activity. initialize() gets the manager and a channel,
 * reports the Wi-Fi state and registers a receiver that turns Wi-Fi and Wi-Fi Direct broadcasts
 * into Callback calls and status flags. Peer lists and group details arrive asynchronously through
 * two listeners that the receiver triggers. Socket messaging then runs through either a
 * ServerThread (startHost) or a ClientThread (startClient), and mIsHost decides which one the send
 * methods use. initialize must come first, onPause and onResume follow the activity lifecycle, and
 * clear() nulls the activity, manager, channel and callback, so initialize must run again before
 * other calls.
 */
package com.cylato.library.wifip2p;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

public class WifiP2p {

    /**
     * The receiver and the channel listeners call these methods on the main thread. ClientThread
     * and ConnectionThread call them from their own background threads, so implementations must
     * handle both.
     */
    public interface Callback {
        // Error
        void onError(String className, String method, String message);

        // Interaction (wifip2pmanager callbacks)
        void onFailure(String operationName, int reason);

        // WifiP2pManager.initialize
        void onInitialized(int wifiState);

        // WifiP2pManager.initialize API 21+
        void onInitialized(int wifiState, boolean isP2pSupported);


        // P2P Broadcast receiver
        void onWifiStateChanged(int wifiState, int previousWifiState);

        /**
         * state is the P2P state extra of the broadcast, or -1 when the extra is absent.
         */
        void onStateChanged(int state);

        /**
         * available and connected come from the broadcast's NetworkInfo. When connected is true, a
         * connection-info request has also been issued, and it may lead to onGroupFormed.
         */
        void onConnectionChanged(boolean available, boolean connected);

        /**
         * Called only when the connection info says a group is formed; ownerAddress is the group
         * owner's IP as text.
         */
        void onGroupFormed(boolean isOwner, String ownerAddress);

        void onThisDeviceChanged(int status, String name, String address, boolean isOwner);

        /**
         * Called on every peers-changed broadcast, including ones that trigger no peer request.
         */
        void onPeersChanged();

        void onDiscoveryChanged(int state);

        /**
         * Called once per device in each peer list, so the same device is reported again with
         * every new list.
         */
        void onDeviceFound(String address, String name);


        //
        // Server

        void onPeerConnected(String address);


        //
        // Client

        // startClient
        void onConnectFailed(String address);

        // startClient
        void onConnectedToHost(String hostAddress, String clientAddress);


        //
        // Server or client

        // disconnect
        void onPeerDisconnected(String address);

        // Server or client
        void onMessageReceived(String address, String message);
    }


    //
    // Private
    //

    // Main activity
    private Activity mActivity;

    // WifiP2pManger
    private WifiP2pManager mManager;
    /**
     * Stays null when the device has no Wi-Fi Direct manager.
     */
    private WifiP2pManager.Channel mChannel;

    // Status
    private boolean mIsDiscovering;
    /**
     * Set by connect() and cleared by cancelConnect() or by any connection-changed broadcast.
     */
    private boolean mIsConnecting;
    private boolean mIsConnected;
    /**
     * Chosen by the last startHost or startClient call. It decides where sends go and whether
     * removeGroup failures are reported.
     */
    private boolean mIsHost;
    /**
     * Set by restartWifi(). The receiver clears it when Wi-Fi reaches the disabled state and then
     * turns Wi-Fi on again.
     */
    private boolean mRestartingWifi;
    /**
     * Keeps registerReceiver and onPause from registering or unregistering the receiver twice.
     */
    private boolean mIsReceiverRegistered;

    // Server / client
    private ServerThread mServerThread;
    private ClientThread mClientThread;

    // Callback
    private Callback mCallback;



    //
    // P2P Broadcast receiver
    //

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                int newState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                int oldState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, -1);

                // Enabled 3
                // Enabling 2
                // Disabled 1
                // Disabling 0
                mCallback.onWifiStateChanged(newState, oldState);

                // Trace of restartWifi(): the flag is set and Wi-Fi is disabled, then the
                // DISABLING and DISABLED broadcasts arrive. Only DISABLED matches, so enableWifi
                // runs once. The flag is cleared first, so the ENABLING and ENABLED broadcasts
                // that follow trigger nothing.
                if (mRestartingWifi && newState == WifiManager.WIFI_STATE_DISABLED) {
                    mRestartingWifi = false;
                    enableWifi();
                }

            } else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);

                // Enabled 2
                // Disabled 1
                mCallback.onStateChanged(state);


            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                // After clear() there is no manager or channel to query, so a late connection
                // broadcast is dropped.
                if (mManager == null) return;

                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

                // The flags are updated before the callback, so code running inside
                // onConnectionChanged sees the new state.
                if (networkInfo.isConnected()) {
                    mIsConnecting = false;
                    mIsConnected = true;

                    // We are connected with the other device, request connection
                    // info to find group owner IP

                    mManager.requestConnectionInfo(mChannel, mConnectionInfoListener);

                } else {
                    // It's a disconnect
                    mIsConnecting = false;
                    mIsConnected = false;
                }

                mCallback.onConnectionChanged(networkInfo.isAvailable(), networkInfo.isConnected());


            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                // Call WifiP2pManager.requestPeers() to get a list of current peers
                // request available peers from the wifi p2p manager. This is an
                // asynchronous call and the calling activity is notified with a
                // callback on PeerListListener.onPeersAvailable()

                if (mManager != null && mIsDiscovering && mClientThread == null && mServerThread == null) {
                    // Peers are requested only while discovering and while no socket thread
                    // exists, so peer reports stop once hosting or a client connection has
                    // started.
                    mManager.requestPeers(mChannel, mPeerListListener);
                }

                mCallback.onPeersChanged();


            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

                // 0 CONNECTED
                // 1 INVITED
                // 2 FAILED
                // 3 AVAILABLE
                // 4 UNAVAILABLE

                mCallback.onThisDeviceChanged(device.status, device.deviceName, device.deviceAddress, device.isGroupOwner());


            } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
                // Minimum SDK 16 Android 4.1

                int newState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);

                // Started 2
                // Stopped 1
                if (newState == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
                    // This flag is what clear(), startClient() and
                    // stopAcceptingNewConnectionsOnHost() check before stopping discovery.
                    mIsDiscovering = true;

                } else {
                    mIsDiscovering = false;
                }

                mCallback.onDiscoveryChanged(newState);
            }
        }
    };

    //
    // PeerListListener
    //

    private final WifiP2pManager.PeerListListener mPeerListListener = new WifiP2pManager.PeerListListener() {
        @Override
        public void onPeersAvailable(WifiP2pDeviceList peerList) {
            // A request still pending at clear() answers after the callback is gone.
            if (mCallback == null) return;

            // An empty list produces no calls at all.
            for (WifiP2pDevice device : peerList.getDeviceList()) {
                mCallback.onDeviceFound(device.deviceAddress, device.deviceName);
            }
        }
    };

    //
    // ConnectionInfoListener
    //

    private final WifiP2pManager.ConnectionInfoListener mConnectionInfoListener = new WifiP2pManager.ConnectionInfoListener() {
        @Override
        public void onConnectionInfoAvailable(WifiP2pInfo info) {
            // A reply that arrives after clear() has nulled the callback is dropped.
            if (mCallback == null) return;

            // When no group is formed there is no owner address, so nothing is reported.
            if (info.groupFormed) {
                mCallback.onGroupFormed(info.isGroupOwner, info.groupOwnerAddress.getHostAddress());
            }
        }
    };


    //
    // Public
    //

    public int getWifiState() {
        WifiManager manager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return manager.getWifiState();
    }

    public boolean isP2pSupported() {
        // isP2pSupported is available from API 21. Below that, support is assumed and true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WifiManager manager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return manager.isP2pSupported();

        } else {
            return true;
        }
    }

    // Initialize - get wifip2p manager and register broadcast receiver
    public void initialize(Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;

        mManager = (WifiP2pManager) mActivity.getSystemService(Context.WIFI_P2P_SERVICE);
        // Channel callbacks run on the main looper, so the listeners here share the UI thread.
        // A device without Wi-Fi Direct has no manager, and so no channel.
        mChannel = mManager == null ? null : mManager.initialize(mActivity, mActivity.getMainLooper(), null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The API 21+ overload also passes P2P support, so a Callback implementation needs to
            // handle both overloads.
            mCallback.onInitialized(getWifiState(), isP2pSupported());

        } else {
            mCallback.onInitialized(getWifiState());
        }

        // The receiver is registered last, after the callback is set, because every broadcast
        // calls mCallback.
        registerReceiver();
    }

    public void clear() {
        // Unregister broadcast receiver, unless onPause() has already
        onPause();

        // Stop connections
        if (mIsDiscovering) stopDiscovery();
        // These run while mManager is still set, because they all go through the manager and
        // channel.
        if (mIsConnecting) cancelConnect();
        // Uses the cached flag, which the receiver and disconnect() keep current.
        if (mIsConnected) removeGroup();

        cancelHost();
        cancelClient();

        // Both calls need API 16, and their results are ignored.
        if (mManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mManager.clearServiceRequests(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(int i) {

                }
            });

            mManager.clearLocalServices(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(int i) {

                }
            });
        }

        // Clear objects
        mActivity = null;
        // Once these are null, every other public method except onResume and onPause would
        // dereference them, so initialize must run again first.
        mManager = null;
        mChannel = null;
        mCallback = null;
    }

    // Register receiver
    void registerReceiver() {
        // Registered once, so onResume() after initialize() adds no second registration
        if (mIsReceiverRegistered) return;

        // The filter covers every action that the receiver's dispatch handles.
        IntentFilter intentFilter = new IntentFilter();

        // Indicates a change in the Wi-Fi status
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        // Indicates a change in the Wi-Fi Direct status
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);

        // Indicates the state of Wi-Fi P2P connectivity has changed
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

        // Indicates a change in the list of available peers
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

        // Indicates this device's details have changed
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        // The discovery-changed action exists only from API 16, so older devices never update
        // mIsDiscovering through the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Minimum SDK 16 Android 4.1
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        }

        mActivity.registerReceiver(mReceiver, intentFilter);
        // This is set only after registration succeeds, so a throw leaves the flag false.
        mIsReceiverRegistered = true;
    }

    /**
     * Re-registers only while initialized, and registerReceiver itself skips the call if the
     * receiver is already registered.
     */
    public void onResume() {
        if (mActivity != null) {
            registerReceiver();
        }
    }

    public void onPause() {
        // Unregistering a receiver that is not registered throws, which is why the flag is
        // checked.
        if (mActivity != null && mIsReceiverRegistered) {
            mActivity.unregisterReceiver(mReceiver);
            mIsReceiverRegistered = false;
        }
    }

    public void enableWifi() {
        WifiManager manager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The result is ignored, and the new state comes back through the Wi-Fi state broadcast.
        manager.setWifiEnabled(true);
    }

    public void disableWifi() {
        WifiManager manager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        manager.setWifiEnabled(false);
    }

    public void discoverPeers() {
        // Success only means the request was accepted. The real state comes through the
        // discovery-changed broadcast, so only failures reach the callback.
        mManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(int reason) {
                // The null check is there because the reply can arrive after clear() has nulled
                // the callback.
                if (mCallback != null) {
                    mCallback.onFailure("discoverPeers", reason);
                }
            }
        });
    }

    public void stopDiscovery() {
        // Below API 16 there is no stop call, so discovery is left running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mManager.stopPeerDiscovery(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(int reason) {
                    if (mCallback != null) {
                        mCallback.onFailure("stopPeerDiscovery", reason);
                    }
                }
            });
        }
    }

    public void connect(String address) {
        // A pending connect is cancelled first. cancelConnect clears the flag, so it is set again
        // right after.
        if (mIsConnecting) {
            cancelConnect();
        }
        mIsConnecting = true;

        // Request connection to a peer
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = address;
        // Push-button setup, so no PIN is exchanged.
        config.wps.setup = WpsInfo.PBC;

        // 0 is min - Normally a lower intent value means the device will more likely be a client.
        // 15 is max
        config.groupOwnerIntent = 0;

        // Success only means the request was accepted. The link result arrives through the
        // connection-changed broadcast, which also clears mIsConnecting.
        mManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(int reason) {
                if (mCallback != null) {
                    mCallback.onFailure("connect", reason);
                }
            }
        });
    }

    public void disconnect() {
        // The flag is cleared at once rather than on the broadcast, so a following clear() does
        // not call removeGroup a second time.
        mIsConnected = false;

        removeGroup();
        cancelHost();
        cancelClient();
    }

    public void cancelConnect() {
        if (mIsConnecting) {
            // The flag is cleared before the request, so an immediate second call does nothing.
            mIsConnecting = false;

            mManager.cancelConnect(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(int reason) {

                }
            });
        }
    }

    public void restartWifi() {
        // Only disables Wi-Fi here; the receiver turns it back on when the disabled broadcast
        // arrives.
        mRestartingWifi = true;
        disableWifi();
    }

    public void createGroup() {
        mManager.createGroup(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
                if (mCallback != null) {
                    mCallback.onFailure("createGroup", reason);
                }
            }
        });
    }

    public void removeGroup() {
        mManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {

            @Override
            public void onFailure(int reasonCode) {
                // Failures are reported only in host mode; after startClient a failed removeGroup
                // goes unreported.
                if (mCallback != null && mIsHost) {
                    mCallback.onFailure("removeGroup", reasonCode);
                }
            }

            @Override
            public void onSuccess() {
            }
        });
    }

    public void startHost(int port) {
        // A running server is stopped before a new one is started on the given port.
        if (mServerThread != null && mServerThread.isAlive()) {
            cancelHost();
        }
        // Set before the thread starts, so sends are routed to the server from then on.
        mIsHost = true;

        mServerThread = new ServerThread(port, mCallback);
        mServerThread.start();
    }

    public void stopAcceptingNewConnectionsOnHost() {
        // Make the server thread close its accept socket
        if (mServerThread != null) {
            // mServerThread stays referenced, so sends still reach the existing connections after
            // new ones stop being accepted.
            mServerThread.closeAcceptSocket();
        }

        // Stop peer discovery
        if (mIsDiscovering) {
            stopDiscovery();
        }
    }

    public void hostCloseConnection(String address) {
        if (mServerThread != null) {
            mServerThread.closeConnection(address);
        }
    }

    public void hostRemoveConnection(String address) {
        if (mServerThread != null) {
            mServerThread.removeConnection(address);
        }
    }

    void cancelHost() {
        if (mServerThread != null) {
            // The accept socket is closed only while it is still accepting, which avoids a second
            // close after stopAcceptingNewConnectionsOnHost.
            if (mServerThread.isAcceptingNewConnections()) {
                mServerThread.closeAcceptSocket();
            }

            mServerThread.cancel();
            mServerThread = null;
        }
    }

    public void startClient(String hostAddress, int hostPort) {
        // Discovery is stopped before connecting, and the receiver also stops requesting peers
        // once mClientThread is set.
        if (mIsDiscovering) {
            stopDiscovery();
        }

        // Only a thread that is still alive is cancelled. A finished one is simply replaced by the
        // new one below.
        if (mClientThread != null && mClientThread.isAlive()) {
            cancelClient();
        }
        mIsHost = false;

        // The connect runs on the new thread, and its result comes back through onConnectedToHost
        // or onConnectFailed.
        mClientThread = new ClientThread(hostAddress, hostPort, mCallback);
        mClientThread.start();
    }

    void cancelClient() {
        if (mClientThread != null) {
            mClientThread.cancel();
            mClientThread = null;
        }
    }

    public void sendMessageToAll(String message) {
        // Before any startHost or startClient call, mIsHost is false, so a send takes the client
        // path and reports thread-is-null.
        if (mIsHost) {
            if (mServerThread != null) {
                mServerThread.sendMessageToAll(message);

            } else {
                mCallback.onError("WifiP2p-java", "hostSendMessageToAll", "thread-is-null");
            }

        } else {
            if (mClientThread != null) {
                mClientThread.sendMessage(message);

            } else {
                mCallback.onError("WifiP2p-java", "clientSendMessageToAll", "thread-is-null");
            }
        }
    }

    public void sendMessage(String[] addresses, String message) {
        if (mIsHost) {
            if (mServerThread != null) {
                mServerThread.sendMessage(addresses, message);

            } else {
                mCallback.onError("WifiP2p-java", "hostSendMessage", "thread-is-null");
            }

        } else {
            if (mClientThread != null) {
                // As a client, the addresses are ignored and the message goes to the host only.
                mClientThread.sendMessage(message);

            } else {
                mCallback.onError("WifiP2p-java", "clientSendMessage", "thread-is-null");
            }
        }
    }

    private boolean doNeedLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // True only on API 23 and above when coarse location is not granted. Older versions
            // grant it at install, so false is returned there.
            return mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        }

        return false;
    }

    public void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Show explanation to the user
            if (mActivity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

                builder.setTitle("Permission explanation")
                        .setMessage("From Android Marshmallow (version 6.0) Wi-Fi Direct needs location permission to be discoverable by the other devices. Without this permission other devices won't be able to find your device and connect.")
                        .setPositiveButton("Request permission", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The result goes to the activity's onRequestPermissionsResult
                                // with request code 10246, so the activity must check for that
                                // code.
                                mActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 10246);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            } else {
                // Without a rationale, the system permission prompt is shown directly.
                mActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 10246);
            }
        }
    }
}
