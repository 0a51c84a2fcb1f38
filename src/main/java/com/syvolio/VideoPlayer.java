/*
 * Cordova plugin whose only action, playVideo, opens its first argument in a viewing activity:
 * links containing youtube.com go to the vnd.youtube scheme, and other links get a MIME type
 * looked up from their extension. Any other action returns INVALID_ACTION, and a missing argument
 * returns JSON_EXCEPTION.
 */
package com.syvolio;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class VideoPlayer extends Plugin {

	// Constants
	private static final String YOU_TUBE = "youtube.com";

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		PluginResult.Status status = PluginResult.Status.OK;
		String result = "";
		Log.e("videoplayer", "---> action: " + action);
		try {
			if (action.equals("playVideo")) {
				this.playVideo(args.getString(0));
			} else {
				status = PluginResult.Status.INVALID_ACTION;
			}

			// OK is returned once the activity is started, with no result text.
			return new PluginResult(status, result);

		} catch (JSONException e) {
			return new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}
	}

	/**
	 * Plays a video.
	 * 
	 * @param url
	 *            the video url
	 */
	private void playVideo(String url) {
		Uri uri = Uri.parse(url);
		Intent intent;
		// Check to see it this a YouTube video
		if (url.contains(YOU_TUBE)) {
			// Load the video in the YouTube application
			uri = Uri.parse("vnd.youtube:" + uri.getQueryParameter("v"));
			intent = new Intent(Intent.ACTION_VIEW, uri);
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
            
            //*.MOV files get the MIME type of *.mp4
            String completefname_mp4 = url;
            if (completefname_mp4.endsWith(".mov") || completefname_mp4.endsWith(".MOV")){
            	// clip.MOV becomes clip.mp4 for the type lookup only; the intent still uses the
            	// original uri.
            	completefname_mp4 = completefname_mp4.substring(0, completefname_mp4.length()-4) + ".mp4";
            }
            // With no dot, lastIndexOf gives -1, so the whole string is taken.
            String extension = completefname_mp4.substring(completefname_mp4.lastIndexOf(".") + 1);
            Log.e("file viewer","ext: " + extension + ", url: " + completefname_mp4 
            		+ ", fileext: " + MimeTypeMap.getFileExtensionFromUrl(completefname_mp4));

			String mimeType = MimeTypeMap.getSingleton()
			 .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(completefname_mp4));
            
            // Falls back to this plain extension when the URL-based lookup finds no type.
            if (mimeType==null)
            	mimeType = MimeTypeMap.getSingleton()
            	         .getMimeTypeFromExtension(extension);
            
            Log.e("file viewer","mimeType: " + mimeType);
            intent.setDataAndType(uri, mimeType);
		}
		ctx.startActivity(intent);
	}
}
