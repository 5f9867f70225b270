/*
 * Checks AirPlay rules that need no receiver. The first test covers how AirPlayResponse parses a
 * status line and a text/parameters body. The second covers how AirPlayDevice derives its id. The
 * third covers how AirPlayListener treats service events that carry no resolvable address.
 */
package com.calbeza.airplay;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.impl.ServiceEventImpl;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class AirPlayRulesTest {

    @Test
    public void scrubParametersAreParsedFromTextParametersBodiesOnly() {
        // Headers and body are passed as separate strings. Body lines are "key: value", and values
        // come back as the text given, with no rounding.
        AirPlayResponse response = new AirPlayResponse("HTTP/1.1 200 OK\nContent-Type: text/parameters\n",
                "duration: 12.5\nposition: 3.000000\n");
        assertEquals(200, response.getStatusCode());
        assertEquals("OK", response.getStatusText());
        assertEquals("12.5", response.getParameters().get("duration"));
        assertEquals("3.000000", response.getParameters().get("position"));

        // With Content-Type text/plain the body is not parsed, even though it has key: value form.
        // The status line still is.
        AirPlayResponse other = new AirPlayResponse("HTTP/1.1 401 Unauthorized\nContent-Type: text/plain\n", "a: b");
        assertEquals(401, other.getStatusCode());
        assertTrue(other.getParameters().isEmpty());
    }

    @Test
    public void deviceIdsDependOnAddressAndPortOnly() throws Exception {
        InetAddress one = InetAddress.getByName("127.0.0.1");
        AirPlayDevice device = new AirPlayDevice("A", one, 7000);
        // Same address and port but a different name gives an equal id, so the name plays no part
        // in it.
        assertEquals(device.getDeviceId(), new AirPlayDevice("B", one, 7000).getDeviceId());
        // The id also serves as the renderer's uuid.
        assertEquals(device.getDeviceId(), device.uuid);
        assertEquals(32, device.getDeviceId().length());
        assertNotEquals(device.getDeviceId(), new AirPlayDevice("A", one, 7001).getDeviceId());
        assertNotEquals(device.getDeviceId(), new AirPlayDevice("A", InetAddress.getByName("127.0.0.2"), 7000).getDeviceId());
    }

    @Test
    public void eventsOfDevicesWhoseAddressCannotBeResolvedAreIgnored() throws Exception {
        try (JmDNS dns = JmDNS.create(InetAddress.getByName("127.0.0.1"))) {
            // The event carries null service info, so there is no address to resolve.
            ServiceEventImpl gone = new ServiceEventImpl((JmDNSImpl) dns, "_airplay._tcp.local.", "Gone", null);
            AirPlayListener listener = new AirPlayListener();
            listener.serviceAdded(gone);
            listener.serviceRemoved(gone);
            // Neither adding nor removing such a device sets the discovery flag.
            assertFalse(AirPlayController.discovered);
        }
    }
}
