package com.cylato.library.wifip2p;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hosts the group's clients. It accepts client after client until the accept socket is closed
 * and hands each socket to a ConnectionThread of its own.
 */
public class ServerThread extends Thread {

    // Callback
    private WifiP2p.Callback mCallback;

    // Accept socket
    private ServerSocket mServerSocket;
    /**
     * Volatile because run() reads it on this thread while closeAcceptSocket() writes it from
     * others.
     */
    private volatile boolean mIsAccepting;

    // Connection threads to the clients, read from the caller's thread while this thread adds to
    // the list
    private final List<ConnectionThread> mConnectionThreads = new CopyOnWriteArrayList<>();

    //
    // Constructor
    //

    public ServerThread(int port, WifiP2p.Callback callback) {
        mCallback = callback;

        try {
            // The socket is created unbound so the option below can still take effect.
            mServerSocket = new ServerSocket();
            // Address reuse has to be set before bind, so a restarted host can take the port at
            // once.
            mServerSocket.setReuseAddress(true);
            // An InetSocketAddress with only a port binds every local address. Port 0 would take
            // any free port.
            mServerSocket.bind(new InetSocketAddress(port));
            mIsAccepting = true;

        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) {
                errorMessage = "Server init error";
            }

            // mIsAccepting stays false, so a started thread ends at once.
            mCallback.onError("WifiP2p-ServerThread-java", "ServerThread", errorMessage);
            // Closes the socket created above when bind() fails, so the port is not held.
            closeAcceptSocket();
        }
    }

    //
    // Thread
    //

    public void run() {
        // The flag is checked only between accepts. A blocked accept() ends when the socket is
        // closed.
        while (mIsAccepting) {
            Socket socket;

            try {
                // Blocks until a client connects or the accept socket is closed
                socket = mServerSocket.accept();

            } catch (IOException e) {
                // closeAcceptSocket() clears the flag before closing, so its failed accept is not
                // reported.
                if (mIsAccepting) {
                    String errorMessage = e.getMessage();
                    if (errorMessage == null) {
                        errorMessage = "Server accept error";
                    }

                    mCallback.onError("WifiP2p-ServerThread-java", "run", errorMessage);
                    // Clears the flag so isAcceptingNewConnections() turns false after an accept
                    // error.
                    closeAcceptSocket();
                }
                return;
            }

            ConnectionThread connectionThread = new ConnectionThread(socket, mCallback);
            // Added before start(), so cancel() and sends from other threads see the client at
            // once.
            mConnectionThreads.add(connectionThread);
            connectionThread.start();

            // The address comes from the connection thread, the same value that closeConnection()
            // and sendMessage() compare against.
            mCallback.onPeerConnected(connectionThread.getAddress());
        }
    }

    //
    // Public methods
    //

    public boolean isAcceptingNewConnections() {
        return mIsAccepting;
    }

    public void closeAcceptSocket() {
        // Cleared before close(), so the accept() that close() interrupts is not reported as an
        // error.
        mIsAccepting = false;

        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            }

        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) {
                errorMessage = "Server socket close error";
            }

            mCallback.onError("WifiP2p-ServerThread-java", "closeAcceptSocket", errorMessage);
        }
    }

    public void cancel() {
        closeAcceptSocket();

        for (ConnectionThread connectionThread : mConnectionThreads) {
            connectionThread.cancel();
        }
    }

    public void closeConnection(String address) {
        for (ConnectionThread connectionThread : mConnectionThreads) {
            if (connectionThread.getAddress().equals(address)) {
                connectionThread.cancel();
            }
        }
    }

    public void removeConnection(String address) {
        // Removing inside the loop is allowed because the iterator walks a snapshot of the
        // CopyOnWriteArrayList.
        for (ConnectionThread connectionThread : mConnectionThreads) {
            if (connectionThread.getAddress().equals(address)) {
                mConnectionThreads.remove(connectionThread);
            }
        }
    }

    public void sendMessageToAll(String message) {
        for (ConnectionThread connectionThread : mConnectionThreads) {
            connectionThread.write(message);
        }
    }

    public void sendMessage(String[] addresses, String message) {
        for (ConnectionThread connectionThread : mConnectionThreads) {
            // An address listed twice gets the message twice, and an empty array sends nothing.
            for (String address : addresses) {
                if (connectionThread.getAddress().equals(address)) {
                    connectionThread.write(message);
                }
            }
        }
    }
}
