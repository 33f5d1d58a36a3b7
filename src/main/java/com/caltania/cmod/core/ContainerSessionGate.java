/*
 * Coordinates container use through class-wide locked state: per-id running sessions, per-id
 * edits, a global maintenance flag and a transfer counter. An id cannot be started and edited at
 * the same time, or claimed twice. Maintenance starts only when nothing is running, edited or
 * transferring, and it blocks new sessions, edits and transfers until maintained() is called. Each
 * successful start, edit, transfer or maintain is meant to be paired with stop, edited,
 * transferred or maintained.
 */
package com.caltania.cmod.core;

import java.util.HashSet;
import java.util.Set;

public final class ContainerSessionGate {
    private static final Set<Integer> sessions = new HashSet<>();
    private static final Set<Integer> edits = new HashSet<>();
    private static int transfers;
    private static boolean maintenance;
    private ContainerSessionGate() {}
    public static synchronized boolean start(int id) { if (maintenance || edits.contains(id) || sessions.contains(id)) return false; sessions.add(id); return true; }
    public static synchronized void stop(int id) { sessions.remove(id); }
    public static synchronized boolean edit(int id) { if (maintenance || sessions.contains(id) || edits.contains(id)) return false; edits.add(id); return true; }
    public static synchronized void edited(int id) { edits.remove(id); }
    public static synchronized boolean hasActiveSessions() { return !sessions.isEmpty(); }
    public static synchronized boolean anyBusy() { return maintenance || !sessions.isEmpty() || !edits.isEmpty(); }
    /**
     * anyBusy re-enters the same class lock, so the check and setting the flag happen together.
     */
    public static boolean maintain() { synchronized(ContainerSessionGate.class) { if (anyBusy() || transfers > 0) return false; maintenance = true; return true; } }
    public static boolean transfer() { synchronized(ContainerSessionGate.class) { if (maintenance) return false; transfers++; return true; } }
    /**
     * Unmatched calls cannot push the counter below zero.
     */
    public static synchronized void transferred() { if (transfers > 0) transfers--; }
    public static synchronized void maintained() { maintenance = false; }
}
