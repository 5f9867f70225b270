/*
 * Finds Cast devices through the ChromeCasts discovery listener and drives the one the user picks.
 * Each discovered device is stored twice under its name, as the ChromeCast handle and as a
 * Renderer that is also handed to DLNAController's shared list. selectDevice and every playback
 * command are queued on one executor thread, which alone reads and writes currentDevice. Commands
 * queued before any device is selected, or after an unknown id cleared it, do nothing. The paused
 * and volume fields cache device state for the getters and are refreshed by the commands and by
 * requestStatus.
 */
package com.calbeza.chromecast;

import android.os.Handler;
import android.os.Message;

import com.calbeza.dlnasdk.DLNAController;
import com.calbeza.dlnasdk.MediaItem;
import com.calbeza.dlnasdk.NetworkUtils;
import com.calbeza.dlnasdk.Renderer;
import com.calbeza.log.LoggerWrapper;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jupnp.model.ModelUtil;
import org.jupnp.support.model.PositionInfo;

import su.litvak.chromecast.api.v2.ChromeCast;
import su.litvak.chromecast.api.v2.ChromeCasts;
import su.litvak.chromecast.api.v2.ChromeCastsListener;
import su.litvak.chromecast.api.v2.MediaStatus;
import su.litvak.chromecast.api.v2.Status;

/**
 * Discovers Cast devices over mDNS and controls the selected one. Commands run one after another
 * on a single background thread, so callers on the UI thread never wait on the network.
 */
public class ChromecastController {

    private static final Class<?> logClass = ChromecastController.class;
    /**
     * Passed to isAppRunning and launchApp in load, so a load reuses the receiver app when it is
     * already running.
     */
    private static final String DEFAULT_MEDIA_RECEIVER = "CC1AD845";

    /**
     * Keyed by ChromeCast.getName(), which also becomes the Renderer's uuid. Its lock guards
     * renderersById as well, so both maps always change together.
     */
    private static final Map<String, ChromeCast> devicesById = new HashMap<>();
    private static final Map<String, Renderer> renderersById = new HashMap<>();
    /**
     * One thread runs commands in the order they were queued, so a load queued after selectDevice
     * finds that device already current and connected.
     */
    private static final ExecutorService commands = Executors.newSingleThreadExecutor();
    /**
     * Touched only by runnables on the commands thread.
     */
    private static ChromeCast currentDevice = null;
    /**
     * A cache for isPaused, which can lag until the queued command has run or requestStatus has
     * refreshed it.
     */
    private static boolean paused = false;
    /**
     * Written by selectDevice, setVolume and requestStatus; setVolume writes it on the caller's
     * thread before the device is told.
     */
    private static float volume = 1f;

    private static final ChromeCastsListener listener = new ChromeCastsListener() {
        @Override
        public void newChromeCastDiscovered(ChromeCast chromeCast) {
            synchronized (devicesById) {
                // A device announced again under the same name is ignored, so each name yields one
                // Renderer.
                if (!devicesById.containsKey(chromeCast.getName())) {
                    // Falls back to the name for display when the device has no title.
                    Renderer renderer = new Renderer(chromeCast.getTitle() != null ? chromeCast.getTitle() : chromeCast.getName(),
                            chromeCast.getName(), "Google", chromeCast.getModel(), chromeCast.getAddress());
                    renderer.setType(Renderer.RendererType.CHROMECAST);
                    // Set to the name so that selectDevice(renderer.uuid) finds this device in
                    // devicesById.
                    renderer.uuid = chromeCast.getName();
                    devicesById.put(renderer.uuid, chromeCast);
                    renderersById.put(renderer.uuid, renderer);
                    DLNAController.addRenderer(renderer);
                    LoggerWrapper.getLogger(logClass).info("Chromecast added " + renderer.uuid);
                }
            }
        }

        @Override
        public void chromeCastRemoved(ChromeCast chromeCast) {
            synchronized (devicesById) {
                devicesById.remove(chromeCast.getName());
                // The shared list is only touched when this controller had created a Renderer for
                // the name.
                Renderer renderer = renderersById.remove(chromeCast.getName());
                if (renderer != null) {
                    DLNAController.removeRenderer(renderer);
                }
            }
        }
    };

    public static void startDiscovery() {
        try {
            // Registered before discovery starts, so devices found at once still reach the
            // listener.
            ChromeCasts.registerListener(listener);
            ChromeCasts.startDiscovery(InetAddress.getByName(NetworkUtils.getLocalIpAddress()));
        } catch (Exception e) {
            // A failure is only logged; discovery is not retried until startDiscovery is called
            // again.
            LoggerWrapper.getLogger(logClass).error("Chromecast discovery failed " + e.getMessage());
        }
    }

    public static void stopDiscovery() {
        try {
            ChromeCasts.unregisterListener(listener);
            ChromeCasts.stopDiscovery();
        } catch (Exception e) {
            LoggerWrapper.getLogger(logClass).error("Chromecast discovery stop failed " + e.getMessage());
        }
    }

    /**
     * Makes the device with this id current and connects to it; an unknown id clears it.
     */
    public static void selectDevice(String uuid) {
        final ChromeCast device;
        synchronized (devicesById) {
            // Looked up on the caller's thread under the map lock; an unknown id gives null, which
            // clears the current device below.
            device = devicesById.get(uuid);
        }
        commands.execute(new Runnable() {
            public void run() {
                try {
                    // A channel the device closed can't be disconnected again (api-v2 throws).
                    if (currentDevice != null && currentDevice != device && currentDevice.isConnected()) {
                        currentDevice.disconnect();
                    }
                    // Set before connecting, so if connect throws, currentDevice still points at
                    // the new device.
                    currentDevice = device;
                    // A newly selected device starts out not paused.
                    paused = false;
                    if (device != null && !device.isConnected()) {
                        device.connect();
                    }
                    // Seeds the cached volume from the receiver so getVolume matches the device
                    // right after selection.
                    if (device != null && device.getStatus().volume != null) {
                        volume = device.getStatus().volume.level;
                    }
                } catch (Exception e) {
                    LoggerWrapper.getLogger(logClass).error("Chromecast connect failed " + e.getMessage());
                }
            }
        });
    }

    /**
     * Starts the default media receiver if it isn't running and loads the item's URI.
     */
    public static void load(final MediaItem item) {
        run(new Command() {
            public void run(ChromeCast device) throws Exception {
                Status status = device.getStatus();
                // Only launched when absent, so loading into a receiver that is already running
                // does not restart it.
                if (!status.isAppRunning(DEFAULT_MEDIA_RECEIVER)) {
                    device.launchApp(DEFAULT_MEDIA_RECEIVER);
                }
                // Only the URI is sent; the item's title and media type are not passed to the
                // device.
                device.load(item.getUri());
                paused = false;
            }
        });
    }

    public static void setPaused(final boolean value, Handler handler) {
        run(new Command() {
            public void run(ChromeCast device) throws Exception {
                if (value) {
                    device.pause();
                } else {
                    device.play();
                }
                // Updated only after the device call returns; a thrown exception leaves the old
                // value.
                paused = value;
            }
        });
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void seek(final long seconds) {
        run(new Command() {
            public void run(ChromeCast device) throws Exception {
                device.seek(seconds);
            }
        });
    }

    public static void stop() {
        run(new Command() {
            public void run(ChromeCast device) throws Exception {
                // Ends the receiver app, so the next load sees it not running and launches it
                // again.
                device.stopApp();
                paused = false;
            }
        });
    }

    /**
     * Expects 0..1.
     */
    public static void setVolume(final float level) {
        // With no device selected, the command below is dropped but the cached volume still
        // changes.
        volume = level;
        run(new Command() {
            public void run(ChromeCast device) throws Exception {
                // The level goes to the device unclamped.
                device.setVolume(level);
            }
        });
    }

    /**
     * The device's volume in 0..1, as last read or set.
     */
    public static float getVolume() {
        return volume;
    }

    /**
     * Posts what=14 with the elapsed and total whole seconds of the loaded media.
     */
    public static void requestStatus(final Handler handler) {
        run(new Command() {
            public void run(ChromeCast device) throws Exception {
                MediaStatus status = device.getMediaStatus();
                // With no media status or no handler, nothing is posted and the cached volume and
                // pause state are not refreshed.
                if (status == null || handler == null) {
                    return;
                }
                if (status.volume != null && status.volume.level != null) {
                    volume = status.volume.level;
                }
                // Any player state other than PAUSED, such as buffering or idle, counts as not
                // paused.
                paused = status.playerState == MediaStatus.PlayerState.PAUSED;
                // A missing duration becomes 0. For example, 245.7 s is truncated to 245 and
                // formatted as 4 minutes 5 seconds.
                long duration = status.media != null && status.media.duration != null ? status.media.duration.longValue() : 0;
                long position = (long) status.currentTime;
                Message message = new Message();
                message.what = 14;
                // Shaped like StatusPollAction's message 14 so one handler can read both: track 0,
                // an empty track URI, and the same position as relative and absolute time.
                message.obj = new PositionInfo(0L, ModelUtil.toTimeString(duration), "",
                        ModelUtil.toTimeString(position), ModelUtil.toTimeString(position));
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Work that needs the current device; it is only invoked on the commands thread.
     */
    private interface Command {
        void run(ChromeCast device) throws Exception;
    }

    /**
     * Skips the command when no device is current, and logs exceptions so a failing command does
     * not stop the commands after it.
     */
    private static void run(final Command command) {
        commands.execute(new Runnable() {
            public void run() {
                try {
                    if (currentDevice != null) {
                        command.run(currentDevice);
                    }
                } catch (Exception e) {
                    LoggerWrapper.getLogger(logClass).error("Chromecast command failed " + e.getMessage());
                }
            }
        });
    }
}
