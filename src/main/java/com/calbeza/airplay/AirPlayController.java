/*
 * Finds AirPlay receivers and drives playback on the selected one. run, started as a thread,
 * registers an mDNS listener and probes port 7000 on hosts 1 to 255 of the local address's first
 * three octets. It then loops every three seconds, checking known devices and bringing back lost
 * ones. Devices live in a map keyed by id: removeDevice moves them to lostDevices, and adds and
 * removals are mirrored to DLNAController's renderer list. The static playback methods call
 * AirPlayClient against the device chosen by isDeviceActive and pass a failed status to
 * handleResponseCode, which tracks password attempts.
 */
package com.calbeza.airplay;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.calbeza.dlnasdk.DLNAController;
import com.calbeza.dlnasdk.MediaItem;
import com.calbeza.dlnasdk.NetworkUtils;
import com.calbeza.log.LoggerWrapper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;

import org.jupnp.model.ModelUtil;
import org.jupnp.support.model.PositionInfo;

public class  AirPlayController extends Thread {

    private static final Class<?> logClass=AirPlayController.class;

    private static JmDNS dnsService = null;
    /**
     * Keyed by AirPlayDevice id. addDevice and removeDevice lock on this map, and the monitor loop
     * copies it under the same lock.
     */
    private static Map<String, AirPlayDevice> devicesById = new HashMap<>();
    /**
     * Holds devices removed after failed probes or an mDNS removal. The monitor loop probes them
     * and re-adds one that answers.
     */
    private static ArrayList<AirPlayDevice> lostDevices = new ArrayList<>();

    /**
     * Changed only by sendPause after a 200 reply, and read by isPaused.
     */
    private static PlaybackState playbackState = PlaybackState.STOPPED;
    private static AirPlayDevice currentDevice = null;
    /**
     * When set, every control request and photo upload carries a digest Authorization header built
     * from it.
     */
    public static String password = null;
    private static int scanCounter = 0;
    /**
     * Counts 401 retries since the password was last asked for. handleResponseCode resets it to 0
     * once it reaches three.
     */
    private static int passwordAttempts = 0;
    private static Context context = null;
    /**
     * Set by the mDNS listener when it adds a device.
     */
    public static boolean discovered=false;
    private static boolean started=false;
    static int counter = 0;
    private long lastPollTime = 0L;

    public AirPlayController(Context context) {
        this.setName("AirPlayController");
    }

    @Override
    public void run() {

        LoggerWrapper.getLogger(logClass).info("AirPlay Controller started");

        try {
            // JmDNS is bound to the local address, and the listener receives _airplay._tcp
            // services. A failure here is only logged, and the subnet scan still runs.
            AirPlayController.dnsService = JmDNS.create(InetAddress.getByName(NetworkUtils.getLocalIpAddress()));
            AirPlayController.dnsService.addServiceListener("_airplay._tcp.local.", new AirPlayListener());
        }
        catch (Exception e) {
            LoggerWrapper.getLogger(logClass).error("Bad stuff happened "+e.getMessage() );
        }


        try {

            LoggerWrapper.getLogger(logClass).info( "Statring airplay scan." );
            String prefix = null;

            try {

                Pattern pattern = Pattern.compile("([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})(\\.[0-9]{1,3})");

                Matcher matcher = pattern.matcher(NetworkUtils.getLocalIpAddress());
                if (matcher.find()) {
                    prefix = matcher.group(1) + ".";
                } else {
                    prefix = "192.168.0.";
                }

            } catch (NullPointerException e) {
                LoggerWrapper.getLogger(logClass).info( "Exception in getting ip address prefix.." );
            }

            // probe every host of the local subnet for the AirPlay port
            for (int i = 1; i <= 255; i++) {

                // An interrupt makes this sleep throw, which ends the scan through the outer
                // catch. The monitor loop still runs afterwards.
                Thread.sleep(1);

                try {
                    InetAddress inetTV = InetAddress.getByName(prefix + i);
                    Socket tvSocket = new Socket();
                    // The 80 ms connect timeout keeps a pass over 255 silent hosts to about 21 s.
                    tvSocket.connect(new InetSocketAddress(inetTV, 7000), 80);

                    // The id depends only on address and port, so a device that mDNS also
                    // announces on port 7000 at the same address is not added twice.
                    AirPlayDevice tvDev= new AirPlayDevice("Apple TV "+prefix+ i, inetTV, 7000);
                    addDevice(tvDev, false);

                    tvSocket.close();
                } catch (Exception e) {
                }

            }


        } catch (InterruptedException e) {
            LoggerWrapper.getLogger(logClass).info( "Airplay scan exception  " + e.toString());
        }



        try {
            // Only an interrupt during the three-second wait ends this loop and closes JmDNS. An
            // interrupt caught by the inner handler clears the flag, and the loop goes on.
            while (true) {

                try {
                    // drop known devices that stop answering; a copy is probed, because
                    // removeDevice and the listener change the map
                    ArrayList<AirPlayDevice> known;
                    synchronized (devicesById) {
                        known = new ArrayList<>(devicesById.values());
                    }
                    for (AirPlayDevice device : known) {
                        Thread.sleep(1);
                        probeSocket = new Socket();
                        try {
                            probeSocket.connect(new InetSocketAddress(device.getAddress(), device.getPort()), 80);
                            // A successful probe resets the count, so only consecutive failures
                            // add up.
                            device.failCount = 0;
                            probeSocket.close();
                        } catch (Exception e) {
                            device.failCount++;
                        }

                        // The fourth failed pass in a row, about 12 s, removes the device and
                        // moves it to lostDevices.
                        if (device.failCount > 3) {
                            removeDevice(device.getDeviceId());
                        }
                    }

                    if (lostDevices!=null) {
                        try {
                            for (AirPlayDevice lostDevice : lostDevices) {
                                Thread.sleep(1);
                                if (lostDevice!=null) {
                                    probeSocket = new Socket();
                                    try {
                                        probeSocket.connect(new InetSocketAddress(lostDevice.getAddress(), lostDevice.getPort()), 80);
                                        probeSocket.close();
                                        // the device answers again
                                        addDevice(lostDevice, false);
                                        // Removing from the list being iterated would make the
                                        // for-each fail on its next step, so the loop stops here.
                                        // At most one lost device comes back per pass.
                                        lostDevices.remove(lostDevice);
                                        break;
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                Thread.sleep(3000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dnsService != null) {
            try {
                dnsService.close();
            } catch (Exception e) {
            }
        }
    }
    /**
     * Each probe reuses this field and stores a new Socket in it.
     */
    Socket probeSocket;


    /**
     * Makes the device with this id current and returns whether it exists. An unknown id clears
     * the current device. A change of device closes the client socket.
     */
    public static boolean isDeviceActive(String deviceId) {
        return setCurrentDevice(devicesById.get(deviceId));
    }

    /**
     * Returns false only for null. Selecting the same device again changes nothing. On null or
     * another device the socket is closed so the next request connects to the current one.
     */
    private static boolean setCurrentDevice(AirPlayDevice device) {
        boolean result = true;
        if (device == null || currentDevice != device) {

            currentDevice = device;
            AirPlayClient.closeSocket();

            if (device == null) {
                result = false;
            }
        }
        return result;
    }

    public static AirPlayDevice getCurrentDevice() {
        return currentDevice;
    }

    /**
     * Duplicate ids are ignored, so a device found again by the scan, the listener or the
     * lost-device check is registered once.
     */
    public static void addDevice(AirPlayDevice device, boolean willStartPlayback) {
        synchronized (AirPlayController.devicesById) {

            if (!AirPlayController.devicesById.containsKey(device.getDeviceId())) {
                LoggerWrapper.getLogger(logClass).info( "AirPlay device added " + device.getDeviceName());

                AirPlayController.devicesById.put(device.getDeviceId(), device);
                DLNAController.addRenderer(device);
            }
        }
    }

    /**
     * Unknown ids are ignored. The device goes to lostDevices so the monitor loop can restore it
     * once it answers again.
     */
    public static void removeDevice(String deviceId) {
        synchronized (AirPlayController.devicesById) {
            if (AirPlayController.devicesById.containsKey(deviceId)) {

                AirPlayDevice device = AirPlayController.devicesById.get(deviceId);

                try {
                    lostDevices.add(device);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                LoggerWrapper.getLogger(logClass).info( "AirPlay device removed: " + deviceId);

                AirPlayController.devicesById.remove(deviceId);
                DLNAController.removeRenderer(device);
            }
        }
    }




    /**
     * Images are uploaded with showPhoto, and anything else is sent as a /play URL.
     */
    public static void playMedia(MediaItem media)
    {
        try {

            String uri = media.getUri();

            AirPlayResponse response;
            if (media.getMediaType() == MediaItem.MediaType.IMAGE) {
                response = AirPlayClient.showPhoto(uri);
            } else {
                response = AirPlayClient.play(uri);
            }

            // showPhoto returns null when the upload fails, and calling getStatusCode on null
            // lands in the catch below.
            if (response.getStatusCode() == 200) {
                LoggerWrapper.getLogger(logClass).info( " airplay playback success .." );
            }
            else {

                LoggerWrapper.getLogger(logClass).info( " airplay playback failed, The response is =  "+response.getStatusText() +
                        "  & rc is  "+response.getStatusCode());

                handleResponseCode(response.getStatusCode());
            }
        }
        catch (Exception e) {
            LoggerWrapper.getLogger(logClass).error( "Airplay playback exception " +e.getMessage());

        }
    }

    /**
     * A non-200 status is logged and passed to handleResponseCode, which may close the socket and
     * count a password attempt.
     */
    public static void stopPlayback() {

        try {
            AirPlayResponse response = AirPlayClient.stop();
            if (response.getStatusCode() == 200) {

                LoggerWrapper.getLogger(logClass).info( "airplay stop action success.");
            } else  {
                LoggerWrapper.getLogger(logClass).info( "airplay stop action failed, response message : "+response.getStatusText() +" & RC is "+response.getStatusCode());
                handleResponseCode(response.getStatusCode());
            }
        }
        catch (Exception ex)
        {
            LoggerWrapper.getLogger(logClass).error( "airplay stop action exception "+ex.getMessage());
        }
    }

    /**
     * Reads duration and position from GET /scrub and posts them to the handler as a PositionInfo
     * in a message whose what is 14. A missing or non-numeric duration throws and is only logged,
     * while a bad position becomes 0.
     */
    public static void fetchPlaybackState(Handler handler) {

        try {

            AirPlayResponse response = AirPlayClient.getState();
            if (response.getStatusCode() == 200) {
                String duration = response.getParameters().get("duration");
                String position =  response.getParameters().get("position");
                int durationInt = Float.valueOf(duration).intValue();
                int positionInt= 0;
                try {
                    positionInt= Float.valueOf(position).intValue();
                }
                catch (Exception e) {

                }

               // A duration of "125.7" truncates to 125 and formats as "00:02:05". The position
               // fills both relative and absolute time, with track 0 and empty metadata.
               PositionInfo positionInfo = new PositionInfo(0L,ModelUtil.toTimeString(durationInt),"",
                       ModelUtil.toTimeString(positionInt),ModelUtil.toTimeString(positionInt));
                if (handler!=null)
                {
                    Message responseMessage = new Message();
                    responseMessage.what= 14;
                    responseMessage.obj=positionInfo;
                    handler.sendMessage(responseMessage);
                }
            }
            else {
                LoggerWrapper.getLogger(logClass).info( "Airplay getstate failed " +
                        "r: " +response.getStatusText() +" & c " + response.getStatusCode());
            }
        } catch (Exception e) {
            LoggerWrapper.getLogger(logClass).error( "airplay playback state exception " +e.getMessage());
        }
    }

    /**
     * The seconds go unchanged into the path, e.g. 125 gives "/scrub?position=125.0".
     */
    public static void seekTo(int seconds) {

        try {
            LoggerWrapper.getLogger(logClass).info( "Airplay seek " );
            AirPlayResponse response = AirPlayClient.seek(seconds);
            if (response.getStatusCode() == 200) {
                LoggerWrapper.getLogger(logClass).info( "airplay seek success." );
            } else {
                LoggerWrapper.getLogger(logClass).info("airplay seek failed " + response.getStatusText() + " & c : " + response.getStatusCode());
                handleResponseCode(response.getStatusCode());
            }
        }
        catch (Exception e) {
            LoggerWrapper.getLogger(logClass).error("airplay seek exce " +e.getMessage());
        }
    }


    public static boolean isPaused() {
        return playbackState == PlaybackState.PAUSED;
    }

    public static void setPaused(boolean value,Handler handler) {
        // Starts with two retries, so at most three rate requests are sent.
        sendPause(value, 2);
    }

    /**
     * Rate 0 pauses and rate 1 resumes, and playbackState follows only a 200 reply.
     */
    private static void sendPause(final boolean value, final int retries) {

        try {
            LoggerWrapper.getLogger(logClass).info( "starting airplay pause action "+value );
            double rate = value ? 0.0D : 1D;
            AirPlayResponse response = AirPlayClient.setRate(rate);

            if (response.getStatusCode() == 200) {
                LoggerWrapper.getLogger(logClass).info( "airplay pause success" );
                if (rate==0.0)
                    playbackState = PlaybackState.PAUSED;
                else
                    playbackState = PlaybackState.PLAYING;

            } else {
                LoggerWrapper.getLogger(logClass).info( "airplay pause failed resp "+response.getStatusText() +" & respcode "+response.getStatusCode());

                int action= handleResponseCode(response.getStatusCode());


                // Any result other than 0 retries, including 2 for other failures. Starting with
                // two retries, requests go out at about 0, 400 and 800 ms, and SystemClock.sleep
                // blocks the calling thread in between. A result of 0 stops at once.
                if (retries > 0 && action!=0)  {
                    LoggerWrapper.getLogger(logClass).info( "Retrying pause/resume  400ms "+retries +" tries left" );
                    SystemClock.sleep(400);

                    sendPause(value, retries - 1);

                } else {
                    LoggerWrapper.getLogger(logClass).info( "finish retries." );
                }
            }

        }
        catch (Exception e) {
            LoggerWrapper.getLogger(logClass).error( "AirplayController pause excep "+e.getMessage() );
        }


    }


    // 0: password needed, 1: retry after reconnect, 2: other failure
    private static int handleResponseCode(int rc)
    {


        int res=0;


        // With a password set, successive 401s give 1, 1, 1 and then 0, which asks for the
        // password and resets the count.
        if (rc == 401 && (password == null || passwordAttempts >= 3)) {

            LoggerWrapper.getLogger(logClass).error( "Asking for AirPlay password");

            passwordAttempts = 0;
        } else if (rc == 401 && passwordAttempts < 3) {
            // Closing the socket makes the retry connect anew.
            AirPlayClient.closeSocket();
            passwordAttempts++;
            res= 1;
        } else {
            res= 2;
        }

        return res;
    }



    public static enum PlaybackState {
        PLAYING, STOPPED, PAUSED
    }

    /**
     * Seek and Rate end in "=" because the value is appended to the path. State is the same /scrub
     * path, read with GET.
     */
    public static enum AirPlayEndpoint {
        Play("/play"),
        Stop("/stop"),
        Seek("/scrub?position="),
        State("/scrub"),
        Rate("/rate?value="),
        Photo("/photo"),
        playbackInfo("/playback-info");


        public final String path;

        private AirPlayEndpoint(String path) {
            this.path = path;
        }

    }

}
