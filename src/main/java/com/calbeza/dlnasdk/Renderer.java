/*
 * Holds what the app knows of one cast target: display names, maker, model, address and kind. The
 * five-argument constructor serves Chromecast and AirPlay discovery, which then set type and uuid
 * themselves; the UPnP constructor fills everything, including the AVTransport and
 * RenderingControl services that DLNA control needs.
 */
package com.calbeza.dlnasdk;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;

/**
 * A cast target: a DLNA media renderer, a Chromecast or an AirPlay receiver.
 */
public class Renderer {

    public enum RendererType {
        DLNA, CHROMECAST, AIRPLAY
    }

    /**
     * Public and assigned directly by discovery code; removal matches renderers by this value.
     */
    public String uuid;
    private String name;
    private String friendlyName;
    private String manufacturer;
    private String modelName;
    private String address;
    /**
     * Null after the five-argument constructor until setType is called.
     */
    private RendererType type;
    /**
     * Set only by the UPnP constructor; otherwise null.
     */
    private Service avTransportService;
    /**
     * Null when the device offers no RenderingControl service.
     */
    private Service renderingControlService;

    public Renderer(String name, String friendlyName, String manufacturer, String modelName, String address) {
        this.name = name;
        this.friendlyName = friendlyName;
        this.manufacturer = manufacturer;
        this.modelName = modelName;
        this.address = address;
    }

    /**
     * A DLNA renderer made from a UPnP device; its UDN is the uuid.
     */
    public Renderer(Device device) {
        // The friendly name goes into name and the display string into friendlyName. A missing
        // base URL becomes the text "null".
        this(device.getDetails().getFriendlyName(), device.getDisplayString(),
                device.getDetails().getManufacturerDetails().getManufacturer(),
                device.getDetails().getModelDetails().getModelName(),
                String.valueOf(device.getDetails().getBaseURL()));
        this.type = RendererType.DLNA;
        this.uuid = device.getIdentity().getUdn().getIdentifierString();
        this.avTransportService = device.findService(new UDAServiceType("AVTransport"));
        this.renderingControlService = device.findService(new UDAServiceType("RenderingControl"));
    }

    public String getName() {
        return name;
    }

    public RendererType getType() {
        return type;
    }

    public void setType(RendererType type) {
        this.type = type;
    }

    public Service getAvTransportService() {
        return avTransportService;
    }

    public Service getRenderingControlService() {
        return renderingControlService;
    }
}
