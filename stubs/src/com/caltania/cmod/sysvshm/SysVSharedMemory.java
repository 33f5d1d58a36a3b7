package com.caltania.cmod.sysvshm;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SysV shared-memory store (its native ashmem part cannot run here): segments kept
 * as direct buffers by id.
 */
public class SysVSharedMemory {
    private final Map<Integer, ByteBuffer> segments = new HashMap<>();
    private int nextId = 1;

    public synchronized int get(int size) {
        segments.put(nextId, ByteBuffer.allocateDirect(size));
        return nextId++;
    }

    public synchronized ByteBuffer attach(int id) {
        return segments.get(id);
    }

    public synchronized void delete(int id) {
        segments.remove(id);
    }

    public synchronized int size() {
        return segments.size();
    }

    public synchronized void deleteAll() {
        segments.clear();
    }
}
