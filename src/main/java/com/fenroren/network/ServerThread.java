package com.fenroren.network;

/**
 * Provides a thread to a server.
 *
 */
public class ServerThread extends Thread {

    private TargetServer server;

    /**
     * Create a ServerThread from a TargetServer and start it.
     */
    public ServerThread(TargetServer serverParam) {
        server = serverParam;
        // The thread starts inside the constructor, so execute may already be running when it
        // returns.
        start();
    }

    /**
     * Execute the server
     */
    public void run() {
        server.execute();
    }

}
