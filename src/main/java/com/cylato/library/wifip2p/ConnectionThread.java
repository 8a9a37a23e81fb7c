package com.cylato.library.wifip2p;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * Connection with a client or a host.
 */
public class ConnectionThread extends Thread {

    // Callback
    private WifiP2p.Callback mCallback;

    // Socket
    private Socket mSocket;
    private BufferedReader mInStream;
    private OutputStreamWriter mOutStream;

    // Peer data
    private String mAddress;

    // Run thread
    private volatile boolean mRun;

    //
    // Constructor
    //

    public ConnectionThread(Socket socket, WifiP2p.Callback callback) {
        // The callback is stored first because the error paths below call it during construction.
        mCallback = callback;

        mSocket = socket;
        if (mSocket != null) {
            // This address is kept for messages and disconnect reports, since the socket field
            // becomes null after cancel().
            mAddress = mSocket.getInetAddress().getHostAddress();

        } else {
            mCallback.onError("WifiP2p-ConnectionThread-java", "ConnectionThread", "socket-null");
        }

        mRun = true;

        try {
            // A null socket reaches this line after the error above and throws
            // NullPointerException, not IOException.
            mInStream = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
            mOutStream = new OutputStreamWriter(mSocket.getOutputStream());

        }
        catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) {
                errorMessage = "Connection init error";
            }

            mCallback.onError("WifiP2p-ConnectionThread-java", "ConnectionThread", errorMessage);

            // cancel() clears mRun, so a thread started after a failed stream setup ends without
            // reading.
            cancel();
        }
    }

    //
    // Thread
    //

    public void run() {
        try {
            // mRun is cleared by cancel() from any thread. A blocked readLine ends by throwing once
            // the socket is closed.
            while (mRun) {
                // readLine blocks until the peer sends a line ending in CR, LF or CRLF. It returns
                // null at end of stream.
                String message = mInStream.readLine();

                // End of stream and an empty line are both treated as the peer going away, so a
                // blank message ends the connection. cancel() from another thread may have nulled
                // mSocket while readLine still returned a buffered line, so the address kept at
                // construction is used.
                if (mAddress != null && !mAddress.isEmpty() && message != null && !message.isEmpty()) {
                    mCallback.onMessageReceived(mAddress, message);

                } else {
                    mCallback.onPeerDisconnected(mAddress);
                    cancel();
                    break;
                }
            }

            // These lines are reached only after a break. By then cancel() has already closed the
            // socket.
            if (mOutStream != null) mOutStream.close();
            if (mInStream != null) mInStream.close();

        } catch (IOException e) {

            // When cancel() caused the exception, mRun is already false and no error or disconnect
            // is reported twice.
            if (mRun) {
                String errorMessage = e.getMessage();
                if (errorMessage == null) {
                    errorMessage = "Connection read error";
                }

                mCallback.onError("WifiP2p-ConnectionThread-java", "run", errorMessage);
                mCallback.onPeerDisconnected(mAddress);
                cancel();
            }
        }
    }

    //
    // Public methods
    //

    public void cancel() {
        // The flag is cleared before closing, so the read loop's catch sees a deliberate shutdown.
        mRun = false;

        try {
            if (mSocket != null) {
                mSocket.close();
                // The field is set to null so a second cancel() does not close the socket again.
                mSocket = null;
            }

        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) {
                errorMessage = "Socket close error";
            }

            mCallback.onError("WifiP2p-ConnectionThread-java", "cancel", errorMessage);
        }
    }

    public String getAddress() {
        return mAddress;
    }

    public void write(String message) {
        try {
            if (mOutStream != null) {
                // Each message is sent as one line ending in CRLF, which matches readLine on the
                // receiving side. Messages that contain line breaks arrive split into several
                // messages.
                mOutStream.write(message + "\r\n");
                // Flushing sends the data now; otherwise the writer's buffer could hold it.
                mOutStream.flush();
            }

        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) {
                errorMessage = "Connection write error";
            }

            mCallback.onError("WifiP2p-ConnectionThread-java", "write", errorMessage);
            mCallback.onPeerDisconnected(mAddress);
            cancel();
        }
    }
}
