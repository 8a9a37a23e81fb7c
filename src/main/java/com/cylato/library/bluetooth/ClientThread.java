package com.cylato.library.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * This class handles connecting with bluetooth servers<br>
 * It is intended for internal use, but it can also be used to connect manually with specific a
 * Bluetooth server
 */
public class ClientThread extends Thread {

	// Bluetooth
	private BluetoothSocket		mSocket;

	private ConnectionThread	mConnectionThread;

	// Infos
	private String				mHostAddress;

	// Callback
	private Bluetooth.Callback	mCallback;


	/**********************************************************************************************/
	// Constructor

	/**
	 * Constructor
	 * 
	 * @param uuid
	 *            the universally unique identifier
	 * @param remoteDevice
	 *            the device to connect to
	 * @param callback
	 *            Bluetooth module callback
	 */
	public ClientThread(UUID uuid, BluetoothDevice remoteDevice, Bluetooth.Callback callback) {

		// The callback is stored before the socket is made because the failure path reports
		// through it.
		mCallback = callback;
		mHostAddress = remoteDevice.getAddress();

		// Get a BluetoothSocket to connect with the given BluetoothDevice
		try {

			mSocket = remoteDevice.createRfcommSocketToServiceRecord(uuid);
		}
		catch (IOException e) {

			String errorMsg = e.getMessage();

			mCallback.onError("Bluetooth-ClientThread-java", "ClientThread",
					errorMsg == null ? "Client init error" : errorMsg);
			mCallback.onConnectFailed(mHostAddress);
			// After a failed constructor mSocket is null, so a started thread ends at once in run().
			cancel();
		}
	}

	/**********************************************************************************************/
	// Methods

	/**
	 * Runs ClientThread<br>
	 * Streams will close in ConnectionThread
	 */
	/*
	 * Never call method directly. It is run automatically
	 * when you do <code>
	 * new ClientThread(UUID, BluetoothDevice, Callback).start(); </code>
	 */
	public void run() {

		if (mSocket == null) {

			return;
		}

		// Connect the device through the socket. This will block
		// until it succeeds or throws an exception
		try {

			// Blocks until connected or failed; discovery should already be cancelled, since an
			// inquiry slows connecting.
			mSocket.connect();
		}
		catch (IOException e) {

			String errorMsg = e.getMessage();

			mCallback.onError("Bluetooth-ClientThread-java", "run",
					errorMsg == null ? "Client connect error" : errorMsg);
			mCallback.onConnectFailed(mHostAddress);
			cancel();
			return;
		}

		// The connection thread owns the streams from here on; this thread ends once it has
		// started it.
		mConnectionThread = new ConnectionThread(mSocket, mCallback);
		mConnectionThread.start();
		mCallback.onConnectedToHost(mSocket.getRemoteDevice().getAddress(), mSocket.getRemoteDevice().getName());
	}

	/**
	 * Cancels ClientThread
	 */
	public void cancel() {

		// The connection thread is cancelled first so its read loop sees mRun false before the
		// socket underneath it closes.
		if (mConnectionThread != null) {

			mConnectionThread.cancel();
			mConnectionThread = null;
		}

		try {

			if (mSocket != null) {

				mSocket.close();
				mSocket = null;
			}
		}
		catch (IOException e) {

			String errorMsg = e.getMessage();

			mCallback.onError("Bluetooth-ClientThread-java", "cancel",
					errorMsg == null ? "Client socket close error" : errorMsg);
		}
	}

	/**
	 * Sends a message to host device
	 * 
	 * @param message
	 *            the message string
	 */
	public void sendMessage(String message) {

		// A thread that has ended counts as disconnected, so the host is reported gone when a send
		// is attempted.
		if (mConnectionThread != null && mConnectionThread.isAlive()) {

			mConnectionThread.write(message);
		}

		else {

			mCallback.onError("Bluetooth-ClientThread-java", "sendMessage", "connection-null-or-not-alive");
			mCallback.onDeviceDisconnected(mHostAddress);
		}
	}
}
