/*
 * Turns a player name and a signed URL into a registered texture id, downloading the image once in
 * the background. getHead records the URL and calls get, which decides whether to start a
 * download. load fetches and decodes the image on the common ForkJoinPool and then registers the
 * texture on the client thread, while finishFail records errors. Callers get null until the id is
 * cached, and every read or write of the shared maps and sets happens under the class lock.
 */
package com.daldelin.oblik.gui;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Кэш текстур голов скинов, загружаемых по signed-URL.
 *
 * <p>Кэш ключуется по имени игрока (а не по URL); при смене signed-URL
 * снимается отметка о неудачной загрузке, чтобы её можно было повторить.</p>
 */
public class SkinHeadCache {
    /** "head_"+nick → id зарегистрированной текстуры. */
    private static final Map<String, class_2960> cache = new HashMap<>();
    /** Ключи, по которым идёт загрузка. */
    private static final Set<String> loading = new HashSet<>();
    /** Ключи, по которым скачивание упало (не повторять). */
    private static final Set<String> failed = new HashSet<>();
    /** Ключ → последний signed-URL. */
    private static final Map<String, String> lastUrl = new HashMap<>();

    /**
     * Возвращает id текстуры головы скина игрока. Скачивание фоновое;
     * пока не готово — null.
     */
    public static synchronized class_2960 getHead(String nick, String signedUrl) {
        if (signedUrl == null || signedUrl.isEmpty()) return null;
        String key = "head_" + nick;

        String prev = lastUrl.get(key);
        // A new URL clears only the failure mark; a head already cached stays until invalidate or
        // clearAll, so a changed URL alone does not trigger a new download.
        if (!signedUrl.equals(prev)) {
            lastUrl.put(key, signedUrl);
            failed.remove(key);
        }
        return get(signedUrl, key);
    }

    /** Снести кэш головы игрока и освободить GPU-текстуру. */
    public static synchronized void invalidate(String nick) {
        for (String k : new String[]{"head_" + nick}) {
            class_2960 old = cache.remove(k);
            if (old != null) {
                class_310.method_1551().method_1531().method_4615(old);
            }
            failed.remove(k);
            lastUrl.remove(k);
        }
    }

    /** Снести весь кэш голов. */
    public static synchronized void clearAll() {
        class_1060 texMgr = class_310.method_1551().method_1531();
        for (class_2960 id : cache.values()) {
            if (id != null) texMgr.method_4615(id);
        }
        cache.clear();
        loading.clear();
        failed.clear();
        lastUrl.clear();
    }

    private static synchronized class_2960 get(String url, String cacheKey) {
        // Marking the key as loading before the task is submitted means repeated calls during a
        // download do not start a second one.
        if (cache.containsKey(cacheKey)) return cache.get(cacheKey);
        if (loading.contains(cacheKey) || failed.contains(cacheKey)) return null;
        loading.add(cacheKey);

        ForkJoinPool.commonPool().execute(() ->
            load(url, cacheKey)
        );
        return null;
    }

    private static void load(String url, String cacheKey) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("User-Agent", "DaldelinOblik");

            // Any non-200 response counts as a failure and is not retried until the URL changes or
            // the entry is cleared.
            if (conn.getResponseCode() != 200) {
                finishFail(cacheKey);
                return;
            }

            class_1011 img;
            try (InputStream is = conn.getInputStream()) {
                // Decoding happens on the worker thread; only texture creation and registration
                // are posted to the client thread.
                img = class_1011.method_4309(is);
            }

            // Регистрация текстуры — на клиентском потоке
            class_310.method_1551().execute(() -> {
                try {
                    class_1043 tex = new class_1043(img);
                    // The key becomes a texture name by lowercasing it and replacing every
                    // character outside a-z, 0-9, _, . and - with _; "head_Steve!" becomes
                    // "head_steve_".
                    String safe = cacheKey.toLowerCase().replaceAll("[^a-z0-9_.-]", "_");
                    class_2960 id = class_310.method_1551()
                        .method_1531()
                        .method_4617("oblik_skin_" + safe, tex);

                    // The posted callback holds no lock of its own, so the shared collections are
                    // updated under the class lock here.
                    synchronized (SkinHeadCache.class) {
                        cache.put(cacheKey, id);
                        loading.remove(cacheKey);
                    }
                } catch (Exception e) {
                    finishFail(cacheKey);
                }
            });
        } catch (Exception e) {
            finishFail(cacheKey);
        }
    }

    private static synchronized void finishFail(String cacheKey) {
        loading.remove(cacheKey);
        failed.add(cacheKey);
    }
}
