/*
 * Sends the AVTransport Pause action through jUPnP; on success it posts 19 to the handler, which
 * marks the state PAUSED_PLAYBACK, and failures are ignored.
 */
package com.calbeza.dlnasdk.playback;

import android.os.Handler;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.avtransport.callback.Pause;

public class PauseAction extends Pause {
	private Handler handler = null;
	
	public  PauseAction(Handler handler , Service service){
		super(service);
		this.handler  = handler ;
	}

	
	/**
	 * No message is sent on failure, so the controller's transport state stays as it was.
	 */
	@Override
	public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
		 
	}
	
	@Override
	public void success(ActionInvocation invocation) {
		super.success(invocation);
		if (handler != null) {
			// reports the paused state
			handler.sendEmptyMessage(19);
		}
	}
	
}
