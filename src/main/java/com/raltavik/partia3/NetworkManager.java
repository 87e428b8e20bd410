/*
 * Runs one HTTP GET at a time behind a numeric state machine that the caller drives by calling
 * update repeatedly. After init stores a URL, the next update from the idle state checks
 * connectivity. If a network is up, it starts a background thread that reads the whole response
 * body as a trimmed string into contentString and then sets state to request-received; an
 * IOException sets the error state instead. Later updates step received to ready and ready to
 * done, and getContentString hands back the body. The state and content fields are volatile
 * because the download thread writes them while the polling thread reads them.
 */
package com.raltavik.partia3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class NetworkManager {
	
	public StringBuilder targetUrl;
	public boolean bInit;
	public boolean bLoaded;
	
	/**
	 * Null until the first download finishes; the download thread replaces it before it changes
	 * state, so a poller that sees request-received or later also sees the body.
	 */
	public volatile StringBuilder contentString;
	
	/**
	 * Wall-clock milliseconds taken at the moment update leaves the idle state to start a request.
	 */
	public long lastTime;
	
	/**
	 * Holds one of the NM_STATE_ values; it is written by init, reset and update on the caller's
	 * thread and by the download thread.
	 */
	public volatile int state;
	
	/**
	 * The normal path is idle, sent, received, ready, done; update leaves error and no-network as
	 * they are, and only init or reset goes back to idle.
	 */
	public static final int NM_STATE_IDLE = 0;
	public static final int NM_STATE_REQUEST_SENT = 1;
	public static final int NM_STATE_REQUEST_RECEIVED = 2;
	public static final int NM_STATE_READY = 3;
	public static final int NM_STATE_DONE = 4;
	public static final int NM_STATE_ERROR = 5;
	public static final int NM_STATE_NO_NETWORK = 6;
	
	Context mContext;
	
	public NetworkManager(Context context) {
		mContext = context;
		
		targetUrl = new StringBuilder();
	}
	
	/**
	 * Starts a new thread so update returns at once; each call starts its own thread, and update
	 * only calls it when leaving idle.
	 */
	private void downloadInThread(final String mUrl) {
		
		// start new thread
		
		new Thread(new Runnable() {	
			public void run() {
		    	try {
		    		contentString = new StringBuilder(downloadUrl(mUrl));
		    		System.out.println("contentString: " + contentString.toString());
		    		state = NM_STATE_REQUEST_RECEIVED;
				} catch (IOException e) {
					state = NM_STATE_ERROR;
				}
		    }
		}).start();		
	}
	
	// Given a URL, establishes an HttpUrlConnection and retrieves
    // the web page content as a InputStream, which it returns as
    // a string.
    private String downloadUrl(String myurl) throws IOException {
        InputStream is = null;
        int len = 5 * 1024;
        String returnStr = null;
        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Reads stall after 5 s and connects give up after 10 s; either timeout throws an
            // IOException that becomes the error state.
            conn.setReadTimeout(5000 /* milliseconds */);
            conn.setConnectTimeout(10000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            
            // Starts the query
            conn.connect();
            // The status code is not checked here; for an HTTP error status, getInputStream throws
            // an IOException, which takes the same error path.
            conn.getResponseCode();
            
            // Convert the InputStream into a string
            is = conn.getInputStream();
            
            returnStr = this.readIt(is, len);
            // Strips leading and trailing whitespace, so a body of "ok\n" comes back as "ok".
            returnStr = returnStr.trim();
            
            return returnStr;
        } catch(IOException e) {
        	e.printStackTrace();
        	// Rethrown after printing so the caller can still record the failure.
        	throw e;
        }
        finally {
            if (is != null) {
                is.close(); 
            } 
        }
    }

	public String readIt(InputStream urlStream, int len) throws IOException, UnsupportedEncodingException {
	   	return convertStreamToString(urlStream);
	}

	static String convertStreamToString(java.io.InputStream is) {
	    // The \A delimiter matches only at the start of input, so the single token is the whole
	    // stream; an empty stream has no token and gives "".
	    Scanner s = new Scanner(is).useDelimiter("\\A");
	    return s.hasNext() ? s.next() : "";
	}

    void init(StringBuilder initUrl) {
    	init(initUrl.toString());
    }

	/**
	 * Replaces the URL and re-arms the machine at idle, so the next update sends a fresh request.
	 */
	void init(String s) {
		targetUrl	= new StringBuilder(s);
		
		bInit	= true;
		bLoaded	= false;
		
		state	= NM_STATE_IDLE;
	}

	/**
	 * Clearing bInit keeps update in idle without sending anything until init is called again.
	 */
	void reset() {
		bInit	= false;
		bLoaded	= false;
		
		state	= NM_STATE_IDLE;
	}

	/**
	 * Advances at most one state per call. For example, after the thread sets received, one call
	 * gives ready and a second call gives done.
	 */
	void update(int dummy) {
	   	switch(state) {
    	case NM_STATE_IDLE:
    		if(bInit) {
    			// InitNetwork and Send Request
    			state = NM_STATE_REQUEST_SENT;
    			// set timestamp
    			lastTime = System.currentTimeMillis(); 
    			
    	   		// With no active connected network, the state goes straight to no-network and no
    	   		// thread is started.
    	   		ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        		NetworkInfo networkInfo;
        		networkInfo = connMgr.getActiveNetworkInfo();
    			
    			if (networkInfo != null && networkInfo.isConnected()) {
    		        String stringUrl = targetUrl.toString();
    		        downloadInThread(stringUrl);
    		    } else {
    		    	state = NM_STATE_NO_NETWORK;
    		    }
    		}
    		break;
  
    	// Waits here until the download thread moves the state on.
    	case NM_STATE_REQUEST_SENT:
    		break;
    		
    	case NM_STATE_REQUEST_RECEIVED: 
    		state = NM_STATE_READY;
    		break;
    		
    	case NM_STATE_READY:
    		state = NM_STATE_DONE;
    		break;
    		
    	case NM_STATE_DONE:
    		break;
    		
    	case NM_STATE_ERROR:
    		break;
    	}
	}

    /**
     * Runs downloadUrl through an AsyncTask and, in onPostExecute, stores the returned string and
     * marks request-received.
     */
    private class DownloadURLTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
              
            // params comes from the execute() call: params[0] is the url.
            try {
                return downloadUrl(urls[0]);
            } catch (IOException e) {
            	state = NM_STATE_ERROR;
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }
             
        // onPostExecute stores the result of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
        	contentString = new StringBuilder(result);

            System.out.println("contentString: " + contentString.toString());

            state = NM_STATE_REQUEST_RECEIVED;
        }
    }

	/**
	 * Valid only once a download has stored content; before that, contentString is null.
	 */
	String getContentString() {
		
		return contentString.toString();
	}	
	

}
