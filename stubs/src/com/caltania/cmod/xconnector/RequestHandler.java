package com.caltania.cmod.xconnector;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/** Stand-in for the X connector's request callback (the X server cannot run here). */
public interface RequestHandler {
    /** Handles one request read from the client; false closes the connection. */
    boolean handleRequest(SocketChannel client) throws IOException;
}
