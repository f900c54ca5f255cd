/*
 * Tracks the connected handler object and the active editor session so that callbacks from an old
 * connection and packets for closed sessions can be turned away. A connect with a different
 * handler, or any disconnect, increments the generation and resets the active session, the closed
 * set and the blocked flag. A Ticket pairs a handler with the generation it was issued under, and
 * current() accepts it only while both still match. Closed session ids fill a set bounded by
 * limit, and once the blocked flag is set, closed() reports every session as closed.
 */
package com.daldelin.oblik.alchemy.editor;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public final class EditorSessionGuard {
    private final int limit;
    private Object connection;
    private long generation;
    public record Ticket(Object handler, long generation) {}
    private String active = "";
    private boolean blocked;
    private final Set<String> closed = new LinkedHashSet<>();

    public EditorSessionGuard() { this(4096); }
    EditorSessionGuard(int limit) {
        if (limit < 1) throw new IllegalArgumentException("limit");
        this.limit = limit;
    }

    /**
     * Connecting the same handler again keeps the generation, so tickets captured earlier stay
     * current.
     */
    public synchronized Ticket connect(Object handler) {
        if (handler == null) throw new IllegalArgumentException("handler");
        if (connection != handler) {
            ++generation;
            connection = handler;
            closed.clear();
            active = "";
            blocked = false;
        }
        return new Ticket(handler, generation);
    }

    /**
     * Returns -1 for any handler but the connected one, otherwise the new generation for
     * disconnected() to compare later; for example, at generation 3 this returns 4, and
     * disconnected(4) stays true until the next connect.
     */
    public synchronized long disconnect(Object handler) {
        if (connection != handler) return -1;
        connection = null;
        ++generation;
        active = "";
        closed.clear();
        blocked = false;
        return generation;
    }

    public synchronized Ticket capture(Object handler) {
        return handler != null && connection == handler ? new Ticket(handler, generation) : null;
    }

    public synchronized boolean current(Ticket ticket, Object actualHandler) {
        return ticket != null && connection == ticket.handler() && actualHandler == ticket.handler()
                && generation == ticket.generation();
    }

    public synchronized boolean disconnected(long epoch) {
        return connection == null && generation == epoch;
    }

    public synchronized boolean closed(String session) {
        return blocked || closed.contains(session);
    }

    public synchronized void close(String session) {
        if (session == null || session.isEmpty()) return;
        // Once the set is full, every session is treated as closed.
        if (!closed.contains(session)) {
            if (closed.size() >= limit) blocked = true;
            else closed.add(session);
        }
        // The active session is dropped even when the close only set blocked, so a blocked guard
        // never keeps an active session.
        if (active.equals(session)) active = "";
    }

    public synchronized void revoke() {
        if (!active.isEmpty()) close(active);
    }

    public synchronized boolean activate(String session) {
        // Closing the previous active session can itself set blocked when the set is full, so
        // blocked is checked again before the new session is stored.
        if (closed(session) || active.equals(session)) return false;
        if (!active.isEmpty()) close(active);
        if (blocked) return false;
        active = session;
        return true;
    }

    /**
     * A close reports whether it ended the active session; for an unclosed session, an open passes
     * only if that session is not already active, a chunk always passes, and any other type passes
     * only for the active session.
     */
    public synchronized boolean envelope(JsonObject packet) throws IOException {
        String session = EditorProtocol.canonicalUuid(EditorJson.text(packet, "session", ""));
        String type = EditorJson.text(packet, "type", "");
        if (type.equals("close")) {
            boolean wasActive = active.equals(session);
            close(session);
            return wasActive;
        }
        if (closed(session)) return false;
        if (type.equals("open")) return !active.equals(session);
        if (type.equals("chunk")) return true;
        return active.equals(session);
    }
}
