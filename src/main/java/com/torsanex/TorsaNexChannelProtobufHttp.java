/*
 * Carries API calls over HTTP: each call POSTs the serialized arguments to endpoint/methodId,
 * reads a header that may carry a new session token and a status byte, then parses either the
 * output message or an error. A token from any response is kept and sent as the playertoken header
 * on later requests. The callback form runs the same steps on the shared thread pool, so its
 * callback runs on a worker thread.
 */
package com.torsanex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

class TorsaNexChannelProtobufHttp extends TorsaNexChannelGenerated{
	
	private String endpoint;
	private String token;
	
	public TorsaNexChannelProtobufHttp(String endpoint) {
		this.endpoint = endpoint;
	}
	
	private URLConnection getRequest(int method) throws IOException {
		HttpURLConnection request = (HttpURLConnection) new URL(endpoint+"/"+method).openConnection();
    	request.setConnectTimeout(5000);
    	request.setRequestMethod("POST");
    	request.setDoInput(true);
    	request.setDoOutput(true);
    	// Request properties must be set before the output stream is opened, since opening it
    	// connects.
    	if (token != null) {
    		request.setRequestProperty("playertoken", token);
    	}
    	return request;
	}
	
	@Override
	public <O extends _IProtobufMessage> O call(int methodId, 
			_IProtobufMessage args, O output) throws TorsaNexError {

		InputStream in = null;
		OutputStream out = null;
	    try {
	    	URLConnection request = getRequest(methodId);
	    	
        	out = request.getOutputStream();
        	_Serializer.serialize(out, args);
        	request.connect();
        	
            in = request.getInputStream();
            
            if (!readHeader(in)) {
            	throw GetError(in, methodId);
            }
            
            return _Serializer.deserialize(in, output);
		} catch (IOException e) {
			// Network and stream failures surface as GeneralError with the exception message.
			throw new TorsaNexError(ErrorCode.GeneralError, e.getMessage());
		} finally {
			if (in != null) try { in.close(); } catch (IOException ignore) {}
			if (out != null) try { out.close(); } catch (IOException ignore) {}
		}   
	}
	
	@Override
	public <O extends _IProtobufMessage> void call(final int methodId,
			final _IProtobufMessage args, final O output,
			final Callback<O> callback) {
		
		TorsaNex.getExecutor().execute(new Runnable() {
			public void run() {
				
				InputStream in = null;
				OutputStream out = null;
			    try {
			    	URLConnection request = getRequest(methodId);
			    	
		        	out = request.getOutputStream();
		        	_Serializer.serialize(out, args);
		        	request.connect();
		        	
		            in = request.getInputStream();
		            
		            // With no callback the request is still sent, but the response is not read.
		            if (callback != null) {
		            	if (readHeader(in)) {
		            		callback.onSuccess(_Serializer.deserialize(in, output));
		            	}
		            	else {
		            		callback.onError(GetError(in, methodId));
		            	}
		            }
				} catch (IOException e) {
					if (callback != null) {
						callback.onError(new TorsaNexError(ErrorCode.GeneralError, e.getMessage()));
					}
				} finally {
					if (in != null) try { in.close(); } catch (IOException ignore) {}
					if (out != null) try { out.close(); } catch (IOException ignore) {}
				}   
			}
		});
	}
	
	/**
	 * Reads a flag byte (1 means a token follows), then for a token a two-byte length and UTF-8
	 * bytes, then a status byte where 1 means an output message follows and anything else,
	 * including end of stream, an error message.
	 */
	private boolean readHeader(InputStream responseStream) throws IOException {
        // New token?
        boolean hasNewToken = responseStream.read() == 1;
        if (hasNewToken)
        {
        	// Length is high byte first: bytes 0x01, 0x2C give 300.
        	int length = (responseStream.read() << 8) | responseStream.read();
        	byte[] stringBytes = new byte[length]; 
        	new java.io.DataInputStream(responseStream).readFully(stringBytes);
        	token = new String(stringBytes, "UTF-8");
        }
        // Return success status.
        return responseStream.read() == 1;
    }
	
	@Override
	public void setToken(String token) {
		// Set after authentication and overwritten whenever a response header carries a new token.
		this.token = token;
	}

	@Override
	public String getToken() {
		return token;
	}

}
