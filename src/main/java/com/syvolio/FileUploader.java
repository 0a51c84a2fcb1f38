package com.syvolio;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.CookieManager;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides resume ability during upload.
 *
 */
public class FileUploader extends Plugin {

	private final int BUFF_SIZE = 32768;
	/**
	 * Upper bound of attempts per chunk; with a 5000 ms sleep between failed attempts, a chunk is
	 * retried for roughly 60 × 5 s = 5 minutes before the upload gives up.
	 */
	private final int MAX_RETRY_TIMES = 60;
	private final int MAX_WAITING_SENDING_FILE_MSECS = 10000;
	private final int SLEEP_DURING_RETRY = 5000;
	private final String msgStarting = "sending";

	@Override
	public PluginResult execute(String action, JSONArray args,
			String callbackId) {
		PluginResult result = null;

        try {

    		String sourceFolder = args.getString(0);

    		String server = null;
    		String file = null;
    		JSONObject params = null;
			// Arguments 1 to 3 are read together, so a call with more than one argument must carry
			// at least four.
			if (args.length()>1){
	    		server = args.getString(1);
	    		file = args.getString(2);
	    		params = args.getJSONObject(3);
			}

			String fileKey = "file";
			String fileName = "image.jpg";
			String mimeType = "image/jpeg";
			String transferID = "code-123";
			if (args.length()>4){
	    		fileKey = args.getString(4);
			}
			if (args.length()>5){
				fileName = args.getString(5);
			}
			if (args.length()>6){
				mimeType = args.getString(6);
			}
			if (args.length()>7){
				transferID = args.getString(7);
			}
    		
			String fileToBeSentFolder = null;
			String chunk_no = null;
			// Arguments 8 and 9 come as a pair; chunk_no must be present and numeric for
			// uploadByUri, since upload0 parses it unconditionally.
			if (args.length()>8){
    		fileToBeSentFolder = args.getString(8);
    		chunk_no = args.getString(9);
			}
			
    		if (action.equals("uploadByUri")){

    			Uri uri = Uri.parse(file);
 
    			final Send s = new Send(transferID);
    			s.upload(ctx, sourceFolder, uri, server, params, fileKey, 
    					fileName, mimeType, callbackId, fileToBeSentFolder, chunk_no);
    		}
    		else if (action.equals("cancel")){
    			cancel(sourceFolder);
    		}
    		else{
    			return new PluginResult(PluginResult.Status.INVALID_ACTION);
    		}
            // The upload runs on the calling thread and reports through success/error with
            // keepCallback set, so the initial result is NO_RESULT with the callback kept open.
            result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);

		} catch (JSONException e) {
			e.printStackTrace();
			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}

		return result;
	}

	public static enum Status {
		PROGRESS, COMPLETING, COMPLETE, RETRYING, STARTING
	};

	/**
	 * Maps a transfer ID to false once cancel is called; the upload loop polls it before each
	 * chunk, so cancellation takes effect between chunks only.
	 */
	private HashMap<String, Boolean> ftProgress = new HashMap<String, Boolean>();

	public FileUploader() {
	}

	private class Send{
		private boolean cancel = false;
		private boolean error = false;
		private String transferID;
		
		private byte[] buffer = new byte[BUFF_SIZE];
		private int bytesRead = 0;
		private int bytes_skipped = 0;
		// The content's size as its provider gives it, -1 where it gives none
		private int contentSize = -1;
		
		public Send(String transferID ){
			this.transferID = transferID;
			// Registering true here means a new Send with a reused ID clears an earlier cancel for
			// that ID.
			ftProgress.put(transferID, true);
		}

		public void upload(CordovaInterface ctx, String sourceFolder, Uri uri
				, String server, JSONObject params, String fileKey, 
				String fileName, String mimeType, String callbackId,
				String fileToBeSentFolder, String chunk_no){
			
			sendStartingMessage(callbackId, ".");
			
			InputStream fileInputStream;
			try {
				fileInputStream = ctx.getActivity().getContentResolver().openInputStream(uri);
				Cursor size = ctx.getActivity().getContentResolver().query(uri,
						new String[] {OpenableColumns.SIZE}, null, null, null);
				if (size != null){
					if (size.moveToFirst() && !size.isNull(0))
						contentSize = size.getInt(0);
					size.close();
				}
				upload0(sourceFolder, fileInputStream ,server ,params, fileKey, fileName,
						mimeType, callbackId, chunk_no);
			} catch (FileNotFoundException e) {
				error = true;
    			PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
    			error(result, callbackId);
			}
		}
		
		private void sendStartingMessage(String callbackId, String dots) {
			JSONObject result = new JSONObject();
			try {
				result.put("status", Status.STARTING);
				result.put("result", msgStarting + dots);
			} catch (JSONException e) {
			}
			
			PluginResult progressResult = new PluginResult(PluginResult.Status.OK, result);
			progressResult.setKeepCallback(true);
			success(progressResult, callbackId);
		}
		
		private void upload0(String sourceFolder, InputStream fileInputStream,
				String server, JSONObject params, String fileKey, 
    			String fileName, String mimeType, String callbackId, String chunk_no){

			// Will contain the progress and the result to send back to the Web View
			ProgressClass progress = new ProgressClass();
			
			progress.fsize = 0;
			try {
				// The provider's size where it gives one, since a content stream's available() may
				// report less than the whole content; else available(), which a file's stream fills.
				progress.fsize = contentSize >= 0 ? contentSize : fileInputStream.available();
			} catch (Exception e1) {
			}
			// Whole chunks only, e.g. 100000 bytes gives 3 chunks of 32768; the remaining 1696
			// bytes are sent later as the final chunk 99999.
			int numChunks = progress.fsize / buffer.length;
			
			sendStartingMessage(callbackId, "...");
			
			int chunk_no_int = Integer.parseInt(chunk_no);
			
			//'99999' means 'completed so far': nothing is skipped and the whole file is sent again
			if (chunk_no_int != 99999){
				//Resumes two chunks before the reported one.
				chunk_no_int = chunk_no_int -2;
				
				if (chunk_no_int < 0) 
					chunk_no_int = 0;
				
    			// With a reported chunk 5, upload restarts at chunk 3: 3 × 32768 = 98304 bytes are
    			// skipped and counted as already sent.
    			bytes_skipped = buffer.length * (chunk_no_int);
    			try {
					fileInputStream.skip(bytes_skipped);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else{
				chunk_no_int = 0;
			}
			progress.progress_total = bytes_skipped;

			// Chunks are numbered from 1 on the wire (i+1), while i counts chunks already sent.
			for (int i = chunk_no_int; i < numChunks; i++) {

				Boolean status = ftProgress.get(transferID);
				if (status==false){
					cancel = true;
				}

				if (error || cancel)
    				break;

    			try {
					// Reads until the chunk is whole or the stream ends, since a content stream may
					// give less in one read.
					bytesRead = 0;
					int n;
					while (bytesRead < BUFF_SIZE
							&& (n = fileInputStream.read(buffer, bytesRead, BUFF_SIZE - bytesRead)) != -1)
						bytesRead += n;
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}

    			if (error || cancel)
    				break;

	    		// The chunk buffer is read once before this loop, so every retry resends the same
	    		// bytes with the same chunk number.
	    		for (int j = 0; j < MAX_RETRY_TIMES; j++) {

	        		try {
						params.put("chunk", (i+1));
					} catch (Exception e) {
						e.printStackTrace();
						error = true;
					}
	    			if (error || cancel)
	    				break;
	    			
	    			uploadChunk (server, params, fileKey, fileName,
	    					mimeType, callbackId, (i+1), progress, j, cancel);
	    			
	    			// uploadChunk reports failure through the error field, not its return value; a
	    			// clear error means the server confirmed the chunk.
	    			if (cancel || !error)
	    				break;
	    			
					if (j<(MAX_RETRY_TIMES-1)){	//are there chances to retry?
						try { Thread.sleep(SLEEP_DURING_RETRY);} catch (Exception e){}
						
						if (!cancel){
			    			JSONObject result = new JSONObject();
			    			try {
			    				result.put("status", Status.RETRYING);
			    				String dots = "";
			    				for (int k=0; k < j; k++){
		    						dots = dots + ".";
			    				}
								result.put("result", "data network is unavailable<br/>retrying"+dots);
							} catch (JSONException e) {
							}
							
			    			PluginResult progressResult = new PluginResult(PluginResult.Status.OK, result);
			    			progressResult.setKeepCallback(true);
			    			success(progressResult, callbackId);
				    	}
						
						// Cleared so the next attempt starts clean; after the last attempt error
						// stays set and ends the outer loop.
						error = false;	//retry
					}
	    		}

	    		// Short pause between chunks even after a successful send.
	    		int wait = 200;	//WAIT FOR FEW MSECS B4 SENDING THE NEXT CHUNK
				try { Thread.sleep(wait);} catch (Exception e){}

    		}

			// Completing: reads the last chunk and send it
    		if (!cancel && !error){
    			try {
					// As above, reads until the chunk is whole or the stream ends.
					bytesRead = 0;
					int n;
					while (bytesRead < BUFF_SIZE
							&& (n = fileInputStream.read(buffer, bytesRead, BUFF_SIZE - bytesRead)) != -1)
						bytesRead += n;
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
    		}
    		
			// Completing: sends completing message
    		if (!cancel && !error){
    			JSONObject result = new JSONObject();
    			try {
    				result.put("status", Status.COMPLETING);
    				result.put("result", "");
				} catch (JSONException e) {
				}
    			
    			PluginResult progressResult = new PluginResult(PluginResult.Status.OK, result);
    			progressResult.setKeepCallback(true);
    			success(progressResult, callbackId);
    		}

    		// Completing: sends the last chunk
    		if (!cancel && !error){

	    		// The final chunk is numbered 99999, the same marker with which a resume call skips
	    		// nothing.
	    		for (int j = 0; j < MAX_RETRY_TIMES; j++) {

	        		try {
						params.put("chunk", 99999);//COMPLETE WITH CHUNK_NO=99999
					} catch (Exception e) {
						error = true;
						PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
		    			error(result, callbackId);
					}
					
	    			if (error || cancel)
	    				break;

					// Retries of the final chunk always pass 0 as the retry count and send no
					// RETRYING message.
					uploadChunk(server, params, fileKey,
							fileName, mimeType, callbackId, 99999, progress, 0, cancel);
	    			
	    			if (cancel || !error)
	    				break;
	    			
					if (j<(MAX_RETRY_TIMES-1)){	//are there chances to retry?
						try { Thread.sleep(SLEEP_DURING_RETRY);} catch (Exception e){}
						
						error = false;	//retry
					}
	    		}
			}

    		// Closes the inputstream, whether the file was sent, cancelled or failed
    		try {
    			fileInputStream.close();
    		} catch (IOException e) {
    		}
    		
    		if (cancel){
    			JSONObject result = new JSONObject();
    			try {
    				result.put("result", "CANCELLED");
				} catch (JSONException e) {
				}
    			
    			PluginResult progressResult = new PluginResult(PluginResult.Status.OK, result);
    			progressResult.setKeepCallback(true);
    			success(progressResult, callbackId);
    		}
    		else if (error){
    			// Send a failure message back to the Web View
    			PluginResult result = new PluginResult(PluginResult.Status.ERROR, "error: data network is unavailable");
    			error(result, callbackId);
    		}

		}//private void upload0

		/**
		 * Send the chunk of bytes thru http connection
		 * @param urlStr server
		 * @param params the 'chunk' parameter is important
		 * @param fileKey , the form field name of the file
		 * @param fileName , file name that appears in the server
		 * @param mimeType file MIME, something like : "image/jpeg"
		 * @param callbackId
		 * @param chunkNo
		 * @param progressObj contains fsize and progress_total
		 * @param retries retry count
		 * @param cancel TRUE if User cancels sending file
		 * @return true if sending successfully, that is checksum are the same
		 */
		private boolean uploadChunk (String urlStr, JSONObject params, String fileKey,
    			String fileName, String mimeType, String callbackId,
    			int chunkNo, ProgressClass progressObj, int retries, boolean cancel){

			HttpURLConnection conn = null;
			DataOutputStream dos = null;
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			String boundary = "****syvolio";
			String response = "";

			boolean sentSuccessfully = false;
			try {
				// ------------------ CLIENT REQUEST
				// open a URL connection to the server

				URL url = new URL(urlStr);
				conn = (HttpURLConnection) url.openConnection();
				CookieManager cm = CookieManager.getInstance();
				String cookie = cm.getCookie(urlStr);
				
				// Allow Inputs
				conn.setDoInput(true);
				// Allow Outputs
				conn.setDoOutput(true);
				// Don't use a cached copy.
				conn.setUseCaches(false);
				// Use a post method.
				conn.setRequestMethod("POST");
				
				// Connection Timeout/Socket Timeout
				if (chunkNo < 99999){
					// Only ordinary chunks get 10 s connect and read timeouts; the final chunk
					// 99999 keeps the connection defaults.
					conn.setConnectTimeout(MAX_WAITING_SENDING_FILE_MSECS);
					conn.setReadTimeout(MAX_WAITING_SENDING_FILE_MSECS);
				}

				conn.setRequestProperty("Connection", "Keep-Alive");

				conn.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);
				
				//sending cookie
				conn.setRequestProperty("Cookie",cookie);

				dos = new DataOutputStream(conn.getOutputStream());

				// Set parameters
				Iterator<String> iter = params.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					dos.writeBytes(twoHyphens + boundary + lineEnd);
					dos.writeBytes("Content-Disposition: form-data; name=\""
							+ key + "\"; ");
					dos.writeBytes(lineEnd);
					dos.writeBytes(lineEnd);
					try {
						// Each entry of params becomes a form field, including the current "chunk"
						// number written by the caller.
						dos.writeBytes(params.getString(key));
					} catch (JSONException e) {
						error = true;
						return sentSuccessfully;
					}
					dos.writeBytes(lineEnd);
				}

				// Set Headers
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\""
						+ fileKey + "\";filename=\"" + fileName + "\""
						+ lineEnd);
				dos.writeBytes("Content-Type: " + mimeType + lineEnd);
				dos.writeBytes(lineEnd);

				// Write the file
				try{
					// Sends only the first bytesRead bytes of the shared buffer, which holds the
					// chunk read last by upload0.
					dos.write(buffer, 0, bytesRead);
					dos.flush();
				}catch (Exception e){
					error = true;
					return sentSuccessfully;
				}

				if (cancel){
    				response = "CANCELLED";
				}
				else if (!error){

					dos.writeBytes(lineEnd);
					dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

					dos.flush();

					// ------------------ read the SERVER RESPONSE

					InputStream is = conn.getInputStream();
					int ch;
					StringBuffer b = new StringBuffer();
					while ((ch = is.read()) != -1) {
						b.append((char) ch);
					}
					response = b.toString();

					// The second token is the chunk number, the third the MD5 of the chunk
					int chunkNo_Server = -1;
					String md5_Server = "";
					try{
						// A reply such as "OK 3 <md5>" is split on spaces; a short or non-numeric
						// reply leaves chunkNo_Server at -1 and fails the check below.
						String[] separated = response.split(" ");
					
						chunkNo_Server = Integer.parseInt(separated[1]);
					
						md5_Server = separated[2];
					}catch (Exception e){
						chunkNo_Server = -1;
					}

					dos.close();

					String md5_buffer = md5(buffer,bytesRead);

					// The chunk counts as sent only when the server echoes this chunk number and
					// the MD5 of exactly the bytes sent.
					if ( chunkNo_Server != chunkNo 
						|| !md5_Server.equals(md5_buffer)){
						error = true;
						return sentSuccessfully;
					}
					else{
						progressObj.progress_total += bytesRead;
						sentSuccessfully = true;
					}

				}
				else{
					response = "ERROR";
				}

				// Progress is reported unless the send was cancelled; a failed server check returns
				// before here and reports nothing.
				if (!cancel){
	    			JSONObject result = new JSONObject();
	    			if (chunkNo == 99999)
	    				result.put("status", Status.COMPLETE);
	    			else
	    				result.put("status", Status.PROGRESS);
	    			result.put("progress", progressObj.progress_total);
	    			result.put("total", progressObj.fsize);
	    			result.put("chunk",chunkNo);
	    			result.put("result",response);
	    			
	    			PluginResult progressResult = new PluginResult(PluginResult.Status.OK, result);
	    			progressResult.setKeepCallback(true);
	    			success(progressResult, callbackId);
	    		}

			}//try
			catch (MalformedURLException e) {
				error = true;
			} catch (FileNotFoundException e) {
				error = true;
			} catch (IOException e) {
				error = true;
			} catch (JSONException e) {
				error = true;
			} finally {
				if (conn != null)
					conn.disconnect();
			}
			
			return sentSuccessfully;
		}
	}
	
    private class ProgressClass {
    	public int progress_total = 0;
    	public int fsize = 0;
    }	

	/**
	 * Send a cancel signal which will be interpreted by the thread on the next
	 * iteration
	 * 
	 * @param transferId
	 *            Transfer ID of the progress to be cancelled.
	 */
	public void cancel(String transferId) {
		ftProgress.put(transferId, false);
	}
	
	private String md5(byte[] buffer, int length) {
		String result="";
		try {
		    MessageDigest md = MessageDigest.getInstance("MD5");
		    md.update(buffer, 0, length);
		    byte[] messageDigest = md.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking gives 0–255 from the signed byte, and values under 16 get a leading zero
				// so every byte yields two hex digits, 32 characters in all.
				int x = 0xFF & messageDigest[i];
				if (x < 16) hexString.append("0");
				hexString.append(Integer.toHexString(x));
			}
			result = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	    return result;
	}

}
