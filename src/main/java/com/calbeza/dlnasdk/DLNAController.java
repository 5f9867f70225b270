/*
 * Brings up everything the casting SDK needs and keeps the one list of cast targets. start
 * creates, each at most once, the local media server, a UPnP control point whose listener turns
 * AVTransport devices into DLNA renderers, the AirPlay controller and Chromecast discovery, and
 * stop tears them down. All of them add and remove renderers through addRenderer and
 * removeRenderer, which take the list's own lock rather than the class lock, so discovery
 * callbacks on other threads never wait on start or stop. getUpnpService and getContext return
 * null until start has run.
 */
package com.calbeza.dlnasdk;

import android.content.Context;

import com.calbeza.airplay.AirPlayController;
import com.calbeza.chromecast.ChromecastController;
import com.calbeza.dlnasdk.proxy.MediaServer;
import com.calbeza.log.LoggerWrapper;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

/**
 * The casting SDK's entry point: start() sets discovery going, and every renderer found (AirPlay,
 * DLNA, Chromecast) lands in one list.
 */
public class DLNAController {

    /** Port of the app's local media server, which renderers fetch local and relayed media from. */
    public static final int serverPort = 4242;

    /**
     * Guarded by its own monitor. getRenderers hands out copies, so callers can iterate and remove
     * without holding the lock.
     */
    private static final List<Renderer> renderers = new ArrayList<>();
    /**
     * Prefers the application context, so the static field does not keep an activity alive.
     */
    private static Context context;
    private static AirPlayController airPlayController;
    private static MediaServer mediaServer;
    private static UpnpService upnpService;

    /** Turns each discovered media renderer with an AVTransport service into a DLNA Renderer. */
    private static final DefaultRegistryListener registryListener = new DefaultRegistryListener() {
        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            // Devices without an AVTransport service, such as media servers, are ignored.
            if (device.findService(new UDAServiceType("AVTransport")) != null) {
                addRenderer(new Renderer(device));
            }
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            String uuid = device.getIdentity().getUdn().getIdentifierString();
            // Iterates a copy, so calling removeRenderer inside the loop is allowed. The type
            // check keeps Chromecast and AirPlay entries whose uuid might match.
            for (Renderer renderer : getRenderers()) {
                if (renderer.getType() == Renderer.RendererType.DLNA && uuid.equals(renderer.uuid)) {
                    removeRenderer(renderer);
                }
            }
        }
    };

    public static synchronized void start(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // Each part is created only while its field is null, so calling start again only refreshes
        // the context.
        if (mediaServer == null) {
            try {
                mediaServer = new MediaServer(NetworkUtils.getLocalIpAddress(), serverPort);
                mediaServer.start();
            } catch (Exception e) {
                LoggerWrapper.getLogger(DLNAController.class).error("Media server failed to start " + e.getMessage());
                // Reset so that a later start tries again.
                mediaServer = null;
            }
        }
        if (upnpService == null) {
            upnpService = new UpnpServiceImpl(new LocalUpnpServiceConfiguration());
            upnpService.startup();
            // The listener is attached before the search, so devices that answer it become
            // renderers.
            upnpService.getRegistry().addListener(registryListener);
            upnpService.getControlPoint().search();
        }
        if (airPlayController == null) {
            airPlayController = new AirPlayController(context);
            airPlayController.start();
            // Tied to the AirPlay controller's creation, so it starts once per start and stop
            // cycle, while stop always calls stopDiscovery.
            ChromecastController.startDiscovery();
        }
    }

    public static synchronized void stop() throws InterruptedException {
        if (upnpService != null) {
            upnpService.shutdown();
            // Cleared so the next start builds a new control point.
            upnpService = null;
            // The DLNA renderers were known through this control point alone.
            for (Renderer renderer : getRenderers()) {
                if (renderer.getType() == Renderer.RendererType.DLNA) {
                    removeRenderer(renderer);
                }
            }
        }
        if (mediaServer != null) {
            mediaServer.stop();
            mediaServer = null;
        }
        // The thread may swallow an interrupt that lands outside its 3 s sleep.
        while (airPlayController != null && airPlayController.isAlive()) {
            // Repeats the interrupt every 100 ms until the thread ends.
            airPlayController.interrupt();
            airPlayController.join(100);
        }
        airPlayController = null;
        ChromecastController.stopDiscovery();
    }

    /** The control point that PlaybackController runs its actions through. */
    public static UpnpService getUpnpService() {
        // The result is null before start and after stop.
        return upnpService;
    }

    public static Context getContext() {
        return context;
    }

    public static void addRenderer(Renderer renderer) {
        synchronized (renderers) {
            // Renderer defines no equals, so this check skips only the very same object.
            if (!renderers.contains(renderer)) {
                renderers.add(renderer);
            }
        }
    }

    public static void removeRenderer(Renderer renderer) {
        synchronized (renderers) {
            // Removing a renderer that is not in the list does nothing.
            renderers.remove(renderer);
        }
    }

    public static List<Renderer> getRenderers() {
        synchronized (renderers) {
            return new ArrayList<>(renderers);
        }
    }
}
