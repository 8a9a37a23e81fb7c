package com.cylato.library.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * This class handles the connection with a Bluetooth device<br>
 * It is intended for internal use, but it can also be used to connect manually with specific a
 * Bluetooth device
 */
public class ConnectionThread extends Thread {

	// Bluetooth
	private BluetoothSocket		mSocket;
	/**
	 * Messages are lines: write() appends CRLF and readLine() splits on it, so a message
	 * containing a line break arrives as several messages.
	 */
	private BufferedReader		mInStream;
	private OutputStreamWriter	mOutStream;

	// Info
	private volatile boolean	mRun;
	private String				mAddress;

	// Callback
	private Bluetooth.Callback	mCallback;


	/**********************************************************************************************/
	// Constructor

	public ConnectionThread(BluetoothSocket socket, Bluetooth.Callback callback) {

		mCallback = callback;
		mSocket = socket;
		if (mSocket != null) {

			mAddress = mSocket.getRemoteDevice().getAddress();
		}
		else {

			mCallback.onError("Bluetooth-ConnectionThread-java", "ConnectionThread", "socket-null");
		}
		// A null socket reaches the stream setup below after the error above and throws
		// NullPointerException, not IOException.
		mRun = true;

		// Get the input and output streams
		try {

			mInStream = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			mOutStream = new OutputStreamWriter(socket.getOutputStream());
		}
		catch (IOException e) {

			String errorMsg = e.getMessage();

			mCallback.onError("Bluetooth-ConnectionThread-java", "ConnectionThread",
					errorMsg == null ? "Connection init error" : errorMsg);
			// cancel() sets mRun false, so a thread started after a failed constructor exits
			// without reading.
			cancel();
		}
	}

	/**********************************************************************************************/
	// Methods

	/**
	 * Runs ConnectionThread
	 */
	/*
	 * Never call method directly. It is run automatically
	 * when you do "new ConnectionThread(BluetoothSocket, Callback).start();"
	 */
	public void run() {

		String msg;

		try {

			while (mRun) {

				// Read from the InputStream
				msg = mInStream.readLine();

				// A null line means end of stream; an empty line is treated as a disconnect as
				// well, so empty messages are never delivered. The address kept at construction is
				// used, since cancel() from another thread may have nulled mSocket while readLine
				// still returned a buffered line.
				if (mAddress == null || mAddress.isEmpty() || msg == null || msg.isEmpty()) {

					mCallback.onDeviceDisconnected(mAddress);
					cancel();
					break;
				}

				mCallback.onMessageReceived(mAddress, msg);
			}

			if (mOutStream != null) {

				mOutStream.close();
			}

			if (mInStream != null) {

				mInStream.close();
			}

		}
		catch (IOException e) {

			// When mRun is already false the IOException came from cancel() closing the socket, so
			// no error or disconnect is reported twice.
			if (mRun) {

				String errorMsg = e.getMessage();

				mCallback.onError("Bluetooth-ConnectionThread-java", "run",
						errorMsg == null ? "Connection read error" : errorMsg);

				mCallback.onDeviceDisconnected(mAddress);
				cancel();
			}
		}
	}

	/**
	 * Cancels thread - closes the socket
	 */
	public void cancel() {

		// Cleared before closing so the blocked readLine's resulting IOException is treated as
		// deliberate.
		mRun = false;

		try {

			if (mSocket != null) {

				mSocket.close();
				mSocket = null;
			}
		}
		catch (IOException e) {

			String errorMsg = e.getMessage();

			mCallback.onError("Bluetooth-ConnectionThread-java", "cancel",
					errorMsg == null ? "Socket close error" : errorMsg);
		}
	}

	/**
	 * @return the remote device address
	 */
	public String getAddress() {

		return mAddress;
	}

	/**
	 * Writes string to OutputStream
	 * 
	 * @param message
	 *            the message string
	 */
	public void write(String message) {

		try {

			if (mOutStream != null) {

				mOutStream.write(message + "\r\n");
				mOutStream.flush();
			}
		}
		catch (IOException e) {

			// Example: for "hi" the bytes sent are "hi\r\n"; a write failure reports a disconnect
			// and closes the socket.
			String errorMsg = e.getMessage() == null ? "Connection write error" : e.getMessage();

			mCallback.onError("Bluetooth-ConnectionThread-java", "write", errorMsg);
			mCallback.onDeviceDisconnected(mAddress);
			cancel();
		}
	}
}
