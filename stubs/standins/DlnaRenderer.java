/*
 * start binds both services to instances of the inner classes, which read and write the outer
 * object's fields, and runs a UpnpService of its own whose stream server sits on OwnJetty; the
 * position is a mark (position, time) set under the object's lock and advanced only while the
 * state is PLAYING, and AVTransport's actions move that mark.
 */
package standins;

import com.calbeza.dlnasdk.LocalUpnpServiceConfiguration;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.ServletContainerAdapter;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;

/**
 * Stand-in for a DLNA media renderer (a device, not rebuilt): a UPnP MediaRenderer:1 with
 * AVTransport:1 and RenderingControl:1, announced on NetworkUtils' address. It keeps the URI and
 * metadata it was given, its transport state, a position that advances while playing, and its
 * volume; it fetches no media.
 */
public class DlnaRenderer {

    public volatile String uri;
    public volatile String metadata;
    public volatile TransportState state = TransportState.NO_MEDIA_PRESENT;
    public volatile int volume = 50;
    public volatile long durationSeconds = 240;
    public final String udn = UUID.randomUUID().toString();

    private double positionAtMark;
    private long markMillis;
    private UpnpService upnpService;

    public DlnaRenderer start(String name) throws Exception {
        AnnotationLocalServiceBinder binder = new AnnotationLocalServiceBinder();
        LocalService<AVTransport> avTransport = binder.read(AVTransport.class);
        avTransport.setManager(new DefaultServiceManager<AVTransport>(avTransport, AVTransport.class) {
            @Override
            protected AVTransport createServiceInstance() {
                return new AVTransport();
            }
        });
        LocalService<RenderingControl> renderingControl = binder.read(RenderingControl.class);
        renderingControl.setManager(new DefaultServiceManager<RenderingControl>(renderingControl, RenderingControl.class) {
            @Override
            protected RenderingControl createServiceInstance() {
                return new RenderingControl();
            }
        });
        LocalDevice device = new LocalDevice(new DeviceIdentity(new UDN(udn)), new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(name, new ManufacturerDetails("Stand-in"), new ModelDetails("Renderer")),
                new LocalService[]{avTransport, renderingControl});
        upnpService = new UpnpServiceImpl(new LocalUpnpServiceConfiguration() {
            @Override
            public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
                // jUPnP's Jetty container is one per JVM, and the app's UpnpService has it.
                return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(new OwnJetty(), networkAddressFactory.getStreamListenPort()));
            }
        });
        upnpService.startup();
        upnpService.getRegistry().addDevice(device);
        return this;
    }

    /** Leaves the network, saying goodbye. */
    public void stop() {
        upnpService.shutdown();
    }

    public synchronized long position() {
        double position = positionAtMark;
        if (state == TransportState.PLAYING) {
            position += (System.currentTimeMillis() - markMillis) / 1000.0;
        }
        return (long) Math.min(position, durationSeconds);
    }

    private synchronized void moveTo(double position, TransportState newState) {
        positionAtMark = position;
        markMillis = System.currentTimeMillis();
        state = newState;
    }

    private static class OwnJetty implements ServletContainerAdapter {
        private final Server server = new Server();

        @Override
        public void setExecutorService(ExecutorService executorService) {
        }

        @Override
        public int addConnector(String host, int port) throws IOException {
            ServerConnector connector = new ServerConnector(server);
            connector.setHost(host);
            connector.setPort(port);
            connector.open();
            server.addConnector(connector);
            return connector.getLocalPort();
        }

        @Override
        public void registerServlet(String contextPath, Servlet servlet) {
            ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
            handler.setContextPath(contextPath.isEmpty() ? "/" : contextPath);
            ServletHolder holder = new ServletHolder(servlet);
            holder.setAsyncSupported(true);
            handler.addServlet(holder, "/*");
            server.setHandler(handler);
        }

        @Override
        public void startIfNotRunning() {
            try {
                server.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void stopIfRunning() {
            try {
                server.stop();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public class AVTransport extends AbstractAVTransportService {

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{new UnsignedIntegerFourBytes(0)};
        }

        @Override
        public void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI, String currentURIMetaData) {
            uri = currentURI;
            metadata = currentURIMetaData;
            moveTo(0, TransportState.STOPPED);
        }

        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String nextURIMetaData) {
        }

        @Override
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) {
            return new MediaInfo(uri, metadata);
        }

        @Override
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) {
            return new TransportInfo(state);
        }

        @Override
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) {
            String time = ModelUtil.toTimeString(position());
            return new PositionInfo(1, ModelUtil.toTimeString(durationSeconds), uri, time, time);
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) {
            return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) {
            return new TransportSettings();
        }

        @Override
        public void stop(UnsignedIntegerFourBytes instanceId) {
            moveTo(0, TransportState.STOPPED);
        }

        @Override
        public void play(UnsignedIntegerFourBytes instanceId, String speed) {
            // The speed argument is ignored; the position always advances at one second per
            // second.
            moveTo(position(), TransportState.PLAYING);
        }

        @Override
        public void pause(UnsignedIntegerFourBytes instanceId) {
            moveTo(position(), TransportState.PAUSED_PLAYBACK);
        }

        @Override
        public void record(UnsignedIntegerFourBytes instanceId) {
        }

        @Override
        public void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) {
            // The unit is ignored and target is always read as a time, whereas a real renderer
            // also seeks by other units such as track number.
            moveTo(ModelUtil.fromTimeString(target), state);
        }

        @Override
        public void next(UnsignedIntegerFourBytes instanceId) {
        }

        @Override
        public void previous(UnsignedIntegerFourBytes instanceId) {
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) {
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode) {
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
            return new TransportAction[]{TransportAction.Play, TransportAction.Pause, TransportAction.Stop, TransportAction.Seek};
        }
    }

    public class RenderingControl extends AbstractAudioRenderingControl {

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{new UnsignedIntegerFourBytes(0)};
        }

        /**
         * Mute is not kept: setMute does nothing and getMute always answers false, unlike a real
         * renderer.
         */
        @Override
        public boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) {
            return false;
        }

        @Override
        public void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute) {
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName) {
            return new UnsignedIntegerTwoBytes(volume);
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName, UnsignedIntegerTwoBytes desiredVolume) {
            volume = desiredVolume.getValue().intValue();
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[]{Channel.Master};
        }
    }
}
