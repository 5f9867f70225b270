package com.calbeza.airplay;

import com.calbeza.log.LoggerWrapper;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Builds a fresh AirPlayDevice from each event. Removal works only because the computed id matches
 * the one made when the device was added.
 */
public class AirPlayListener implements ServiceListener {


    private static final Class<?> logClass=AirPlayListener.class;


    public AirPlayListener() {

        LoggerWrapper.getLogger(logClass).info("AirPlay listener started.");
    }

    @Override
    public void serviceAdded(ServiceEvent event) {

        ServiceInfo deviceInfo = resolve(event);
        // A device that still has no address can't be reached, so it isn't added.
        if (deviceInfo == null) {
            return;
        }

        AirPlayController.discovered=true;
        AirPlayController.addDevice(new AirPlayDevice(event.getName(),deviceInfo.getInetAddress(), deviceInfo.getPort()), true);
    }


    @Override
    public void serviceRemoved(ServiceEvent event) {
        ServiceInfo deviceInfo = resolve(event);

        // Without an address the id can't be computed. The monitor loop drops the device once it
        // stops answering.
        if (deviceInfo == null) {
            return;
        }

        AirPlayController.removeDevice(new AirPlayDevice(event.getName(),deviceInfo.getInetAddress(), deviceInfo.getPort()).getDeviceId());
    }


    @Override
    public void serviceResolved(ServiceEvent event) {
    }

    /**
     * The event's info, asked for again when it has no info or no address; null when it still
     * has no address.
     */
    private static ServiceInfo resolve(ServiceEvent event) {
        ServiceInfo deviceInfo = event.getInfo();
        if (deviceInfo == null || deviceInfo.getInetAddress() == null) {
            deviceInfo = event.getDNS().getServiceInfo(event.getType(), event.getName(), 2000L); // 2s timeout
        }
        return deviceInfo == null || deviceInfo.getInetAddress() == null ? null : deviceInfo;
    }
}
