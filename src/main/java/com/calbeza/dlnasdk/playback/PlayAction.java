/*
 * Sends the AVTransport Play action at the given speed; on success it posts 11, which marks the
 * controller PLAYING and starts polling on the first play.
 */
package com.calbeza.dlnasdk.playback;

import android.os.Handler;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.avtransport.callback.Play;

public class PlayAction extends Play {

	Handler handler = null;
	
	/**
	 * playSpeed is passed as text; PlaybackController always supplies "1" when none is given.
	 */
	public PlayAction(Handler handler ,Service service,String playSpeed) {
		super(service,playSpeed);
		this.handler = handler;
	}
	
	/**
	 * A failed Play posts nothing, so the state stays TRANSITIONING or whatever it was before.
	 */
	@Override 
	public void failure(ActionInvocation invocation,UpnpResponse operation, String defaultMsg){
		
	}
	
	@Override
	public void success(ActionInvocation invocation) {
		super.success(invocation);
		if (handler != null) {
			// reports that playback started
			handler.sendEmptyMessage(11);
		}
	}

}
