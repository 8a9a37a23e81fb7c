/*
 * Connects a TCP socket to a host on its own thread and then hands the connected socket to a
 * ConnectionThread, which reads and writes lines. Every outcome is reported through the shared
 * WifiP2p.Callback. The constructor only creates an unconnected socket, and start() performs the
 * connect. sendMessage works only after run has created a live connection thread, and cancel
 * closes both that thread and the socket.
 */
package com.cylato.library.wifip2p;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ClientThread extends Thread {

    // Callback
    private WifiP2p.Callback mCallback;

    // Host data
    private String mHostAddress;
    private int mHostPort;

    // Connection thread to the host
    private ConnectionThread mConnectionThread;

    // Client socket
    private Socket mSocket;

    //
    // Constructor
    //

    public ClientThread(String address, int port, WifiP2p.Callback callback) {
        mCallback = callback;
        mHostAddress = address;
        mHostPort = port;
        mSocket = new Socket();
    }

    //
    // Thread
    //

    public void run() {
        try {
            mSocket.setReuseAddress(true);
            mSocket.bind(null);
            // bind(null) takes any local address and a free port. The connect waits at most 3000
            // ms, so an unreachable host shows up as an IOException after about three seconds
            // instead of blocking the thread.
            mSocket.connect(new InetSocketAddress(mHostAddress, mHostPort), 3000);

        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) {
                errorMessage = "Client connect error";
            }

            mCallback.onError("WifiP2p-ClientThread-java", "run", errorMessage);
            mCallback.onConnectFailed(mHostAddress);
            // No connection thread exists yet at this point, so cancel only closes the socket, and
            // the thread then ends.
            cancel();
            return;
        }

        // Make a connection to the host
        mConnectionThread = new ConnectionThread(mSocket, mCallback);
        mConnectionThread.start();

        // The reader thread is already started here, so a message sent by the host right away can
        // reach onMessageReceived before this callback.
        mCallback.onConnectedToHost(mSocket.getInetAddress().getHostAddress(), mSocket.getLocalAddress().getHostAddress());
    }

    //
    // Public method
    //

    public void cancel() {
        if (mConnectionThread != null && mConnectionThread.isAlive()) {
            mConnectionThread.cancel();
            mConnectionThread = null;
        }

        try {
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }

        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) {
                errorMessage = "Client socket close error";
            }

            mCallback.onError("WifiP2p-ClientThread-java", "cancel", errorMessage);
        }
    }

    public void sendMessage(String message) {
        if (mConnectionThread != null && mConnectionThread.isAlive()) {
            mConnectionThread.write(message);

        } else {
            // A send with no live connection is reported as an error plus a disconnect of the
            // host, which is the same signal a dropped link gives.
            mCallback.onError("WifiP2p-ClientThread-java", "sendMessage", "connection-null-or-not-alive");
            mCallback.onPeerDisconnected(mHostAddress);
        }
    }
}
