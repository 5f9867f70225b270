/*
 * Polls a DLNA renderer's playback position and forwards the PositionInfo unchanged to a handler
 * as message 14.
 */
package com.calbeza.dlnasdk.playback;

import android.os.Handler;
import android.os.Message;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.model.PositionInfo;

/**
 * DLNA status poll. The position info is posted as message 14. Failures are dropped; the next
 * poll asks again.
 */
public class StatusPollAction extends GetPositionInfo {

	/**
	 * When null, replies are dropped.
	 */
	private Handler handler = null;

	public StatusPollAction(Handler handler, Service service) {
		super(service);
		this.handler = handler;
	}

	@Override
	public void received(ActionInvocation invocation, PositionInfo positionInfo) {
		if (handler != null) {
			Message message = new Message();
			message.what = 14;
			// The library object goes out as it is, and ChromecastController builds the same shape
			// for its own message 14.
			message.obj = positionInfo;
			handler.sendMessage(message);
		}
	}

	@Override
	public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
	}
}
