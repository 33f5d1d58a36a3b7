package com.caltania.cmod.sysvshm;

import com.caltania.cmod.xconnector.RequestHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Stand-in for the SysV shared-memory request handler (its native part cannot run here): it reads
 * one request byte at a time and ends the connection at end of stream.
 */
public class SysVSHMRequestHandler implements RequestHandler {
    @Override
    public boolean handleRequest(SocketChannel client) throws IOException {
        return client.read(ByteBuffer.allocate(1)) >= 0;
    }
}
