/*
 * Confines the UPnP stack to the single address NetworkUtils reports, so discovery and control
 * traffic stay on the network the SDK uses elsewhere. Both interface and address checks compare
 * against that address, which is looked up again on every check.
 */
package com.calbeza.dlnasdk;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;

/**
 * UPnP on NetworkUtils' address alone (loopback allowed), on ephemeral ports. The runtime check of
 * the default configuration is off: it refuses to run where android.os.Build exists.
 */
public class LocalUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    public LocalUpnpServiceConfiguration() {
        // Ports of 0 let the system choose free ports.
        super(0, 0, false);
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
            @Override
            protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                // An interface counts only if it is up and carries the local address, and loopback
                // is not excluded. If the address cannot be resolved, no interface matches.
                return iface.isUp() && Collections.list(iface.getInetAddresses()).contains(localAddress());
            }

            @Override
            protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                // Only the exact local address is used, even when the interface has others.
                return address.equals(localAddress());
            }
        };
    }

    private static InetAddress localAddress() {
        try {
            return InetAddress.getByName(NetworkUtils.getLocalIpAddress());
        } catch (Exception e) {
            // A failed lookup yields null, which matches no address, so UPnP then finds no usable
            // network.
            return null;
        }
    }
}
