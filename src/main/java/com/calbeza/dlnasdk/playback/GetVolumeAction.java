package com.calbeza.dlnasdk.playback;

import android.os.Handler;
import android.os.Message;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.renderingcontrol.callback.GetVolume;

/**
 * DLNA GetVolume request. The volume is posted as message 18 with arg1 = volume and arg2 = the
 * pending step (16 up, 17 down).
 */
public class GetVolumeAction extends GetVolume {

	private Handler handler = null;
	private int step;

	public GetVolumeAction(Handler handler, Service service, int step) {
		super(service);
		this.handler = handler;
		this.step = step;
	}

	@Override
	public void received(ActionInvocation invocation, int currentVolume) {
		if (handler != null) {
			Message message = new Message();
			message.what = 18;
			message.arg1 = currentVolume;
			message.arg2 = step;
			handler.sendMessage(message);
		}
	}

	@Override
	public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
	}
}
