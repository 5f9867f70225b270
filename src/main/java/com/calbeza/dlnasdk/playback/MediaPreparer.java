/*
 * Prepares one media item on a worker thread before handing it to a renderer. An image is
 * re-encoded into the cache JPEG, and its URI is rewritten to a URL on the local HTTP server. For
 * AirPlay the item is played directly and the controller is told playback started. Otherwise a
 * position query is sent, and its reply, delivered to messageHandler, decides whether to set the
 * URI at once or to stop first and set it 1 s later. cancel() only suppresses those replies.
 */
package com.calbeza.dlnasdk.playback;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.calbeza.airplay.AirPlayController;
import com.calbeza.dlnasdk.DLNAController;
import com.calbeza.dlnasdk.MediaItem;
import com.calbeza.dlnasdk.NetworkUtils;
import com.calbeza.dlnasdk.Renderer;

import java.io.File;
import java.net.URLEncoder;

public class MediaPreparer extends Thread {
	
	private MediaItem media = null;
	private PlaybackController playbackController;
	private boolean cancelled = false;
	Renderer.RendererType rendererType;
	
	public MediaPreparer(MediaItem item,PlaybackController playbackController,Renderer.RendererType rendererType){
		this.media = item;
		this.playbackController = playbackController;
		this.rendererType = rendererType;
	}
	
public void run() { 
		
		if (this.media.getMediaType() == MediaItem.MediaType.IMAGE) {
			try {
				
		    	Context ctx = DLNAController.getContext();
				// The same cache file that cacheConvertedImage writes to.
				File f = new File(ctx.getCacheDir(), "convertedimage.jpeg");
				BitmapLoader.cacheConvertedImage(media);
				// Rewritten even when conversion failed. The path is URL-encoded and then its
				// slashes are restored, so "/data/x y.jpeg" becomes "/data/x+y.jpeg".
				this.media.setUri( String.format("http://%1$s:"+DLNAController.serverPort+"%2$s", NetworkUtils.getLocalIpAddress(), URLEncoder.encode(f.getAbsolutePath()).replaceAll("%2F", "/")));
		
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		if(rendererType == Renderer.RendererType.AIRPLAY){
			AirPlayController.playMedia(this.media);
			// Message 11 makes the controller mark the state PLAYING and start status polling.
			playbackController.getHandler().sendEmptyMessage(11);
		}
		else {
			if (playbackController != null) {
				// The reply arrives on messageHandler as 20 or 21, not on the controller's
				// handler.
				playbackController.queryPosition(messageHandler);
			}
		}
		
		
			
	}

/**
 * The no-argument Handler binds to the Looper of the thread that constructs this MediaPreparer,
 * which is the caller of PlaybackController.loadMedia, not this worker thread.
 */
private Handler messageHandler  = new Handler() {

	public void handleMessage(Message message) {
		switch(message.what)
		{ 
			// query finished: arg1 == 1 sets the URI at once, otherwise stop first and set it later
			case 20:
				// Replies that arrive after cancel() are dropped, so a superseded item's URI is
				// never set.
				if(!cancelled){
					
					int statusCode = message.arg1;
					if(statusCode == 1) {
						playbackController.setMediaUri(media.getUri(), media.getMetadata());	
					}
					else {
							playbackController.stop();
						
						Message setUriMessage = new Message();
						setUriMessage.what = 1;
						Bundle bundle = new Bundle();
						bundle.putString("url", media.getUri());
						bundle.putString("metadata",media.getMetadata());
						setUriMessage.setData(bundle);
		        		// Message 1 on the controller's handler calls setMediaUri with this URL
		        		// and metadata after 1000 ms.
		        		playbackController.getHandler().sendMessageDelayed(setUriMessage,1000);
					}
				}
			 break;
		     
			 
			// query failed
			case 21:
			if(!cancelled){
					playbackController.setMediaUri(media.getUri(), media.getMetadata());	
				}
				break;
		}
	}
	
};

/**
 * Does not interrupt run(); the image conversion and the AirPlay path still complete.
 */
public void cancel() {
	this.cancelled = true;
}


}
