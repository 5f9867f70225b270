/*
 * Sends the AVTransport Stop action; on success it posts 12, which PlaybackController's handler
 * has no case for.
 */
package com.calbeza.dlnasdk.playback;

import android.os.Handler;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.avtransport.callback.Stop;

public class StopAction extends Stop {

	Handler handler = null;
	
	public StopAction(Handler handler , Service service){
		super(service);
		this.handler  = handler ;
		
	}
	
	@Override
	public void failure(ActionInvocation invocation, UpnpResponse operation,String defaultMsg)
	{
		
	}

	public void success(ActionInvocation invocation){
		super.success(invocation);
		if (handler != null) {
			// reports that playback stopped
			handler.sendEmptyMessage(12);
		}
	}
}
