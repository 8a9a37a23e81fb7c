package com.cylato.library.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class handles hosting Bluetooth devices<br>
 * It is intended for internal use, but it can also be used to host specific Bluetooth devices
 * manually
 */
public class ServerThread extends Thread {

	// Bluetooth
	private BluetoothServerSocket			mServerSocket;

	// Each accepted device has its own connection thread; the list is read from the caller's
	// thread while this thread adds to it.
	private final List<ConnectionThread>	mConnectionThreads	= new CopyOnWriteArrayList<>();

	// Info
	private volatile boolean				mIsAccepting;

	// Callback
	private Bluetooth.Callback				mCallback;


	/**********************************************************************************************/
	// Constructor

	/**
	 * Constructor
	 * 
	 * @param adapter
	 *            the device's Bluetooth adapter
	 * @param sdpName
	 *            the service discovery protocol name
	 * @param uuid
	 *            the universally unique identifier
	 * @param callback
	 *            Bluetooth module callback
	 */
	public ServerThread(BluetoothAdapter adapter, String sdpName, UUID uuid, Bluetooth.Callback callback) {

		// The callback is set first because the catch below reports through it.
		mCallback = callback;

		// Get a BluetoothServerSocket listening under the SDP name and UUID
		try {

			// If this throws, mServerSocket stays null, and closeAcceptSocket() checks for that.
			mServerSocket = adapter.listenUsingRfcommWithServiceRecord(sdpName, uuid);
			mIsAccepting = true;
		}
		catch (IOException e) {

			String errorMsg = e.getMessage();

			// mIsAccepting stays false, so a started thread ends at once.
			mCallback.onError("Bluetooth-ServerThread-java", "ServerThread",
					errorMsg == null ? "Server init error" : errorMsg);
		}
	}

	/**********************************************************************************************/
	// Methods

	/**
	 * Runs ServerThread<br>
	 * Accepts devices until the accept socket is closed
	 */
	/*
	 * Never call method directly. It is run automatically
	 * when you do <code>
	 * new ServerThread(BluetoothAdapter, String, UUID, Callback).start(); </code>
	 */
	public void run() {

		// The flag is checked only between accepts. A blocked accept() ends when the socket is
		// closed, not when the flag changes.
		while (mIsAccepting) {

			BluetoothSocket socket;

			// Blocks until a device connects or the accept socket is closed
			try {

				socket = mServerSocket.accept();
			}
			catch (IOException e) {

				// closeAcceptSocket() clears mIsAccepting before closing, so its failed accept is
				// not reported.
				if (mIsAccepting) {

					String errorMsg = e.getMessage();

					mCallback.onError("Bluetooth-ServerThread-java", "run",
							errorMsg == null ? "Server accept error" : errorMsg);
					// Clears the flag and closes the socket, so isAcceptingNewConnections() turns
					// false after an accept error.
					closeAcceptSocket();
				}
				return;
			}

			ConnectionThread connectionThread = new ConnectionThread(socket, mCallback);
			// Added to the list before start(), so cancel() and sends from other threads already
			// see the connection while it starts.
			mConnectionThreads.add(connectionThread);
			connectionThread.start();
			// Reported after the connection thread is running, so the device can be written to as
			// soon as the callback sees it.
			mCallback.onDeviceConnected(socket.getRemoteDevice().getAddress(), socket.getRemoteDevice().getName());
		}
	}

	/**
	 * @return true while the host accepts new devices
	 */
	public boolean isAcceptingNewConnections() {

		return mIsAccepting;
	}

	/**
	 * Closes the accept socket - the connected devices stay connected
	 */
	public void closeAcceptSocket() {

		// Cleared before close(), so the accept() that close() interrupts counts as a shutdown,
		// not an error.
		mIsAccepting = false;

		try {

			if (mServerSocket != null) {

				mServerSocket.close();
			}
		}
		catch (IOException e) {

			String errorMsg = e.getMessage();

			mCallback.onError("Bluetooth-ServerThread-java", "closeAcceptSocket",
					errorMsg == null ? "Server socket close error" : errorMsg);
		}
	}

	/**
	 * Cancels ServerThread - closes the accept socket and every connection
	 */
	public void cancel() {

		closeAcceptSocket();

		// The loop walks a snapshot of the list, so a device accepted after the snapshot is taken
		// is not cancelled here.
		for (ConnectionThread connectionThread : mConnectionThreads) {

			connectionThread.cancel();
		}
	}

	/**
	 * Closes the connection with a specific device
	 * 
	 * @param address
	 *            the device address
	 */
	public void closeConnection(String address) {

		// Every connection with this address is cancelled. Each stays in the list until
		// removeConnection() runs.
		for (ConnectionThread connectionThread : mConnectionThreads) {

			if (connectionThread.getAddress().equals(address)) {

				connectionThread.cancel();
			}
		}
	}

	/**
	 * Removes a specific device from the list of connected devices
	 * 
	 * @param address
	 *            the device address
	 */
	public void removeConnection(String address) {

		// Removing inside the loop is allowed because a CopyOnWriteArrayList iterator walks a
		// snapshot and never throws ConcurrentModificationException.
		for (ConnectionThread connectionThread : mConnectionThreads) {

			if (connectionThread.getAddress().equals(address)) {

				mConnectionThreads.remove(connectionThread);
			}
		}
	}

	/**
	 * Sends a message to all connected devices
	 * 
	 * @param message
	 *            the message string
	 */
	public void sendMessageToAll(String message) {

		for (ConnectionThread connectionThread : mConnectionThreads) {

			connectionThread.write(message);
		}
	}

	/**
	 * Sends a message to the specified connected devices
	 * 
	 * @param devices
	 *            addresses of the devices to send message to
	 * @param message
	 *            the message string
	 */
	public void sendMessage(String[] devices, String message) {

		// An address listed twice gets the message twice, and an empty array sends nothing.
		for (ConnectionThread connectionThread : mConnectionThreads) {

			for (String device : devices) {

				if (connectionThread.getAddress().equals(device)) {

					connectionThread.write(message);
				}
			}
		}
	}
}
