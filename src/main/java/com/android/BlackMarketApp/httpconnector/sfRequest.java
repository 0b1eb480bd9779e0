/*
 * Runs one HTTP request on a shared Apache DefaultHttpClient: the caller sets the URL, method and
 * parameters, calls execute, then reads getResult and getLoadSuccessful. GET sends the URL as is
 * and ignores the parameters; NEWGET appends them URL-encoded as a query string; POST, PUT and
 * DELETE all go out as a form-encoded POST that carries the chosen verb in an sf_method parameter.
 * The response body is read into a string line by line. On any exception the result becomes empty
 * and the flag false.
 */
package com.android.BlackMarketApp.httpconnector;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class sfRequest {

	protected String url;
	protected String method;
	protected List<NameValuePair> params;
	
	protected String result;
	/**
	 * Stays false until execute reaches the end without an exception.
	 */
	protected boolean loadsuccessful = false;
	
	protected DefaultHttpClient httpClient;
	protected HttpPost postRequest;
    protected HttpGet getRequest;
    protected HttpResponse response;
    
    public sfRequest(DefaultHttpClient httpClient) {
    	this.httpClient = httpClient;
    	params = new ArrayList<NameValuePair>(2);
    }
    public DefaultHttpClient getHttpClient() {
    	return httpClient;
    }
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUrl() {
		return url;
	}	
	public void setMethod(String method) {
		this.method = method;
	}
	public String getMethod() {
		return method;
	}	
	public void addParam(String paramname, String paramvalue) {
    	params.add(new BasicNameValuePair(paramname, paramvalue));
    }
    public String getResult() {
    	return result;
    }
    public boolean getLoadSuccessful() {
    	return loadsuccessful;
    }
	public void execute() {
		try {
			// Method names are matched case-insensitively; a null method throws inside the try and
			// ends as a failure.
			if (method.compareToIgnoreCase("GET") == 0) {
				getRequest = new HttpGet(getUrl());
				response = httpClient.execute(getRequest);
	        } else if (method.compareToIgnoreCase("NEWGET") == 0) {
	        	// Example: params a=1 and b="x y" build "&a=1&b=x+y"; substring(1) drops the
	        	// leading ampersand. With no params, substring(1) on the empty string throws, so
	        	// NEWGET needs at least one param.
	        	String paramsstring = "";
	        	for(int i=0;i<params.size();i++) {
	        		NameValuePair currentparam = params.get(i);
	        		paramsstring += "&" + URLEncoder.encode(currentparam.getName(),"UTF-8") + 
	        		"=" + URLEncoder.encode(currentparam.getValue(),"UTF-8");
	        	}
	        	String currenturl = getUrl() + "?" + paramsstring.substring(1);
		        getRequest = new HttpGet(currenturl);
		        response = httpClient.execute(getRequest);
	        } else if (method.compareToIgnoreCase("POST") == 0 || method.compareToIgnoreCase("PUT") == 0 || method.compareToIgnoreCase("DELETE") == 0) {
				// Appended to the shared params list, so each POST-style execute adds one more
				// sf_method entry.
				addParam("sf_method",getMethod());
				postRequest = new HttpPost(getUrl());
				postRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				response = httpClient.execute(postRequest);
			}
			// With any other method name nothing is sent; on a fresh object response is still null
			// here, so this throws and the request counts as failed.
			HttpEntity entity = response.getEntity();
		    // A response without an entity leaves result as it was, yet the request still counts
		    // as successful.
		    if (entity != null) {
		    	InputStream inputStream = entity.getContent();
		    	result = convertStreamToString(inputStream);
		    }
		    loadsuccessful = true;
		} catch (Exception e) {
			result = "";
           	loadsuccessful = false;
           	Log.e("ERROR",e.getMessage());
        }
	}
	
	/**
	 * readLine strips line endings and each line gets "\n", so CRLF bodies come back with LF and
	 * any non-empty text ends with a newline. The reader uses the platform default charset, the
	 * stream is closed in finally, and an IOException during reading returns the text read so far.
	 */
	private static String convertStreamToString(InputStream is) {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
}
