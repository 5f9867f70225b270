package com.calbeza.airplay;

import com.calbeza.log.LoggerWrapper;

/**
 * Builds a fresh AirPlayDevice from each event. Removal works only because the computed id matches
 * the one made when the device was added.
 */
public class AirPlayListener implements a.a.e {


    private static final Class<?> logClass=AirPlayListener.class;


    public AirPlayListener() {

        LoggerWrapper.getLogger(logClass).info("AirPlay listener started.");
    }

    @Override
    public void a(a.a.c event) {

        a.a.d deviceInfo = event.d();
        if (deviceInfo == null || deviceInfo.f() == null) {
            // Asks again when the event has no info or no address.
            deviceInfo = event.a().a(event.b(), event.c(), 2000L); // 2s timeout
        }

        AirPlayController.discovered=true;
        AirPlayController.addDevice(new AirPlayDevice(event.c(),deviceInfo.f(), deviceInfo.i()), true);
    }


    @Override
    public void b(a.a.c event) {
        a.a.d deviceInfo = event.d();

        if (deviceInfo == null || deviceInfo.f() == null) {
            deviceInfo = event.a().a(event.b(), event.c(), 2000L); // 2s timeout
        }

        AirPlayController.removeDevice(new AirPlayDevice(event.c(),deviceInfo.f(), deviceInfo.i()).getDeviceId());
    }


    @Override
    public void c(a.a.c event) {
    }
}
