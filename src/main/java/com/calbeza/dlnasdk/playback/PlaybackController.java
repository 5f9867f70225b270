/*
 * Drives playback on one selected renderer, dispatching each command by renderer type: DLNA,
 * Chromecast or AirPlay. DLNA commands run as jUPnP actions whose callbacks post numeric codes to
 * a single Handler. That handler updates transportState, positionInfo and volumeLevel and chains
 * the steps: URI set (2) → play, play started (11) → 800 ms status polling (7), near-end position
 * (14) → completion callback (15). setRenderer must be called first, because with a null renderer
 * every command does nothing. loadMedia rewrites URIs to the local HTTP server and hands off to
 * MediaPreparer.
 */
package com.calbeza.dlnasdk.playback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calbeza.airplay.AirPlayController;
import com.calbeza.chromecast.ChromecastController;
import com.calbeza.dlnasdk.DLNAController;
import com.calbeza.dlnasdk.MediaItem;
import com.calbeza.dlnasdk.NetworkUtils;
import com.calbeza.dlnasdk.Renderer;
import com.calbeza.dlnasdk.proxy.MediaUrlBuilder;

import java.net.URLEncoder;

import org.jupnp.UpnpService;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;

public class PlaybackController {
	
	private TransportState  stateSnapshot = null;
	private DeviceCapabilities deviceInfo = null;
	private TransportInfo transportInfo = null;
	/**
	 * The latest position from message 14; it is cleared on message 2, so the getters return 0
	 * until a new report arrives.
	 */
	private PositionInfo positionInfo = null;
	private UpnpService upnpService;
	private Renderer renderer = null;
	private MediaItem currentMedia = null;
	/**
	 * Only ever set to false, so polling starts on the first message 11 and then reschedules
	 * itself every 800 ms for the life of this controller.
	 */
	private boolean firstPlayback = true;
	private TransportState transportState = TransportState.NO_MEDIA_PRESENT;
	/**
	 * -1 means the volume is unknown; the first volume step then fetches it before changing it.
	 */
	private int volumeLevel = -1;
	
	private PlaybackCallback callback = null;
	
	public interface PlaybackCallback {
		public void onCompletion(String uri);
		
	}
	
	/**
	 * Created in a field initializer, so it binds to the Looper of the thread that constructs the
	 * controller.
	 */
	private Handler  handler = new Handler(){
		 public void handleMessage(Message msg) {
			 switch(msg.what){
		        	
		        	// delayed request to set the media URI
		        	case 1:
		        			 
		        		try {
		        			Bundle data = msg.getData();
		        			String uri = data.getString("url");
		        			String metadata = data.getString("metadata");
		        			// Any exception while setting the URI is swallowed.
		        			setMediaUri(uri,metadata);
		        		}
		        		catch (Exception e) {
		        			
		        		}
		        		
		        	break;
		        	
		        	// media URI has been set
		        	case  2:
		        		positionInfo = null;
		        		play("1");
		        		
		        		
		        		break;
		        		
		        	// playback started
		        	case 11:
		        		
		        		transportState = TransportState.PLAYING;
		        		if(firstPlayback)
		        		{	
		        			firstPlayback = false;
		        			// The first status poll runs 800 ms after playback starts.
		        			handler.sendEmptyMessageDelayed(7, 800);
		        		}
		        		
		        		break;
		        		
		        	// playback paused
		        	case 19:
		        		transportState = TransportState.PAUSED_PLAYBACK;
		        		break;
		        		
		        	// periodic status poll
		        	case 7:
		        		refreshTransportState();
		        		if(!firstPlayback)
		        			handler.sendEmptyMessageDelayed(7, 800);
		        		break;
		        	case 20:
		        		break;
		        		
		        	// position info received
		        	case 14:
		        		try
		        		{	
		        			positionInfo = (PositionInfo) msg.obj;
		        			
		        			// A positive duration with remaining seconds strictly between 0 and 2 while PLAYING
		        			// counts as finished. Setting STOPPED keeps the next poll from
		        			// reporting it again, and completion is reported 2 s later.
		        			if(positionInfo.getTrackDurationSeconds()>0 && positionInfo.getTrackRemainingSeconds()>0 && positionInfo.getTrackRemainingSeconds()<2 && transportState==TransportState.PLAYING)
        					{
        						transportState = TransportState.STOPPED;
        						handler.sendEmptyMessageDelayed(15, 2*1000);
        					}
		        		}
		        		catch(Exception e)
		        		{	
		        			e.printStackTrace();
			        	};
		        		break;
		        		
		        	// current volume received; arg2 holds a pending step (16 up, 17 down)
		        	case 18:
		        		try{
		        			volumeLevel = msg.arg1;
		        			// Clamped to 0..100 before the pending step of 2 is applied. Example:
		        			// arg1=40 with arg2=16 sends 42, but the field keeps 40.
		        			if(volumeLevel<0) volumeLevel =0;
		        			if(volumeLevel>100) volumeLevel = 100;
		        			if(msg.arg2 == 16) {
			        			setVolume(volumeLevel < 100 ? volumeLevel + 2 : volumeLevel);
		        			}
		        			else if(msg.arg2 == 17) {
			        			setVolume(volumeLevel > 0 ? volumeLevel - 2 : volumeLevel);
		        			}
		        		}catch(Exception e){
		        			e.printStackTrace();
		        		}
		        		break;
			        
		        	// playback completed
		        	case 15:
		        		if (callback != null) {
		        			Log.d("MediaController", "on Mediaplayback completedd .. :) ");
		        			// The URI argument is always an empty string here.
		        			callback.onCompletion("");
		        		}
		        		
		        		break;
		        
		        }
		    }
	};

	/**
	 * The most recent preparer; it is cancelled when the next loadMedia call starts a new one.
	 */
	private MediaPreparer loaderThread = null;
	private long lastStepTime = 0;
	private long lastCallTime = 0;
	/**
	 * Volume acceleration state: stepSize doubles while calls keep arriving less than 1 s apart.
	 */
	private int stepSize = 2;
	
	public PlaybackController(UpnpService upnpService) {
		this.upnpService = upnpService;
	}
	 
	public void setCallback(PlaybackCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Always sends the DLNA action when a renderer is set, whatever its type; success posts 2,
	 * which triggers play.
	 */
	public void setMediaUri(String url, String metadata) {
		if (renderer != null) {
			this.upnpService.getControlPoint().execute(new SetUriAction(handler, renderer.getAvTransportService(),url,metadata));
		}
	}

	/**
	 * Sends the DLNA Play action whatever the renderer type, with a null speed becoming "1".
	 */
	public void play(String speed) {
		
		if (renderer != null) {
			if(speed == null)
				speed="1";
			this.upnpService.getControlPoint().execute(new PlayAction(handler, renderer.getAvTransportService(),speed));
		}
		
	}
	
	public void stop() {
		if (renderer != null) {
			if (renderer.getType() == Renderer.RendererType.DLNA) {
				this.upnpService.getControlPoint().execute(new StopAction(handler,renderer.getAvTransportService()));
			}
			else if (renderer.getType() == Renderer.RendererType.CHROMECAST) {
				ChromecastController.stop();
			}
			else if (renderer.getType() == Renderer.RendererType.AIRPLAY) {
				// The AirPlay stop runs on a separate new thread, not on the caller's thread.
				new Thread() {
		            public void run() {
		                super.run();
		                AirPlayController.stopPlayback();
		            }
		        }.start();
			}
		}
		
	}
	
	public void pause() {
		if (renderer != null) {
			if (renderer.getType() == Renderer.RendererType.DLNA) {
				this.upnpService.getControlPoint().execute(new PauseAction(handler,renderer.getAvTransportService()));
			}
			else if (renderer.getType() == Renderer.RendererType.CHROMECAST) {
				ChromecastController.setPaused(true, handler);
			}
			else if (renderer.getType() == Renderer.RendererType.AIRPLAY) {
				new Thread() {
		            public void run() {
		            	AirPlayController.setPaused(true, handler);
		            }
		        }.start();
			}
		}
		
	}
	
	public void seek(final long position) {
		if (renderer != null) {
			if (renderer.getType() == Renderer.RendererType.DLNA) {
				// formatTime treats position as seconds, so 3725 becomes "01:02:05". Chromecast
				// and AirPlay receive the raw value.
				this.upnpService.getControlPoint().execute(new SeekAction(handler, renderer.getAvTransportService(),SeekMode.REL_TIME, formatTime(position)));
			}
			else if (renderer.getType() == Renderer.RendererType.CHROMECAST) {
				ChromecastController.seek(position);
			}
			else if (renderer.getType() == Renderer.RendererType.AIRPLAY) {
				new Thread() {
					public void run() {
						super.run();
						AirPlayController.seekTo((int)position);
					}
				}.start();
			}
		}
		
	}
	
	/**
	 * Selects the Chromecast device by uuid; for AirPlay it calls isDeviceActive with the uuid.
	 */
	public void setRenderer(Renderer item) {
		this.renderer = item;
		if (item != null) {
			if (item.getType() == Renderer.RendererType.CHROMECAST) {
				ChromecastController.selectDevice(item.uuid);
			}
			else if (item.getType() == Renderer.RendererType.AIRPLAY) {
				AirPlayController.isDeviceActive(item.uuid);
			}
		}
		
	}
	
	private void refreshTransportState() {
		if (renderer != null) {
			if (renderer.getType() == Renderer.RendererType.DLNA) {
				// Results come back to the handler as messages; for example, position reports
				// arrive as 14.
				this.upnpService.getControlPoint().execute(new StatusPollAction(handler, renderer.getAvTransportService()));
			}
			else if (renderer.getType() == Renderer.RendererType.CHROMECAST) {
				ChromecastController.requestStatus(handler);
			}
			else if (renderer.getType() == Renderer.RendererType.AIRPLAY) {
				new Thread() {
		            public void run() {
		                super.run();
		                AirPlayController.fetchPlaybackState(handler);
		            }
		        }.start();
			}
		}
		
	}
	
	public void loadMedia(MediaItem item) {
		
		if(item == null)
			return;

		try {
			// Reloading the same URI while paused resumes playback instead. DLNA checks the local
			// transportState; Chromecast and AirPlay ask their own controllers.
			if (currentMedia != null ) {
				String uri = currentMedia.getUri();
				if (uri != null && uri.equals(item.getUri())) {
					if (renderer != null) {
						if (renderer.getType() == Renderer.RendererType.DLNA) {
							if (this.transportState == TransportState.PAUSED_PLAYBACK) {
								play("1");
								return;
							}
						}
						else if (renderer.getType() == Renderer.RendererType.CHROMECAST) {
							if (ChromecastController.isPaused()) {
								ChromecastController.setPaused(false, null);
								return;
							}
						}
						else if (renderer.getType() == Renderer.RendererType.AIRPLAY) {
							if(AirPlayController.isPaused()){
								AirPlayController.setPaused(false, null);
								return;
							}
						}
						
					}
					
					
				}
			}
		}catch(Exception e) {
			
				e.printStackTrace();
		}	
		// Stores the original item, so the same-URI check above compares original URIs, not
		// rewritten ones.
		currentMedia = item;

		String uri = item.getUri();

		if(uri.startsWith("/"))
		{
			// A local path is encoded with its slashes restored and served by the local HTTP
			// server at DLNAController.serverPort.
			uri = String.format("http://%1$s:"+DLNAController.serverPort+"%2$s", NetworkUtils.getLocalIpAddress(), URLEncoder.encode(uri).replaceAll("%2F", "/"));
		}
			
		else if(uri.startsWith("content://"))
		{
			uri =  String.format("http://%1$s:"+DLNAController.serverPort+"%2$s", NetworkUtils.getLocalIpAddress(), "/"+URLEncoder.encode(uri).replaceAll("%2F", "/"));
		}
		else if (item.getMediaType() != MediaItem.MediaType.IMAGE){
			String sourceUrl = item.getUri();
			try { 
				sourceUrl = NetworkUtils.resolveUrl(item.getUri());
			}catch(Exception e) {
				e.printStackTrace();
			}
			MediaUrlBuilder.MediaUrlParams params = new MediaUrlBuilder.MediaUrlParams();
			params.sourceUrl = sourceUrl;
			params.secure = sourceUrl.startsWith("https://");
			params.url = sourceUrl;
			params.mediaType = item.getMediaType();
			
			uri =  String.format("http://%1$s:"+DLNAController.serverPort+"/%2$s", NetworkUtils.getLocalIpAddress(), MediaUrlBuilder.buildPath(params));
		}
		
		// Works on a copy, so the caller's item keeps its original URI.
		MediaItem newMedia= new MediaItem(item);
		newMedia.setUri(uri);
	
		// Stays TRANSITIONING until message 11 or 19 changes it.
		this.transportState = TransportState.TRANSITIONING;

		if(loaderThread != null) {
			loaderThread.cancel();
		}
	
		if (renderer != null) {
			if (renderer.getType() == Renderer.RendererType.CHROMECAST) {
				// Chromecast skips MediaPreparer and is marked as started immediately.
				ChromecastController.load(newMedia);
				handler.sendEmptyMessage(11);
			}
			else {
				loaderThread = new MediaPreparer(newMedia, this,renderer.getType());
				loaderThread.start();	
			}
		}
		
		
	}
	
	public long getPositionMillis() {
		try
		{	
			// the elapsed time is in seconds and converted to ms. The result is 0 until position info arrives
			// and after each new URI is set.
			return positionInfo!=null? positionInfo.getTrackElapsedSeconds() *1000:0;
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Duration in milliseconds, taken from the reported seconds; it is 0 while no position info is
	 * held.
	 */
	public long getDurationMillis() {
		try
		{	
			return positionInfo!=null? positionInfo.getTrackDurationSeconds()*1000:0;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return 0;
	}


	/**
	 * Hours do not wrap, so 90000 becomes "25:00:00".
	 */
	public String formatTime(long seconds)
	{
		long hour = seconds / 3600;
		long mins = (seconds % 3600)/60;
		long secs = seconds % 60;
		return String.format("%02d", hour)+":"+String.format("%02d", mins)+":"+
						String.format("%02d", secs);
	}
	
	public void increaseVolume() {
		long currentTime = System.currentTimeMillis();
		// At most one step per second. Example with calls every 300 ms starting at t=10000: a step
		// of 2 at 10000, nothing at 10300–10900, a step of 4 at 11200, then 8. A gap of 1 s or
		// more between calls resets the step to 2.
		if (currentTime - lastStepTime >= 1000) {
			lastStepTime = currentTime;
			if (currentTime - lastCallTime < 1000) {
				stepSize += stepSize;
			} else {
				stepSize = 2;
			}
		
			// With the volume unknown, it is fetched first and a fixed step of 2 is applied, not
			// stepSize.
			if(this.volumeLevel<0) {
				sendVolumeStep(16);
			}
			else {
				this.volumeLevel += stepSize;
				if(this.volumeLevel>100) this.volumeLevel=100;
		
				setVolume(this.volumeLevel);
			}
		}
		lastCallTime = currentTime;
	}
	
	public void decreaseVolume() {
		long currentTime = System.currentTimeMillis();
		// Same throttling and doubling as increaseVolume, but downward, with the result clamped at
		// 0.
		if (currentTime - lastStepTime >= 1000) {
			lastStepTime = currentTime;
			if(currentTime-lastCallTime<1000) {
				stepSize += stepSize;
			}
			else {
				stepSize = 2;
			}
			
			if(this.volumeLevel<0) {
				sendVolumeStep(17);
			}
			else {
				this.volumeLevel -= stepSize;
				if(this.volumeLevel<0) this.volumeLevel=0;
		
				setVolume(this.volumeLevel);
			}
		}
		lastCallTime = currentTime;
		
	}
	
	/**
	 * DLNA takes 0..100, Chromecast takes 0..1 (hence the division by 100), and AirPlay is not
	 * handled.
	 */
	public void setVolume(long volume) {
		if (renderer != null) {
			if (renderer.getType()== Renderer.RendererType.DLNA) {
				this.upnpService.getControlPoint().execute(new SetVolumeAction(handler,renderer.getRenderingControlService(),volume));
			}
			else if (renderer.getType() == Renderer.RendererType.CHROMECAST) {
				ChromecastController.setVolume(volume / 100f);
			}
		}
		
	}
	
	// Fetches the current volume, then applies the given step (16 up, 17 down).
	private void sendVolumeStep(int step) {
		if (renderer != null) {
			if (renderer.getType()== Renderer.RendererType.DLNA) {
				this.upnpService.getControlPoint().execute(new GetVolumeAction(handler,renderer.getRenderingControlService(),step));
			}
			else if (renderer.getType() == Renderer.RendererType.CHROMECAST) {
				 try {
					 Message volumeMessage =  new Message();
					 volumeMessage.what = 18;
					 // Truncated to an int, so 0.457 becomes 45, and posted as message 18 with the
					 // pending step in arg2.
					 volumeMessage.arg1 = (int)(ChromecastController.getVolume() * 100.0);
					 volumeMessage.arg2 = step;
					 handler.sendMessage(volumeMessage);
				 }
				 catch(Exception e) {
					 e.printStackTrace();
				 }
			}
		}
		
		
	}
	
	/**
	 * The result goes to the handler passed in, not the controller's own; MediaPreparer passes its
	 * own handler.
	 */
	public void queryPosition(Handler handler) {
		if (renderer != null) {
			this.upnpService.getControlPoint().execute(new GetPositionAction(handler,renderer.getAvTransportService()));
		}
	}

	public Handler getHandler() {
		return handler;
	}
}
