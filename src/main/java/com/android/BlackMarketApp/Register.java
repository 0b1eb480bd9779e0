/*
 * Shows a registration form and, when the go button is tapped, posts the trimmed field values as a
 * UTF-8 form to a signup address. Both email entries and both password entries are sent as
 * separate fields, along with two fixed values. Once the request returns or fails, the activity
 * opens ESellerRate either way, and any error is only printed.
 */
package com.android.BlackMarketApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class Register extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		
		
		ImageButton register = (ImageButton)findViewById(R.id.go);
		register.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		
        		// Create a new HttpClient and the registration post
        		HttpParams httpParameters = new BasicHttpParams();
        		// A new client with default parameters is built on every tap.
        		HttpClient httpclient = new DefaultHttpClient(httpParameters);
        		HttpPost httppost = new HttpPost("https://www.signup.example/register2.php");
        		
        		// Six is only the starting capacity; the list grows to hold all seven pairs.
        		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
        		nameValuePairs.add(new BasicNameValuePair("username", ((EditText)findViewById(R.id.Username)).getText().toString().trim()));
        		nameValuePairs.add(new BasicNameValuePair("email1", ((EditText)findViewById(R.id.Email_Address)).getText().toString().trim()));
        		nameValuePairs.add(new BasicNameValuePair("email2", ((EditText)findViewById(R.id.Email_Address_verify)).getText().toString().trim()));
        		nameValuePairs.add(new BasicNameValuePair("password1", ((EditText)findViewById(R.id.password)).getText().toString().trim()));
        		nameValuePairs.add(new BasicNameValuePair("password2", ((EditText)findViewById(R.id.password_verify)).getText().toString().trim()));
        		nameValuePairs.add(new BasicNameValuePair("mailing", "1"));
        		nameValuePairs.add(new BasicNameValuePair("code", "abcd"));
        		
        		try {
					// If encoding fails, the post is sent without a form body.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
        		
        		try {
            		// BasicResponseHandler reads the body and discards it here; a status of 300 or
            		// above makes it throw HttpResponseException, a ClientProtocolException caught
            		// below.
            		httpclient.execute(httppost, new BasicResponseHandler());
            		
        		} catch (ClientProtocolException e) {
        			e.printStackTrace();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}

        		// Reached after success and after any caught failure alike.
        		Intent myIntent = new Intent(Register.this, com.android.BlackMarketApp.ESellerRate.class);
        		startActivity(myIntent);
        		
            	
            }
        });
		
	}
}
