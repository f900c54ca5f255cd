package com.daldelin.oblik.map;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MapTileCache {

    /** Max tiles kept in the memory cache (LRU). */
    private static final int MAX_TILES = 4096;

    /**
     * GL texture destruction queue.
     * LinkedHashMap LRU eviction and reset() both add stale IDs here; the
     * textures are then released on the render thread by drainPendingDestroy().
     */
    private static final Set<net.minecraft.class_2960> pendingDestroy = ConcurrentHashMap.newKeySet();

    /**
     * Call from the render thread to release every pending texture.
     */
    public static void drainPendingDestroy() {
        // Skips the client lookup when nothing is queued, which is the usual case on every
        // render-thread call.
        if (pendingDestroy.isEmpty()) return;
        net.minecraft.class_1060 texMgr = net.minecraft.class_310.method_1551().method_1531();
        for (net.minecraft.class_2960 id : pendingDestroy) {
            texMgr.method_4615(id);
        }
        // Clearing after the loop can drop an ID added by another thread during iteration, leaving
        // that texture unreleased until a later reset.
        pendingDestroy.clear();
    }

    /** Entry: registered texture ID and tile pixel dimensions. */
    private static final class TileEntry {
        final net.minecraft.class_2960 id;
        final boolean empty;
        final int width;
        final int height;
        /** {@code System.currentTimeMillis()} when this entry failed, else 0. */
        final long failedAtMs;

        TileEntry(net.minecraft.class_2960 id, boolean empty, int width, int height) {
            this(id, empty, width, height, 0L);
        }

        TileEntry(net.minecraft.class_2960 id, boolean empty, int width, int height, long failedAtMs) {
            this.id = id;
            this.empty = empty;
            this.width = width;
            this.height = height;
            this.failedAtMs = failedAtMs;
        }
    }

    /** Cache keys: "tile:world:map:zoom:x:z" and "icon:name". */
    static String tileKey(int tx, int tz, int zoom) {
        return "tile:" + MapClientState.worldName + ":" + MapClientState.mapName + ":" + zoom + ":" + tx + ":" + tz;
    }

    private static String iconKey(String iconName) {
        return "icon:" + iconName;
    }

    /**
     * Access-ordered LRU keyed by cache key. {@code removeEldestEntry} queues
     * the texture of every evicted entry for destruction.
     */
    private static final java.util.Map<String, TileEntry> cache =
            java.util.Collections.synchronizedMap(
                    new java.util.LinkedHashMap<String, TileEntry>(128, 0.75f, true) {
                        @Override
                        protected boolean removeEldestEntry(Map.Entry<String, TileEntry> eldest) {
                            // Eviction starts only once the map grows past MAX_TILES, so at most
                            // 4096 entries stay after each insert.
                            if (size() <= MAX_TILES) return false;
                            TileEntry e = eldest.getValue();
                            // Negative entries carry a null id and hold no texture, so there is
                            // nothing to queue for them.
                            if (e != null && e.id != null) {
                                pendingDestroy.add(e.id);
                            }
                            return true;
                        }
                    });

    /**
     * Drops every cached tile + icon handle and queues the textures of all
     * previously-cached handles for destruction.
     */
    public static void reset() {
        // Iterating a synchronizedMap view needs the map's own lock; the wrapper does not lock
        // iteration by itself.
        synchronized (cache) {
            for (TileEntry e : cache.values()) {
                if (e != null && e.id != null) {
                    pendingDestroy.add(e.id);
                }
            }
            cache.clear();
        }
        // Clearing pending lets tiles for the new world or map be requested again, and in-flight
        // chunk buffers are dropped with it.
        pending.clear();
        chunks.clear();
        chunkStartedAt.clear();
    }

    /** Keys currently in-flight — avoids duplicate requests. */
    static final java.util.Map<String, Boolean> pending = new java.util.concurrent.ConcurrentHashMap<>();

    // ── Stats ─────────────────────────────────────────────────────────────

    public static volatile int loadedCount = 0;
    public static volatile int emptyCount  = 0;
    public static volatile int failedCount = 0;

    public static volatile String lastError = "";

    // ── Negative cache (failed-tile retry TTL) ────────────────────────────

    private static final long NEGATIVE_TTL_MS = 30_000L;

    // ── Public API ────────────────────────────────────────────────────────

    /** Returns the texture identifier for a level-0 (full-res) tile, or null if not yet loaded. */
    public static net.minecraft.class_2960 getTile(int tx, int tz, int priority) {
        return getTile(tx, tz, 0, priority);
    }

    /** Returns the texture identifier for a tile at the given zoom level, or null if not yet loaded. */
    public static net.minecraft.class_2960 getTile(int tx, int tz, int zoom, int priority) {
        String key = tileKey(tx, tz, zoom);
        TileEntry e = cache.get(key);
        if (e != null) {
            if (!e.empty) return e.id;
            // Negative entry — failedAtMs == 0 stays negative, timestamped
            // entries are aged out after the TTL so the tile is requested again.
            if (e.failedAtMs <= 0L) return null;
            // Example: an entry that failed at 1,000 ms is still negative at 31,000 ms and is
            // requested again from 31,001 ms onward.
            if (System.currentTimeMillis() - e.failedAtMs > NEGATIVE_TTL_MS) {
                cache.remove(key);
            } else {
                return null;
            }
        }
        // Only the first caller for a key schedules a load; later callers get null until the
        // response clears pending.
        if (pending.putIfAbsent(key, Boolean.TRUE) == null) {
            // Disk reads run off the calling thread, so the render loop never blocks on file I/O.
            java.util.concurrent.ForkJoinPool.commonPool().submit(() -> loadFromDiskOrRequest(tx, tz, zoom, key, priority));
        }
        return null;
    }

    /** Marker icon texture (PNG bytes from server, registered as GL). */
    public static net.minecraft.class_2960 getMarkerIcon(String iconName) {
        if (iconName == null || iconName.isEmpty()) return null;
        String key = iconKey(iconName);
        TileEntry e = cache.get(key);
        // Any negative icon entry returns null without a new request, because icon negatives have
        // no TTL.
        if (e != null) return e.empty ? null : e.id;
        if (pending.putIfAbsent(key, Boolean.TRUE) == null) {
            MapDataFetcher.requestIcon(iconName);
        }
        return null;
    }

    /** Icon pixel dimensions {@code {w, h}} or null if not yet loaded. */
    public static int[] getIconSize(String iconName) {
        if (iconName == null || iconName.isEmpty()) return null;
        TileEntry e = cache.get(iconKey(iconName));
        // A width of zero marks an entry with no usable dimensions.
        if (e == null || e.empty || e.width <= 0) return null;
        return new int[]{e.width, e.height};
    }

    // ── Response handlers ─────────────────────────────────────────────────

    /**
     * Accepts a tile response from the server. {@code failed} and
     * {@code empty} are both routed to a timestamped negative entry.
     */
    public static void acceptTile(int tx, int tz, int zoom, byte[] data, boolean empty, boolean failed) {
        String key = tileKey(tx, tz, zoom);
        // The failed and empty branches differ only in which counter they bump; both age out after
        // NEGATIVE_TTL_MS.
        if (failed) {
            cache.put(key, new TileEntry(null, true, 0, 0, System.currentTimeMillis()));
            failedCount++;
            pending.remove(key);
            return;
        }
        if (empty) {
            cache.put(key, new TileEntry(null, true, 0, 0, System.currentTimeMillis()));
            emptyCount++;
            pending.remove(key);
            return;
        }
        // Tiles are written to the disk cache once the texture is registered
        registerTexture(key, data, () -> saveToDisk(tx, tz, zoom, data));
    }

    // ── Chunked tile reassembly (one slot per tile) ──

    private static final Map<String, byte[][]> chunks = new ConcurrentHashMap<>();
    private static final Map<String, Long> chunkStartedAt = new ConcurrentHashMap<>();
    private static final long CHUNK_ASSEMBLY_TIMEOUT_MS = 30_000L;

    public static void acceptTileChunk(int tx, int tz, int zoom, int totalLen, int chunkIdx, int totalChunks, byte[] chunkData) {
        // A totalLen of -1 signals a failed tile and 0 signals an empty one; both return before
        // any chunk is buffered.
        if (totalLen == -1) { acceptTile(tx, tz, zoom, null, false, true); return; }
        if (totalLen == 0) { acceptTile(tx, tz, zoom, null, true, false); return; }

        // These size limits cap the memory a single tile can hold: at most 8,000,000 bytes, 512
        // chunks, and 40,000 bytes per chunk.
        if (totalLen < 0 || totalLen > 8000000) { acceptTile(tx, tz, zoom, null, false, true); return; }
        if (totalChunks < 1 || totalChunks > 512) { acceptTile(tx, tz, zoom, null, false, true); return; }
        if (chunkData != null && chunkData.length > 40000) { acceptTile(tx, tz, zoom, null, false, true); return; }

        String key = tileKey(tx, tz, zoom);

        long now = System.currentTimeMillis();
        // Stale assemblies are purged on every chunk arrival, and their pending keys are cleared
        // so those tiles can be requested again.
        chunkStartedAt.entrySet().removeIf(e -> {
            if (now - e.getValue() > CHUNK_ASSEMBLY_TIMEOUT_MS) {
                chunks.remove(e.getKey());
                pending.remove(e.getKey());
                return true;
            }
            return false;
        });

        // The first chunk of a tile fixes the slot count and starts the timeout clock.
        byte[][] buf = chunks.computeIfAbsent(key, k -> {
            chunkStartedAt.put(k, System.currentTimeMillis());
            return new byte[totalChunks][];
        });
        // A chunk count that differs from the buffered one means inconsistent headers, so the
        // whole tile is marked failed.
        if (buf.length != totalChunks) {
            chunks.remove(key); chunkStartedAt.remove(key);
            acceptTile(tx, tz, zoom, null, false, true);
            return;
        }
        // An out-of-range index is dropped silently; the assembly then completes only if the
        // missing slot is filled, or it times out.
        if (chunkIdx < 0 || chunkIdx >= totalChunks) return;
        buf[chunkIdx] = chunkData;

        int filled = 0;
        // A slot counts as filled when its chunk is non-null, and a repeated index overwrites the
        // slot without being counted twice.
        for (byte[] c : buf) if (c != null) filled++;
        if (filled < totalChunks) return;

        chunks.remove(key);
        chunkStartedAt.remove(key);
        byte[] full = new byte[totalLen];
        int off = 0;
        // This assumes the chunk lengths sum to at most totalLen; a larger sum makes arraycopy
        // throw, and a smaller one leaves the tail zero-filled.
        for (byte[] c : buf) { System.arraycopy(c, 0, full, off, c.length); off += c.length; }
        acceptTile(tx, tz, zoom, full, false, false);
    }

    /**
     * Accepts an icon response from the server. {@code failed} flips the entry
     * to a negative-cached state so {@link #getMarkerIcon} stops requesting it.
     */
    public static void acceptIcon(String iconName, byte[] data, boolean failed) {
        String key = iconKey(iconName);
        // Payloads under 20 bytes are treated as failures, with a permanent negative entry since
        // no timestamp is set.
        if (failed || data == null || data.length < 20) {
            // Negative-cache: subsequent getMarkerIcon() calls return null quickly.
            cache.put(key, new TileEntry(null, true, 0, 0));
            pending.remove(key);
            return;
        }
        registerTexture(key, data, null);   // icons not cached to disk
    }

    // ── Internal ──────────────────────────────────────────────────────────

    private static void registerTexture(String key, byte[] data, Runnable onRegistered) {
        // The tile/icon branch is chosen from the key prefix, so the "icon:" prefix in iconKey
        // must stay in step with this check.
        boolean isIcon = key.startsWith("icon:");
        try {
            net.minecraft.class_1011 img;
            try (java.io.InputStream bin = new java.io.ByteArrayInputStream(data)) {
                img = net.minecraft.class_1011.method_4309(bin);
            }

            if (isIcon) {
                for (int y = 0; y < img.method_4323(); y++) {
                    for (int x = 0; x < img.method_4307(); x++) {
                        int c = img.method_4315(x, y);
                        // Pixels with zero alpha are rewritten as all-zero, so their colour bits
                        // cannot bleed through filtering.
                        if ((c >>> 24 & 0xFF) == 0) {
                            img.method_4305(x, y, 0);
                        }
                    }
                }
            }
            net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
            // Texture creation and GL calls must run on the render thread; decoding above stays on
            // the calling thread.
            client.execute(() -> {
                try {
                    net.minecraft.class_1043 tex = new net.minecraft.class_1043(img);
                    // Distinct keys with equal hash codes map to the same texture name, and the
                    // later registration replaces the earlier one.
                    String texKey = "daldelin_map_" + Math.abs(key.hashCode());
                    // Register with the texture manager first
                    net.minecraft.class_2960 id = client.method_1531().method_4617(texKey, tex);
                    // AFTER registration, bind and apply parameters
                    com.mojang.blaze3d.systems.RenderSystem.bindTexture(tex.method_4624());
                    com.mojang.blaze3d.platform.GlStateManager._texParameter(3553, 10242, 33071); // WRAP_S = CLAMP_TO_EDGE
                    com.mojang.blaze3d.platform.GlStateManager._texParameter(3553, 10243, 33071); // WRAP_T = CLAMP_TO_EDGE
                    if (isIcon) {
                        tex.method_4527(true, false);
                    } else {
                        // Generate mipmaps explicitly for map tiles
                        org.lwjgl.opengl.GL30.glGenerateMipmap(3553);
                        com.mojang.blaze3d.platform.GlStateManager._texParameter(3553, 10241, 9987); // MIN_FILTER = LINEAR_MIPMAP_LINEAR
                        com.mojang.blaze3d.platform.GlStateManager._texParameter(3553, 10240, 9729); // MAG_FILTER = LINEAR
                    }
                    cache.put(key, new TileEntry(id, false, img.method_4307(), img.method_4323()));
                    loadedCount++;
                    pending.remove(key);
                    // Persist tiles to disk only after a successful GL registration
                    // so a broken payload is never written to the disk cache.
                    if (onRegistered != null) {
                        java.util.concurrent.ForkJoinPool.commonPool().submit(onRegistered);
                    }
                } catch (Exception texEx) {
                    // Tiles get a timestamped negative entry so they are retried
                    // after the TTL; icons stay negative.
                    long failedAt = isIcon ? 0L : System.currentTimeMillis();
                    cache.put(key, new TileEntry(null, true, 0, 0, failedAt));
                    failedCount++;
                    lastError = "tex: " + texEx.getClass().getSimpleName() + ": " + texEx.getMessage();
                    pending.remove(key);
                }
            });
        } catch (Exception e) {
            // Decode failures (broken PNG streams, format mismatches) create a
            // negative cache entry and clear the pending key so the tile does
            // not stay in the pending set forever.
            long failedAt = isIcon ? 0L : System.currentTimeMillis();
            cache.put(key, new TileEntry(null, true, 0, 0, failedAt));
            failedCount++;
            lastError = "decode: " + e.getClass().getSimpleName() + ": " + e.getMessage();
            pending.remove(key);
        }
    }

    // ── Disk cache ────────────────────────────────────────────────────────

    private static String sanitize(String s) {
        if (s == null || s.isEmpty()) return "unknown";
        // Strict whitelist (alphanumeric, underscore, dash). Anything else
        // (slashes, dots, colons, control chars) collapses to underscore.
        String cleaned = s.replaceAll("[^A-Za-z0-9_\\-]", "_");
        return cleaned.isEmpty() ? "unknown" : cleaned;
    }

    private static java.io.File diskFile(int tx, int tz, int zoom) {
        java.io.File root = net.minecraft.class_310.method_1551().field_1697;
        java.io.File dir = new java.io.File(root,
                "votiveoblik_tiles/" + sanitize(MapClientState.worldName) + "_" + sanitize(MapClientState.mapName));
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // The zoom level is encoded as repeated 'z' letters; for example, zoom 2 at tile 3,-1
        // gives "zz_3_-1.png", and zoom 0 gives "3_-1.png".
        String prefix = (zoom <= 0) ? "" : "z".repeat(zoom) + "_";
        return new java.io.File(dir, prefix + tx + "_" + tz + ".png");
    }

    private static void loadFromDiskOrRequest(int tx, int tz, int zoom, String key, int priority) {
        try {
            java.io.File file = diskFile(tx, tz, zoom);
            // Files of 200 bytes or fewer are ignored and fetched from the server instead.
            if (file.isFile() && file.length() > 200) {
                byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
                registerTexture(key, data, null);   // onRegistered not used for disk cache path
                // A file that fails to decode is removed, so the retry after the TTL asks the server.
                TileEntry loaded = cache.get(key);
                if (loaded != null && loaded.empty) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
                return;
            }
        } catch (Exception ignored) {}
        MapDataFetcher.requestTile(tx, tz, zoom, priority);
    }

    private static void saveToDisk(int tx, int tz, int zoom, byte[] data) {
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(diskFile(tx, tz, zoom))) {
            fos.write(data);
        } catch (Exception ignored) {}
    }
}
