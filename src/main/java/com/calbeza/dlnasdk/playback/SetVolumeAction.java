/*
 * Sends the RenderingControl SetVolume action; both success and failure post nothing back.
 */
package com.calbeza.dlnasdk.playback;

import android.os.Handler;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.renderingcontrol.callback.SetVolume;

public class SetVolumeAction extends SetVolume {
	private Handler handler = null;
	
	/**
	 * volume is the level passed to PlaybackController.setVolume.
	 */
	public SetVolumeAction(Handler handler , Service service,long volume){
		super(service, volume);
		this.handler = handler;
	}
	
	/**
	 * A failure goes unreported, while PlaybackController has already updated its volumeLevel.
	 */
	@Override
	public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
		
	}
	
	@Override
	public void success(ActionInvocation invocation) {
		super.success(invocation);
		
	}

}
