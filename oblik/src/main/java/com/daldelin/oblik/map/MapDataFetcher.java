/*
 * Sends map requests to the server, each as a byte payload that starts with a writeUTF command
 * name followed by its arguments. start() creates a single daemon scheduler thread that asks once
 * for the config and the icon list. It then polls until MapClientState.configLoaded is true and
 * requests markers once, requests an update every 2.5 s, and drains a deduplicated priority queue
 * of tile requests every 100 ms. The admin helpers, sendIconListRequest and requestIcon send on
 * the caller's thread. stop() discards the scheduler so that a later start() builds a new one, but
 * the tile queue is not cleared.
 */
package com.daldelin.oblik.map;

import com.daldelin.oblik.network.OblikPackets;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;

// Sends map data requests to the server through Fabric's networking API.
public class MapDataFetcher {
    /**
     * This is non-null only while started, and start and stop synchronize on the class so a second
     * start() reuses the running scheduler.
     */
    private static volatile ScheduledExecutorService scheduler;

    /**
     * These counters are incremented only by tasks that run on the single scheduler thread.
     */
    public static volatile int    configAttempts = 0;
    public static volatile int    updateAttempts = 0;
    public static volatile int    markerAttempts = 0;
    /**
     * This is empty after a send that raised no exception, and otherwise holds the exception's
     * simple class name and message.
     */
    public static volatile String lastConfigError = "";
    public static volatile String lastUpdateError = "";

    public static synchronized void start() {
        if (scheduler != null) return;
        // A pool of one daemon thread runs its tasks one at a time and does not keep the JVM
        // alive.
        scheduler = Executors.newScheduledThreadPool(1, r -> {
            Thread t = new Thread(r, "DaldelinOblik-MapFetcher");
            t.setDaemon(true);
            return t;
        });
        scheduler.submit(() -> { sendConfigRequest(); sendIconListRequest(); });
        // Polls until the map config is loaded, then requests markers once.
        scheduler.scheduleAtFixedRate(new Runnable() {
            // Only the scheduler thread touches done. After the markers are requested, the task
            // keeps firing but returns at once.
            private boolean done = false;
            @Override public void run() {
                if (done) return;
                if (MapClientState.configLoaded) { sendMarkersRequest(); done = true; }
            }
        }, 500, 500, TimeUnit.MILLISECONDS);
        scheduler.scheduleAtFixedRate(MapDataFetcher::sendUpdateRequest,
            500, 2500, TimeUnit.MILLISECONDS);
        // Drain at most MAX_TILES_PER_FLUSH tiles per cycle from the priority queue.
        scheduler.scheduleAtFixedRate(MapDataFetcher::flushTileQueue,
            100, 100, TimeUnit.MILLISECONDS);
    }

    public static synchronized void stop() {
        if (scheduler != null) { scheduler.shutdownNow(); scheduler = null; }
    }

    public static void refreshMarkers() {
        // This does nothing while stopped. Otherwise the marker request runs on the scheduler
        // thread after any tasks already queued there.
        if (scheduler != null) scheduler.submit(MapDataFetcher::sendMarkersRequest);
    }

    private static void sendConfigRequest() {
        configAttempts++;
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bs);
            out.writeUTF("map_req_config");
            sendPacket(bs.toByteArray());
            // The error is also cleared when sendPacket returned early without sending anything.
            lastConfigError = "";
        } catch (Exception e) {
            lastConfigError = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    private static void sendMarkersRequest() {
        markerAttempts++;
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bs);
            out.writeUTF("map_req_markers");
            out.writeUTF(MapClientState.worldName);
            sendPacket(bs.toByteArray());
        } catch (Exception ignored) {}
    }

    /**
     * The update request is sent again every 2.5 s, and only the latest failure is kept in
     * lastUpdateError.
     */
    private static void sendUpdateRequest() {
        updateAttempts++;
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bs);
            out.writeUTF("map_req_update");
            out.writeUTF(MapClientState.worldName);
            sendPacket(bs.toByteArray());
            lastUpdateError = "";
        } catch (Exception e) {
            lastUpdateError = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    // Priority-sorted tile request queue. Lower priority number = fetched sooner.
    private static final class TileReq {
        final int tx, tz, zoom;
        /**
         * Volatile so that a priority lowered by requestTile on one thread is seen by the thread
         * that flushes the queue.
         */
        volatile int priority;
        TileReq(int tx, int tz, int zoom, int priority) { this.tx=tx; this.tz=tz; this.zoom=zoom; this.priority=priority; }
    }
    private static final PriorityBlockingQueue<TileReq> tileQueue =
        new PriorityBlockingQueue<>(64, Comparator.comparingInt(r -> r.priority));
    /**
     * Holds the requests still waiting in tileQueue, keyed as zoom:tx:tz. For example, zoom 2, tx
     * 5, tz -3 gives the key "2:5:-3".
     */
    private static final Map<String, TileReq> tileQueueKeys = new ConcurrentHashMap<>();
    // Tiles requested per flush cycle.
    private static final int MAX_TILES_PER_FLUSH = 30;

    public static void clearTileQueue() {
        List<TileReq> dropped = new ArrayList<>();
        // drainTo empties the queue into a list, so each dropped tile's key can be found for the
        // pending cleanup below.
        tileQueue.drainTo(dropped);
        tileQueueKeys.clear();
        // The dropped tiles leave MapTileCache's in-flight keys too, so getTile asks for them again.
        for (TileReq r : dropped) MapTileCache.pending.remove(MapTileCache.tileKey(r.tx, r.tz, r.zoom));
    }

    public static void requestTile(int tx, int tz, int priority) {
        // This overload sends zoom level 0.
        requestTile(tx, tz, 0, priority);
    }

    // Enqueue a tile request, deduplicated by zoom level and position; a repeated
    // request only lowers the priority number of the pending one.
    public static void requestTile(int tx, int tz, int zoom, int priority) {
        String k = zoom + ":" + tx + ":" + tz;
        TileReq existing = tileQueueKeys.get(k);
        if (existing != null) {
            // A pending priority of 10 drops to 4 when the tile is requested again at 4, and stays
            // at 10 for a request at 12.
            if (priority < existing.priority) existing.priority = priority;
            return;
        }
        TileReq r = new TileReq(tx, tz, zoom, priority);
        // putIfAbsent lets only one of two racing callers enqueue a new request for the same key.
        if (tileQueueKeys.putIfAbsent(k, r) == null) tileQueue.add(r);
    }

    private static void flushTileQueue() {
        // At 30 tiles every 100 ms, at most 300 tile requests go out each second.
        for (int i = 0; i < MAX_TILES_PER_FLUSH; i++) {
            TileReq r = tileQueue.poll();
            if (r == null) break;
            // The key is removed before sending, so a request for the same tile that arrives now
            // is queued as a new entry instead of being merged.
            tileQueueKeys.remove(r.zoom + ":" + r.tx + ":" + r.tz);
            try {
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bs);
                out.writeUTF("map_req_tile");
                out.writeUTF(MapClientState.worldName);
                out.writeUTF(MapClientState.mapName);
                out.writeInt(r.tx);
                out.writeInt(r.tz);
                out.writeBoolean(false);
                out.writeInt(r.zoom);
                sendPacket(bs.toByteArray());
            } catch (Exception ignored) {}
        }
    }

    // ---- Admin editor send helpers ----
    public static void sendAdminSave(String setId, String markerId, String world,
                                     String label, String icon, String desc,
                                     double x, double y, double z) {
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bs);
            out.writeUTF("map_admin_save");
            out.writeUTF(setId);
            // writeUTF throws on null, so null optional strings become empty and a null icon
            // becomes "default". A null setId throws, and that exception is swallowed, so the save
            // is not sent.
            out.writeUTF(markerId == null ? "" : markerId);
            out.writeUTF(world == null ? "" : world);
            out.writeUTF(label == null ? "" : label);
            out.writeUTF(icon == null ? "default" : icon);
            out.writeUTF(desc == null ? "" : desc);
            out.writeDouble(x); out.writeDouble(y); out.writeDouble(z);
            sendPacket(bs.toByteArray());
        } catch (Exception ignored) {}
    }

    public static void sendAdminSaveArea(String setId, String areaId, String world, String label, String desc, double[] xs, double[] zs, double ytop, int fillColor, int lineColor, int lineWeight, double fillOpacity, double lineOpacity) {
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bs);
            out.writeUTF("map_admin_save_area");
            out.writeUTF(setId); out.writeUTF(areaId == null ? "" : areaId); out.writeUTF(world == null ? "" : world);
            out.writeUTF(label == null ? "" : label); out.writeUTF(desc == null ? "" : desc);
            // Only as many points as the shorter array holds are sent. For example, 5 xs and 4 zs
            // send 4 points.
            int n = Math.min(xs.length, zs.length); out.writeInt(n);
            for (int i = 0; i < n; i++) { out.writeDouble(xs[i]); out.writeDouble(zs[i]); }
            // The colours are masked to their low 24 bits, so 0x80FF0000 goes out as 0xFF0000, and
            // ytop is written last, after the opacities.
            out.writeInt(fillColor & 0xFFFFFF); out.writeInt(lineColor & 0xFFFFFF); out.writeInt(lineWeight); out.writeDouble(fillOpacity); out.writeDouble(lineOpacity); out.writeDouble(ytop);
            sendPacket(bs.toByteArray());
        } catch (Exception ignored) {}
    }

    public static void sendAdminDeleteArea(String setId, String areaId) {
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(bs);
            // Neither id is null-guarded here, so a null id throws inside writeUTF and the delete
            // is silently skipped.
            out.writeUTF("map_admin_delete_area"); out.writeUTF(setId); out.writeUTF(areaId); sendPacket(bs.toByteArray());
        } catch (Exception ignored) {}
    }

    public static void sendAdminDelete(String setId, String markerId) {
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bs);
            out.writeUTF("map_admin_delete");
            out.writeUTF(setId);
            out.writeUTF(markerId);
            sendPacket(bs.toByteArray());
        } catch (Exception ignored) {}
    }

    public static void sendIconListRequest() {
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bs);
            out.writeUTF("map_req_icon_list");
            sendPacket(bs.toByteArray());
        } catch (Exception ignored) {}
    }

    /**
     * This runs on the caller's thread, and any exception is swallowed.
     */
    public static void requestIcon(String iconName) {
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bs);
            out.writeUTF("map_req_icon");
            out.writeUTF(iconName);
            sendPacket(bs.toByteArray());
        } catch (Exception ignored) {}
    }

    private static void sendPacket(byte[] bytes) {
        class_310 mc = class_310.method_1551();
        // This returns without sending when method_1562 on the class_310 instance returns null.
        // Callers then see no exception, so sendConfigRequest and sendUpdateRequest still clear
        // their error strings.
        if (mc.method_1562() == null) return;
        ClientPlayNetworking.send(new OblikPackets.OblikPayload(bytes));
    }
}
