package com.caltania.cmod.xconnector;

import java.io.File;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the X connector's epoll socket server (its native part cannot run here): it listens
 * on the configured Unix socket, one thread per client, and hands each connection and request to
 * the handlers.
 */
public class XConnectorEpoll {
    private final UnixSocketConfig socketConfig;
    private final ConnectionHandler connectionHandler;
    private final RequestHandler requestHandler;
    private ServerSocketChannel server;
    private Path shortDir;

    public XConnectorEpoll(UnixSocketConfig socketConfig, ConnectionHandler connectionHandler, RequestHandler requestHandler) {
        this.socketConfig = socketConfig;
        this.connectionHandler = connectionHandler;
        this.requestHandler = requestHandler;
    }

    public synchronized void start() {
        File file = new File(socketConfig.path);
        file.getParentFile().mkdirs();
        file.delete();
        try {
            Path path = file.toPath();
            // A socket path is limited to 107 bytes; a longer one is bound through a short link to its folder.
            if (path.toString().getBytes().length > 107) {
                shortDir = Files.createTempDirectory("xc");
                path = Files.createSymbolicLink(shortDir.resolve("d"), file.getParentFile().toPath()).resolve(file.getName());
            }
            server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            server.bind(UnixDomainSocketAddress.of(path));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot listen on " + file, e);
        }
        ServerSocketChannel listening = server;
        Thread thread = new Thread(() -> {
            while (listening.isOpen()) {
                try {
                    SocketChannel client = listening.accept();
                    new Thread(() -> serve(client), "xconnector-client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "xconnector");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(SocketChannel client) {
        connectionHandler.handleNewConnection(client);
        try {
            while (client.isOpen() && requestHandler.handleRequest(client)) {
            }
        } catch (IOException ignored) {
        }
        connectionHandler.handleConnectionShutdown(client);
        try {
            client.close();
        } catch (IOException ignored) {
        }
    }

    public synchronized void destroy() {
        if (server == null) return;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        server = null;
        new File(socketConfig.path).delete();
        if (shortDir != null) {
            shortDir.resolve("d").toFile().delete();
            shortDir.toFile().delete();
            shortDir = null;
        }
    }
}
