package com.cylato.library.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Set;
import java.util.UUID;

/**
 * Facade over one default adapter; initialize() must run before any method that touches the
 * activity, adapter or callback, and clear() nulls them again.
 */
public final class Bluetooth {

	/**
	 * Public and non-final, so callers can change these codes before requestEnable() or
	 * requestDiscoverable() to match their own onActivityResult handling.
	 */
	public static int REQUEST_ENABLE_BT = 10000;
	public static int REQUEST_DISCOVERABLE_BT = 10001;
	private static final int LOCATION_PERMISSION_REQUEST_CODE = 10246;

	private BluetoothAdapter	mBluetoothAdapter;

	private Callback			mCallback;
	private Activity			mActivity;
	private ServerThread		mServerThread;
	private ClientThread		mClientThread;

	private UUID				mUUID;
	private String				mSDPName;

	private boolean				mIsHost;
	private boolean				mIsReceiverRegistered;


	/**
	 * Forwards adapter broadcasts straight to mCallback; it is registered in initialize() and
	 * onResume() at most once at a time, and unregistered by onPause() or clear().
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

				// A missing extra arrives as -1, which the callback receives unchanged.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);

				mCallback.onStateChanged(state, prevState);
			}

			else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {

				final int scanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);
				final int prevScanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, -1);

				mCallback.onScanModeChanged(scanMode, prevScanMode);
			}

			else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {

				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
				final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, -1);

				mCallback.onConnectionStateChanged(state, prevState);
			}

			else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

				mCallback.onDiscoveryStarted();
			}

			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

				mCallback.onDiscoveryFinished();
			}

			else if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				// ACTION_FOUND always carries EXTRA_DEVICE, so the device is used without a null
				// check; getName() may still be null.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				mCallback.onDeviceFound(device.getAddress(), device.getName());
			}
		}
	};


	/**********************************************************************************************/
	// Public methods -- non-destructive

	/**
	 * Returns whether the Bluetooth is available on the device
	 * 
	 * @return true if the Bluetooth is available on the device, false otherwise
	 */
	public boolean isAvailable() {

		return mBluetoothAdapter != null;
	}

	/**
	 * Returns the state of the device's Bluetooth adapter
	 * 
	 * @return the state of the device's Bluetooth adapter
	 */
	public int getState() {

		if (mBluetoothAdapter != null) {

			return mBluetoothAdapter.getState();
		}

		// -1 means no adapter, since it is not one of the adapter's state constants.
		return -1;
	}

	/**
	 * Returns the scan mode of the device's Bluetooth adapter
	 * 
	 * <p>
	 * Either <code>SCAN_MODE_CONNECTABLE_DISCOVERABLE</code> or <code>SCAN_MODE_CONNECTABLE</code>
	 * or <code>SCAN_MODE_NONE</code>
	 * 
	 * @return the scan mode of the device's Bluetooth adapter
	 */
	public int getScanMode() {

		if (mBluetoothAdapter != null) {

			return mBluetoothAdapter.getScanMode();
		}

		return -1;
	}

	/**
	 * Returns whether the device is currently discovering other devices
	 * 
	 * @return true if the device is currently discovering other devices, false otherwise
	 */
	public boolean isDiscovering() {

		return mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering();
	}

	/**
	 * Returns the device's Bluetooth address, or an empty string if the adapter is null or 02:00:00:00:00:00
	 * if the adapter returns no address
	 * 
	 * @return the device's Bluetooth address, or an empty string if the adapter is null or 02:00:00:00:00:00
	 *         if the adapter returns no address
	 */
	public String getAddress() {

		String addr = "";

		if (mBluetoothAdapter != null) {

			addr = mBluetoothAdapter.getAddress();
		}

		// With no adapter, addr stays "", so the placeholder is returned only when a present
		// adapter reports null.
		return addr == null ? "02:00:00:00:00:00" : addr;
	}

	/**
	 * Returns the device's Bluetooth friendly name, or an empty string if the adapter is null
	 * 
	 * @return the device's Bluetooth friendly name, or an empty string if the adapter is null
	 */
	public String getName() {

		String name = "";

		if (mBluetoothAdapter != null) {

			name = mBluetoothAdapter.getName();
		}

		return name == null ? "" : name;
	}

	/**********************************************************************************************/
	// Constructor and destructive methods

	public Bluetooth() {

		// Empty
	}

	/**
	 * Initialize Bluetooth manager and registers for Bluetooth broadcasts
	 * 
	 * @param activity
	 *            the current activity
	 * @param callback
	 *            Bluetooth module callback
	 * @param sdpName
	 *            the service discovery protocol name
	 * @param uuid
	 *            the universally unique identifier
	 */
	public void initialize(Activity activity, Callback callback, String sdpName, String uuid) {

		mActivity = activity;
		mCallback = callback;

		mSDPName = sdpName;
		// Throws IllegalArgumentException on a malformed UUID string, before the adapter or
		// receiver are set up.
		mUUID = UUID.fromString(uuid);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// onResume() after this registers no second time, as the receiver is registered already.
		registerReceiver();
	}

	/**
	 * Clears Bluetooth manager - unregisters the receiver and stops discovery, host and client
	 */
	public void clear() {

		// Unregisters as onPause() does, unless onPause() has already.
		onPause();

		if (isDiscovering()) {
			cancelDiscovery();
		}

		if (mServerThread != null) {

			// The accept socket is closed before cancel() so a blocked accept returns instead of
			// holding the server thread.
			if (mServerThread.isAcceptingNewConnections()) {
				mServerThread.closeAcceptSocket();
			}
			cancelHost();
		}

		if (mClientThread != null) {

			cancelClient();
		}

		// Dropping the activity makes later onResume() and onPause() calls no-ops.
		mActivity = null;
		mBluetoothAdapter = null;
		mCallback = null;
	}

	void registerReceiver() {

		if (mIsReceiverRegistered) {

			return;
		}

		// Register for broadcasts when a Bluetooth action occurs
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		mActivity.registerReceiver(mReceiver, filter);
		mIsReceiverRegistered = true;
	}

	/**
	 * Registers for broadcasts when a Bluetooth action occurs<br>
	 * Must be called in onResume()
	 */
	public void onResume() {

		if (mActivity != null) {

			registerReceiver();
		}

	}

	/**
	 * Unregisters for broadcasts that never stops<br>
	 * Must be called in onPause()
	 */
	public void onPause() {

		if (mActivity != null && mIsReceiverRegistered) {

			mActivity.unregisterReceiver(mReceiver);
			mIsReceiverRegistered = false;
		}
	}

	/**
	 * Asks to enable Bluetooth
	 */
	public void requestEnable() {

		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		mActivity.startActivityForResult(intent, REQUEST_ENABLE_BT);
	}

	/**
	 * Asks to make device Bluetooth discoverable
	 * 
	 * @param duration
	 *            discoverable time in seconds
	 */
	public void requestDiscoverable(int duration) {

		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);

		mActivity.startActivityForResult(intent, REQUEST_DISCOVERABLE_BT);
	}

	/**
	 * Queries for paired devices the device has
	 */
	public void queryPairedDevices() {

		// List of devices paired
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		// If there are paired devices
		if (pairedDevices.size() > 0) {
			// Loop through paired devices
			for (BluetoothDevice device : pairedDevices) {
				// Report the address and name to the callback
				mCallback.onQueryPairedDevice(device.getAddress(), device.getName());
			}
		}
	}

	/**
	 * Starts discovering devices
	 */
	public void discoverDevices() {

		// Cancelling first restarts an inquiry that is already running rather than leaving it to
		// run on.
		if (isDiscovering()) {

			cancelDiscovery();
		}

		mBluetoothAdapter.startDiscovery();
	}

	/**
	 * Cancels discovering devices - Must be called before starting ServerThread or ClientThread
	 */
	public void cancelDiscovery() {

		mBluetoothAdapter.cancelDiscovery();
	}

	/**
	 * Starts ServerThread - Device is host
	 * 
	 * <p>
	 * Do not forget to call
	 * {@link Bluetooth#stopAcceptingNewConnectionsOnHost()}
	 * when you don't want nor need more connections, and when a connection failed too
	 */
	public void startHost() {

		// The role flag is set before the thread starts so that sendMessage routes to the server
		// thread even while it is still starting.
		mIsHost = true;
		if (isDiscovering()) {

			cancelDiscovery();
		}

		// A second call cancels the earlier server thread before replacing it.
		cancelHost();
		mServerThread = new ServerThread(mBluetoothAdapter, mSDPName, mUUID, mCallback);
		mServerThread.start();
	}

	/**
	 * Closes the accept socket so the host doesn't accept any new connections
	 * 
	 * <p>
	 * Needs to be called when the maximum number of devices is connected
	 */
	public void stopAcceptingNewConnectionsOnHost() {

		if (mServerThread != null) {

			mServerThread.closeAcceptSocket();
		}
	}

	/**
	 * Cancels ServerThread
	 */
	public void cancelHost() {

		if (mServerThread != null) {

			mServerThread.cancel();
			mServerThread = null;
		}
	}

	/**
	 * Closes the connection with a specific device the host has
	 * 
	 * @param deviceAddress
	 *            the device address
	 */
	public void hostCloseConnection(String deviceAddress) {

		if (mServerThread != null) {

			mServerThread.closeConnection(deviceAddress);
		}
	}

	/**
	 * Removes the connection from the list of connected devices the host has<br>
	 * Must be called after hostCloseConnection(deviceAddress)
	 * 
	 * @param deviceAddress
	 *            the device address
	 */
	public void hostRemoveConnection(String deviceAddress) {

		if (mServerThread != null) {

			// Call this only after hostCloseConnection so the list drops an entry whose socket is
			// already closed.
			mServerThread.removeConnection(deviceAddress);
		}
	}

	/**
	 * Starts ClientThread for a specific host device - Device is client
	 * 
	 * @param deviceAddress
	 *            the device address
	 */
	public void startClient(String deviceAddress) {

		mIsHost = false;
		if (isDiscovering()) {

			cancelDiscovery();
		}

		// getRemoteDevice throws IllegalArgumentException for a malformed address; a previous
		// client thread is cancelled before it is replaced.
		cancelClient();
		mClientThread = new ClientThread(mUUID, mBluetoothAdapter.getRemoteDevice(deviceAddress), mCallback);
		mClientThread.start();
	}

	/**
	 * Cancels ClientThread
	 */
	public void cancelClient() {

		if (mClientThread != null) {

			mClientThread.cancel();
			mClientThread = null;
		}
	}

	/**
	 * Sends a message to all devices connected to the host, if device is host -
	 * Host need to have been started using {@link Bluetooth#startHost()}<br>
	 * Sends a message to the host device, if device is client -
	 * Client need to have been started using {@link Bluetooth#startClient(String)}
	 * 
	 * @param message
	 *            the message string
	 */
	public void sendMessageToAll(String message) {

		// Routing depends only on the last role started, not on which threads exist.
		if (mIsHost) {

			if (mServerThread != null) {

				mServerThread.sendMessageToAll(message);
			}

			else {

				mCallback.onError("Bluetooth-java", "hostSendMessageToAll", "thread-is-null");
			}
		}

		else {

			if (mClientThread != null) {

				mClientThread.sendMessage(message);
			}

			else {

				mCallback.onError("Bluetooth-java", "clientSendMessageToAll", "thread-is-null");
			}
		}
	}

	/**
	 * Send a message to the specified devices connected to the host, if device is host -
	 * Host need to have been started using {@link Bluetooth#startHost()}<br>
	 * Sends a message to the host device, if device is client - Client need to have been
	 * started using {@link Bluetooth#startClient(String)}
	 * 
	 * @param devices
	 *            list of devices to send message to
	 * @param message
	 *            the message string
	 */
	public void sendMessage(String[] devices, String message) {

		if (mIsHost) {

			if (mServerThread != null) {

				mServerThread.sendMessage(devices, message);
			}

			else {

				mCallback.onError("Bluetooth-java", "hostSendMessage", "thread-is-null");
			}
		}

		else {

			if (mClientThread != null) {

				// A client has only one peer, so the device list is ignored.
				mClientThread.sendMessage(message);
			}

			else {

				mCallback.onError("Bluetooth-java", "clientSendMessage", "thread-is-null");
			}
		}
	}

	private boolean doNeedLocationPermission() {

		return (
		// API 23 (Marshmallow) and superior needs location permission
		Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&

		// Bluetooth needs ACCESS_COARSE_LOCATION permission to discover other devices
		mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Request Location (coarse) permission - Needed for Bluetooth device discovery
	 * 
	 * <p>
	 * From Android 6.0 (API 23 : Marshmallow)
	 */
	public void requestLocationPermission() {

		// API 23 (Marshmallow) and superior needs location permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			// A rationale dialog is shown only after the user has denied once; the request then
			// runs only from its positive button.
			if (mActivity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {

				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity,
						android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
				builder.setTitle("Permission explanation")
						.setMessage("From Android Marshmallow (version 6.0) " +
								"Bluetooth needs location permission to discover other Bluetooth devices. " +
								"Without this permission you won't be able to find any Bluetooth devices.")
						.setPositiveButton("Request permission", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								mActivity.requestPermissions(
										new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
										Bluetooth.LOCATION_PERMISSION_REQUEST_CODE);
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								dialog.dismiss();
							}
						});
				// Create and show the AlertDialog
				AlertDialog dialog = builder.create();
				dialog.show();
			}

			else {

				mActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
						Bluetooth.LOCATION_PERMISSION_REQUEST_CODE);
			}
		}
	}

	/**********************************************************************************************/
	// Callback

	public interface Callback {

		void onStateChanged(int state, int prevState);
		void onScanModeChanged(int scanMode, int prevScanMode);
		void onConnectionStateChanged(int state, int prevState);
		void onDiscoveryStarted();
		void onDiscoveryFinished();
		void onDeviceFound(String deviceAddr, String deviceName);
		void onQueryPairedDevice(String deviceAddr, String deviceName);

		// Host and connection callbacks
		void onDeviceConnected(String deviceAddr, String deviceName);
		void onDeviceDisconnected(String deviceAddr);
		void onMessageReceived(String deviceAddr, String msg);

		// Client-thread callbacks
		void onConnectedToHost(String deviceAddr, String deviceName);
		void onConnectFailed(String deviceAddr);

		// Both
		void onError(String originFile, String originMethod, String errorMsg);
	}
}
