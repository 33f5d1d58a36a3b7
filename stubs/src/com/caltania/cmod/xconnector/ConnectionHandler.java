package com.caltania.cmod.xconnector;

import java.nio.channels.SocketChannel;

/** Stand-in for the X connector's connection callbacks (the X server cannot run here). */
public interface ConnectionHandler {
    void handleNewConnection(SocketChannel client);

    void handleConnectionShutdown(SocketChannel client);
}
