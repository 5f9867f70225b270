/*
 * Describes one AirPlay receiver as a renderer of type AIRPLAY, with its name, address and port.
 * The constructor derives the id from address and port alone. The subnet scan and mDNS therefore
 * give the same endpoint the same id, and the controller keys its device map by it.
 */
package com.calbeza.airplay;

import com.calbeza.dlnasdk.Renderer;
import com.calbeza.log.LoggerWrapper;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;

public class AirPlayDevice extends Renderer {

    private String deviceName;
    private String deviceId;
    private InetAddress address;
    private int port;
    private boolean initialized;

    private static final Class<?> logClass=AirPlayDevice.class;
    /**
     * Counts consecutive failed reachability probes; the controller's monitor loop raises it and
     * resets it.
     */
    public long failCount=0;

    public AirPlayDevice(String deviceName, InetAddress address, int port) {
        super(deviceName,deviceName,"AppleTV","AppleTV",address.toString());
        this.deviceName = deviceName;
        this.address = address;
        this.port = port;
        this.initialized = true;

        try {

            // Hashes the raw address bytes followed by the port's decimal digits with MD5. Signum
            // 1 keeps the number positive, and %032X pads it to 32 uppercase hex digits so leading
            // zeros survive.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(address.getAddress());
            md.update(String.valueOf(port).getBytes("UTF-8"));
            this.deviceId = String.format("%032X", new BigInteger(1, md.digest()));
        }
        catch (Exception e) {
            LoggerWrapper.getLogger(logClass).error(e.getMessage());

            throw new RuntimeException(e.getMessage(), e);
        }
        setType(RendererType.AIRPLAY);
        // The renderer's uuid is set to the same value as the id.
        this.uuid= this.deviceId;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public InetAddress getAddress() {
        return this.address;
    }

    public int getPort() {
        return this.port;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    @Override
    public String toString() {
        return "Device" + "{" +
                "id='" + getDeviceId() + '\'' +
                ", name='" + deviceName + '\'' +
                ", inetAddress='" + address + '\'' +
                ", port=" + port +
                '}';
    }
}
