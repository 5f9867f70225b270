/*
 * Sends the AVTransport Seek action to a target in the given mode; both outcomes are only logged
 * and nothing is posted to the handler.
 */
package com.calbeza.dlnasdk.playback;

import android.os.Handler;
import android.util.Log;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.avtransport.callback.Seek;
import org.jupnp.support.model.SeekMode;

public class SeekAction extends Seek {
	private Handler handler = null;

	public SeekAction(Handler handler , Service service, SeekMode unit, String target) {
		super(service,unit,target);
		this.handler = handler ;
	}
	 
	@Override
	public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
		// The controller is not told about a failed seek; its state and position change only on
		// later polls.
		Log.e("SeekAction","seek action failed ");   
	}
	
	@Override
	public void success(ActionInvocation invocation) {
		super.success(invocation);
		Log.d("SeekAction","seek action success :  "+invocation);   
		
	}
	
}
