package com.calbeza.dlnasdk.playback;

import android.os.Handler;
import android.os.Message;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.model.PositionInfo;

/**
 * Queries the position before a new URI is set. Posts 20 with arg1 = 1 when the renderer has no
 * track loaded, so the URI can be set at once, and arg1 = 0 when one is loaded; 21 on failure.
 */
public class GetPositionAction extends GetPositionInfo {

	private Handler handler = null;

	public GetPositionAction(Handler handler, Service service) {
		super(service);
		this.handler = handler;
	}

	@Override
	public void received(ActionInvocation invocation, PositionInfo positionInfo) {
		if (handler != null) {
			String trackUri = positionInfo.getTrackURI();
			Message message = new Message();
			message.what = 20;
			message.arg1 = trackUri == null || trackUri.isEmpty() || "NOT_IMPLEMENTED".equals(trackUri) ? 1 : 0;
			handler.sendMessage(message);
		}
	}

	@Override
	public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
		if (handler != null) {
			handler.sendEmptyMessage(21);
		}
	}
}
