/*
 * Sends the AVTransport SetAVTransportURI action; on success it waits and then posts 2, which
 * makes the controller clear the position and send Play.
 */
package com.calbeza.dlnasdk.playback;

import android.os.Handler;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;

public class SetUriAction extends SetAVTransportURI {
 
	Handler handler = null;

	public SetUriAction(Handler handler, Service service, String url,String metadata) {
		super(service,url,metadata);
		this.handler = handler;
	}
	
	@Override
	public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg){
		 
	}
	
	@Override
	public void success(ActionInvocation invocation) {
		super.success(invocation);
		try {
			// Blocks the callback's thread for 1200 ms before posting 2, so Play follows at least
			// that long after the URI is accepted. If the sleep is interrupted, the message is not
			// sent.
			Thread.sleep(1200);
			if (handler != null) {
				// reports that the media URI is set
				handler.sendEmptyMessage(2);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
