package com.calbeza.dlnasdk;

import android.content.Context;

import com.calbeza.airplay.AirPlayController;

import java.util.ArrayList;
import java.util.List;

/**
 * The casting SDK's entry point: start() sets discovery going, and every renderer found (AirPlay,
 * DLNA, Chromecast) lands in one list.
 */
public class DLNAController {

    /** Port of the app's local media server, which renderers fetch local and relayed media from. */
    public static final int serverPort = 4242;

    private static final List<Renderer> renderers = new ArrayList<>();
    private static Context context;
    private static AirPlayController airPlayController;

    public static synchronized void start(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (airPlayController == null) {
            airPlayController = new AirPlayController(context);
            airPlayController.start();
        }
    }

    public static synchronized void stop() {
        if (airPlayController != null) {
            airPlayController.interrupt();
            airPlayController = null;
        }
    }

    public static Context getContext() {
        return context;
    }

    public static void addRenderer(Renderer renderer) {
        synchronized (renderers) {
            if (!renderers.contains(renderer)) {
                renderers.add(renderer);
            }
        }
    }

    public static void removeRenderer(Renderer renderer) {
        synchronized (renderers) {
            renderers.remove(renderer);
        }
    }

    public static List<Renderer> getRenderers() {
        synchronized (renderers) {
            return new ArrayList<>(renderers);
        }
    }
}
