package com.daldelin.oblik.map;

import com.daldelin.oblik.TestClient;
import com.daldelin.oblik.gui.MarkerEditorScreen;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The world map viewer on the MAP tab, fed by the map poller and the server's map packets. */
class MapViewerTest {
    @AfterEach
    void closeScreen() { class_310.method_1551().method_1507(null); }

    /**
     * Waits (drawing frames) for a payload of the given type, sent from the poller thread, whose fields after the type
     * start with the given fields; returns those bytes. A poller stopped by an earlier test may still be sending.
     */
    private static byte[] awaitSent(String type, Object... first) {
        String prefix = "C2S votiveoblik:data " + type;
        String head = HexFormat.of().formatHex(TestClient.bytes(null, first));
        for (int i = 0; i < 200; i++) {
            for (String s : TestClient.events()) {
                if (s.equals(prefix) && head.isEmpty()) return new byte[0];
                if (s.startsWith(prefix + " " + head)) return HexFormat.of().parseHex(s.substring(prefix.length() + 1));
            }
            TestClient.command("frame");
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        return fail("not sent: " + type);
    }

    /** map_config with an all-zero matrix and no admin flag. */
    private static void config(String world) {
        Object[] f = new Object[15];
        Object[] head = {world, "flat", 100.0, 64.0, -50.0, 0xFF336699};
        System.arraycopy(head, 0, f, 0, 6);
        Arrays.fill(f, 6, 15, 0.0);
        TestClient.s2c("map_config", f);
    }

    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    private static void tileChunk(int tx, int tz, int zoom, int totalLen, int idx, int total, byte[] chunk) {
        TestClient.s2c("map_tile", MapClientState.worldName, MapClientState.mapName, tx, tz, false,
                totalLen, idx, total, chunk.length, chunk, zoom);
    }

    @Test
    void mapTabFetchesConfigMarkersAndTilesAndReassemblesATile() throws IOException {
        TestClient.start();
        String world = "world_" + System.nanoTime();
        MapClientState.configLoaded = false; // a session that has no map config yet
        TestClient.clear();
        TestClient.command("key E", "tick", "click 499 133");
        awaitSent("map_req_config");
        awaitSent("map_req_icon_list");
        config(world);
        assertEquals(world, MapClientState.worldName);
        assertArrayEquals(new double[]{4, 0, 0, 0, 0, 4, 0, -4, 0}, MapClientState.worldToMap);
        assertFalse(MapClientState.isAdmin);
        awaitSent("map_req_markers", world);

        TestClient.s2c("map_markers", 1, "markers", "Метки", 2,
                "m1", "Кузница Ольхи", "default", "Здесь куют", false, 20.0, 64.0, 40.0, 0, 1700000000000L,
                "m2", "Adelheim", "default", "", false, 30.0, 64.0, 40.0, 0, 1700000000000L);
        TestClient.command("frame");
        assertTrue(TestClient.events().stream().anyMatch(e -> e.startsWith("text ") && e.contains("Кузница Ольхи")));
        // A title that only begins with the letters of the "ad" tag keeps them.
        assertTrue(TestClient.events().stream().anyMatch(e -> e.startsWith("text ") && e.endsWith(" Adelheim")));
        // An older server sends no creation times: the first marker does not take the second's bytes.
        TestClient.s2c("map_markers", 1, "markers", "Метки", 2,
                "m1", "Кузница Ольхи", "default", "Здесь куют", false, 20.0, 64.0, 40.0, 0,
                "m2", "Adelheim", "default", "", false, 30.0, 64.0, 40.0, 0);
        assertEquals(0L, MapClientState.sets.get("markers").markers.get("m2").createdMs);

        // The view asks for a tile; the server answers in two chunks and the tile is assembled.
        DataInputStream req = new DataInputStream(new ByteArrayInputStream(awaitSent("map_req_tile", world, "flat")));
        req.readUTF();
        req.readUTF();
        int tx = req.readInt(), tz = req.readInt();
        assertFalse(req.readBoolean());
        int zoom = req.readInt();
        byte[] png = png();
        int half = png.length / 2;
        int loaded = MapTileCache.loadedCount;
        tileChunk(tx, tz, zoom, png.length, 1, 2, Arrays.copyOfRange(png, half, png.length));
        assertNull(MapTileCache.getTile(tx, tz, zoom, 0));
        tileChunk(tx, tz, zoom, png.length, 0, 2, Arrays.copyOfRange(png, 0, half));
        assertNotNull(MapTileCache.getTile(tx, tz, zoom, 0));
        assertEquals(loaded + 1, MapTileCache.loadedCount);
    }

    @Test
    void badTilesAreNegativeAndThePollerComesBackAfterAChildScreen() throws IOException {
        TestClient.start();
        config("world_bad_" + System.nanoTime());
        int failed = MapTileCache.failedCount, empty = MapTileCache.emptyCount;
        // Chunk headers that disagree on the chunk count fail the tile.
        tileChunk(7, 7, 0, 10, 0, 2, new byte[5]);
        tileChunk(7, 7, 0, 10, 1, 3, new byte[5]);
        assertEquals(failed + 1, MapTileCache.failedCount);
        assertNull(MapTileCache.getTile(7, 7, 0, 0));
        // A complete tile that is not an image fails; total length 0 means an empty tile.
        tileChunk(8, 8, 0, 4, 0, 1, new byte[]{1, 2, 3, 4});
        assertEquals(failed + 2, MapTileCache.failedCount);
        assertTrue(MapTileCache.lastError.startsWith("decode"), MapTileCache.lastError);
        tileChunk(9, 9, 0, 0, 0, 1, new byte[0]);
        assertEquals(empty + 1, MapTileCache.emptyCount);
        assertNull(MapTileCache.getTile(9, 9, 0, 0));
        // A cached tile file that does not decode is removed, so its retry asks the server.
        File broken = new File(class_310.method_1551().field_1697, "votiveoblik_tiles/" + MapClientState.worldName + "_flat/11_11.png");
        broken.getParentFile().mkdirs();
        Files.write(broken.toPath(), new byte[300]);
        assertNull(MapTileCache.getTile(11, 11, 0, 0));
        ForkJoinPool.commonPool().awaitQuiescence(5, TimeUnit.SECONDS);
        assertFalse(broken.exists());

        // The marker editor over the map stops the poller; Escape back to the map starts it again.
        TestClient.clear();
        TestClient.command("key E", "tick", "click 499 133");
        awaitSent("map_req_config");
        class_310 client = class_310.method_1551();
        client.method_1507(new MarkerEditorScreen(client.field_1755, "markers", null, 0, 0));
        TestClient.clear();
        TestClient.command("key escape");
        awaitSent("map_req_config");
    }

    @Test
    void tilesDroppedFromTheQueueAreAskedForAgain() {
        TestClient.start();
        String world = "world_drop_" + System.nanoTime();
        config(world);
        MapDataFetcher.stop();
        assertNull(MapTileCache.getTile(-900, -900, 0, 0));
        ForkJoinPool.commonPool().awaitQuiescence(5, TimeUnit.SECONDS);
        MapDataFetcher.clearTileQueue();   // as TabMap does when the view jumps
        assertNull(MapTileCache.getTile(-900, -900, 0, 0));
        ForkJoinPool.commonPool().awaitQuiescence(5, TimeUnit.SECONDS);
        TestClient.clear();
        MapDataFetcher.start();
        awaitSent("map_req_tile", world, "flat", -900, -900);
        MapDataFetcher.stop();
    }
}
