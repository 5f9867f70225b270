/*
 * Loads images from a local file path or an HTTP URL into Bitmaps, optionally downsampled toward a
 * target size, and re-encodes a media item's image as a JPEG in the app cache.
 * openStreamWithTimeouts picks the source: a path that begins with a slash is opened as a file,
 * anything else goes through the Apache HTTP client or HttpURLConnection. The scaled loaders
 * decode twice, first reading only the dimensions and then decoding with a sample factor, so the
 * stream is opened twice. cacheConvertedImage writes every conversion to one fixed cache file
 * name, so each call overwrites the last.
 */
package com.calbeza.dlnasdk.playback;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calbeza.dlnasdk.DLNAController;
import com.calbeza.dlnasdk.MediaItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class BitmapLoader {
	private static Resources resources = null;
	/**
	 * Passed to decodeStream only when no target size is given; while it is null the decoder uses
	 * its defaults.
	 */
	public static BitmapFactory.Options  defaultOptions = null;
	
	public static InputStream openStream(String url, boolean useClient) throws FileNotFoundException, IOException, URISyntaxException {
		// The socket (read) timeout is 20 s and the connect timeout is 30 s; note that the socket
		// timeout comes before the connect timeout in the parameter order.
		return openStreamWithTimeouts(url, useClient, 20*1000, 30*1000);
	}
	
	public static InputStream openStreamWithTimeouts(String url, boolean useClient, int socketTimeout,int connTimeout) throws FileNotFoundException, IOException, URISyntaxException {
		InputStream inputStream = null;
		// A leading slash means a local file path, so no timeouts apply on this branch.
		if (url.startsWith("/")) {
			inputStream = new FileInputStream(url);
		}
		else if (useClient) {
			HttpGet request = new HttpGet(new URI(url));
			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, connTimeout);
			HttpConnectionParams.setSoTimeout(params, socketTimeout);
	 
			DefaultHttpClient httpClient = new DefaultHttpClient(params);
			HttpResponse response = httpClient.execute(request);
			// BufferedHttpEntity buffers the response body, so the returned stream holds the whole
			// download in memory rather than reading from the live connection.
			BufferedHttpEntity entity = new BufferedHttpEntity(response.getEntity());
			inputStream = entity.getContent();
		}
		else {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// HttpURLConnection follows redirects only within the same protocol; a redirect from
			// http to https is not followed.
			connection.setInstanceFollowRedirects(true);
			connection.setConnectTimeout(connTimeout);
			connection.setReadTimeout(socketTimeout);
			connection.connect();
			
			inputStream = connection.getInputStream();
		}
		
		return inputStream;
	}
	
	public static Bitmap loadBitmap(String url) {
		return loadBitmapOrDefault(url, null, 0, 0);
	}
	
	public static Bitmap loadBitmapOrDefault(String url, Bitmap defaultBitmap,int width,int height) {
		// A width or height of 0 decodes at full size, and any failure falls back to
		// defaultBitmap, which may itself be null.
		Bitmap bitmap = loadBitmapScaled(url, width, height);
		if (bitmap != null) {
			return bitmap;
		}
		else {
			return defaultBitmap;
		}
	}

	
	public static Bitmap loadBitmapScaled(String url, int width, int height) {
		Bitmap bitmap = null;
		if(url == null) return null;
		InputStream stream;
		try {
			// Every failure to open, including Errors, yields null, because Throwable is caught.
			stream = openRemoteStream(url);
		} catch (Throwable th) {
			return bitmap;
		}
		try {
			if( width ==0 || height == 0)
			{	
				bitmap = BitmapFactory.decodeStream(stream, null,defaultOptions);
			}
			else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The bounds-only pass fills outWidth and outHeight without allocating pixels; it
				// consumes the stream, which is why the stream is closed and opened again
				// afterwards.
				options.inJustDecodeBounds = true;
				options.inScaled = false;
				BitmapFactory.decodeStream(stream, null, options);
				try {
					stream.close();
				}
				catch (Exception e) {}
				
				// Each ratio is rounded with a 0.4 bias, and the larger ratio is used. Example: a
				// 3000x2000 source with a 1280x720 target gives 2.34+0.4 → 2 and 2.78+0.4 → 3, so
				// inSampleSize is 3. A ratio under 0.6 gives 0, which the decoder treats as 1.
				int scaleByWidth = (int) ((float) options.outWidth / width + 0.4f);
				int scaleByHeight = (int) ((float) options.outHeight / height + 0.4f);
				options.inSampleSize = Math.max(scaleByWidth, scaleByHeight);
				options.inJustDecodeBounds = false;
				
				try {
					stream = openRemoteStream(url);
				} catch (Throwable th) {
					return bitmap;
				}
				bitmap = BitmapFactory.decodeStream(stream, null, options);				
			}
			
		} catch (OutOfMemoryError e) {
		}
		// An OutOfMemoryError during decoding leaves bitmap null, and the stream is still closed
		// here.
		try {
			stream.close();
		}
		catch (Exception e) {}

		
		return bitmap;
	}
	
	private static InputStream openRemoteStream(String url) throws FileNotFoundException,
			IOException, URISyntaxException {
		// Always takes the Apache client branch for non-path URLs.
		return openStream(url, true);
	}
	


	/**
	 * Decodes the item's image, writes it as JPEG at quality 100 to a fixed cache file, and points
	 * the item's URI at that file when it is readable.
	 */
	public static MediaItem cacheConvertedImage(MediaItem media)
	{
		  		
		  				File convertedImage;
		  				Bitmap resource = null;
		  	
		  			   Context ctx = DLNAController.getContext();
		  				convertedImage = new File(ctx.getCacheDir(), "convertedimage.jpeg");
		  			
		  				try{
		  					// Local paths are decoded through decodeSampledFile, which downsamples
		  					// toward 1920x1080. Anything else is loaded at full size through
		  					// loadBitmap.
		  					if(media==null || media.getUri()==null || !media.getUri().startsWith("/"))
		  					{
		  						
		  						resource = BitmapLoader.loadBitmap(media.getUri());
		  					}
		  					else
		  					{	
		  						resource = decodeSampledFile(new File(media.getUri()));
		  					}
		  				}catch(Exception e)
		  				{
		  					e.printStackTrace();
		  				}
		  				FileOutputStream fos = null;
		  				try {
		  					fos = new FileOutputStream(convertedImage);
		  					// If no bitmap was decoded, compress throws NullPointerException,
		  					// which is caught and printed here.
		  					resource.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		  				} catch (FileNotFoundException e) {
		  					e.printStackTrace();
		  				}catch (NullPointerException e) {
		  					e.printStackTrace();
		  				} finally {
		  					try {
		  						if (fos != null) fos.close();
		  					} catch (IOException e) {
		  						e.printStackTrace();
		  					}
		  				}
		  				

		  				  // The URI is replaced only when the file exists and is readable;
		  				  // otherwise the item keeps its original URI.
		  				  if(convertedImage.exists() && convertedImage.canRead())
		  				{	
		  					  media.setUri(convertedImage.getAbsolutePath());
					}
		  				if(resource!=null)
		  				{	
		  					try{
		  						// Frees the pixel memory once the JPEG is written; the bitmap is
		  						// not used after this point.
		  						resource.recycle();}
		  					catch(Exception e){}
		  				}
		  				return media;
	}
	
	/**
	 * Returns null if the file is missing or if anything throws. It opens the file twice, first
	 * for dimensions and then for the sampled decode.
	 */
	public static Bitmap decodeSampledFile(File filePath) {
		Bitmap resource=null;
		try{
			
			 if (filePath.exists()) {
		            // First decode with inJustDecodeBounds=true to check dimensions
			 		
		            final BitmapFactory.Options opt = new BitmapFactory.Options();
		            opt.inJustDecodeBounds = true;
		            FileInputStream in = new FileInputStream(filePath);
		            BitmapFactory.decodeStream(in, null,opt);
		            in.close();

		            // Calculate inSampleSize
		            opt.inSampleSize=calculateSampleSize(opt,1920,1080);

		            // Decode bitmap with inSampleSize set
		            opt.inJustDecodeBounds = false;

		            in = new FileInputStream(filePath);
		            resource = BitmapFactory.decodeStream(in, null, opt);
		            in.close();
		        }
		    
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return resource;
		   
	}
	 
	
	/**
	 * Uses the smaller of the two rounded ratios, so the result can stay larger than the requested
	 * box. Example: a 4000x3000 image against 1920x1080 gives a height ratio of round(2.78)=3 and
	 * a width ratio of round(2.08)=2, so the sample size is 2 and the decode is 2000x1500.
	 */
	public static int calculateSampleSize(BitmapFactory.Options opt,int reqWidth,int reqHeight)
	{
	       // Raw height and width of image
	        final int height = opt.outHeight;
	        final int width = opt.outWidth;
	        int inSampleSize = 1;

	        // An image that fits in both dimensions keeps 1, and a ratio below 1.5 also rounds to
	        // 1.
	        if (height > reqHeight || width > reqWidth) {

	            // Calculate ratios of height and width to requested height and width
	            final int heightRatio = Math.round((float) height / reqHeight);
	            final int widthRatio = Math.round((float) width / reqWidth);

	            // Choose the smallest ratio as inSampleSize value.
	            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	        }
	        return inSampleSize;
	    }

	
}
