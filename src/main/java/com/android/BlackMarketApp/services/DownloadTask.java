package com.android.BlackMarketApp.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.RemoteViews;

import com.android.BlackMarketApp.APKInfoPage;
import com.android.BlackMarketApp.MainApplication;
import com.android.BlackMarketApp.R;
import com.android.BlackMarketApp.httpconnector.sfClient;
import com.android.BlackMarketApp.httpconnector.sfRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.mozilla.javascript.Scriptable;

public class DownloadTask {
	
	private int appid;
	private String packagename;
	private String programname;
	private String realprice;
	private String price;
	private int versioncode;
	private String developer;
	private float averagerating;
	private String iconurl;
	private Application activity;
	private Notification notification;
	
	private DownloadFilesTask downloadAPK;
	
	public DownloadFilesTask getDownloadTask() {
		return downloadAPK;
	}
	
	public DownloadTask(Application activity, int appid, String packagename, String programname, String realprice, String price, String developer, int versioncode, float averagerating, String iconurl) {
		this.activity = activity;
		this.appid = appid;
		this.packagename = packagename;
		this.programname = programname;
		this.realprice = realprice;
		this.price = price;
		this.versioncode = versioncode;
		this.developer = developer;
		this.averagerating = averagerating;
		this.iconurl = iconurl;
	}
	
	public void startDownload() {
		if (downloadAPK == null) {
		    downloadAPK = new DownloadFilesTask();
		    downloadAPK.setPriority(Thread.MIN_PRIORITY);
		    downloadAPK.start();
		}
	}
	
	private class DownloadFilesTask extends Thread {
		
		private NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		private PendingIntent contentIntent;
		private long currentdate = new Date().getTime();
		private volatile boolean isCancelled = false;
		private int oldprogress = 0;

		public void run() {
			
			/** set notification **/
			notification = new Notification(android.R.drawable.stat_sys_download, null, System.currentTimeMillis());
			/** end set notification **/
			
			/** set content **/
			Intent notificationIntent = new Intent(activity, APKInfoPage.class);
			notificationIntent.putExtra("id", appid);
			notificationIntent.putExtra("packagename", packagename);
			notificationIntent.putExtra("programname", programname);
			notificationIntent.putExtra("realprice", realprice);
			notificationIntent.putExtra("price", price);
			notificationIntent.putExtra("versioncode", versioncode);
			notificationIntent.putExtra("developer", developer);
			notificationIntent.putExtra("averagerating", averagerating);
			notificationIntent.putExtra("iconurl", iconurl);
			contentIntent = PendingIntent.getActivity(activity.getApplicationContext(), appid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentView = new RemoteViews(activity.getPackageName(), R.layout.status_bar_ongoing_event_progress_bar);
			notification.contentView.setImageViewResource(R.id.appIcon, android.R.drawable.stat_sys_download);
			notification.contentView.setTextViewText(R.id.title, programname);
			notification.contentView.setProgressBar(R.id.progress_bar, 100, -1, true);
			notification.contentIntent = contentIntent;
			mNotificationManager.notify(appid, notification);
			/** end set content **/
						
			Context context = activity.getApplicationContext();
			boolean downloadsucceeded = false;
			
			/** begin download asset **/
			try {
				
				String servermd5 = "";
				
				File cacheDir;
				
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					cacheDir = Environment.getExternalStorageDirectory();
				else
					cacheDir = MainApplication.getInstance().getCacheDir();

				try {
					sfRequest request = sfClient.getInstance().createRequest();
					request.setUrl(MainApplication.getInstance().PHONECONNECTION);
					request.setMethod("NEWGET");
					request.addParam("function", "getmd5");
					request.addParam("id", String.valueOf(appid));
					request.execute();
					
					servermd5 = request.getResult().trim();
				} catch (Exception e) {
					servermd5 = "";
				}
				
				downloadsucceeded = checkMD5(new File(cacheDir.toString()+"/applanet/downloads/"+packagename+"/app.apk"), servermd5);
			
				
				if (!downloadsucceeded && !isCancelled) {
					
					sfRequest request = sfClient.getInstance().createRequest();
					request.setUrl(MainApplication.getInstance().PHONECONNECTION);
					request.setMethod("NEWGET");
					request.addParam("function", "getfilemirror");
					request.addParam("id", String.valueOf(appid));
					request.execute();
					
					String thejson = request.getResult().trim();
					JSONObject myjsonobject = new JSONObject(thejson);
					String mirrortype = null;
					String theurl = null;
					try {
					mirrortype = myjsonobject.getString("locationtype");
					theurl = myjsonobject.getString("url");
					} catch (Exception e) {
						//not a url from json recived
					}
					
					if (mirrortype!=null && !mirrortype.equals("") && theurl!=null && !theurl.equals("")) {
						
						System.out.println("got to mirror check");
						
						if (mirrortype.equals("filesavr")) {
							System.out.println("Trying from filesavr");
		                    request.setMethod("GET");
		                    request.setUrl(theurl);
		                    request.execute();
		                    
		                    
		                    InputStream input = null;
		   				 FileOutputStream output = null;
		   				 
		   				 try {
		   					 
		   					HttpClient client = request.getHttpClient();
		   					HttpResponse getresponse = client.execute(new HttpGet("http://www.filesavr.com/download/do_download"));
		   					HttpEntity entity = getresponse.getEntity();
		   					
		   					long mirrorLength = entity.getContentLength();
		   					
		   					File downloadDir = new File( cacheDir.toString() + "/applanet/downloads/" + packagename + "/");
		   					downloadDir.mkdirs();
		   					input = entity.getContent();
		   					output = new FileOutputStream( new File( downloadDir, "app.apk" ) );
		   					
		   					byte[] buffer = new byte[1024];
		   					int len;
		   					int totalbuffer = 0;
		   					
		   					while ( ( len = input.read( buffer ) ) > 0 ) {
		   						if ( isCancelled ) {
		   							try { output.close(); } catch (Exception e) {}
		   							try { input.close(); } catch (Exception e) {}
		   							return;
		   						}
		   						output.write( buffer, 0, len );
		   						
		   						totalbuffer+=len;
		   						onProgressUpdate( (int) ( ( ( (double)totalbuffer ) / ( (double)mirrorLength ) ) * 100 ) );
		   					}
		   					
		   					try { output.close(); } catch (Exception e) {}
		   					try { input.close(); } catch (Exception e) {}
		   					downloadsucceeded = checkMD5(new File(cacheDir.toString()+"/applanet/downloads/"+packagename+"/app.apk"), servermd5);
		   				} catch (Exception e) {
		   					try { output.close(); } catch (Exception e1) {}
		   					try { input.close(); } catch (Exception e1) {}
		   				}
						}
						//checking if mirror of filezzz
						else if (mirrortype.equals("filezzz")) {
							System.out.println("Trying from filezzz");
							request.setMethod("GET");
		                    request.setUrl(theurl);
		                    request.execute();
		                    String parseurl = request.getResult();
		                    String dllink = helperSubstring(parseurl, "<div class=\"fast_btn\">", "</div>");
		                    dllink = helperSubstring(dllink, "<a href=\"", "\">");
		                    
		                    InputStream input = null;
		   				 FileOutputStream output = null;
		   				 
		   				 try {
		   					 
		   					HttpClient client = request.getHttpClient();
		   					HttpResponse getresponse = client.execute(new HttpGet(dllink));
		   					HttpEntity entity = getresponse.getEntity();
		   					
		   					long mirrorLength = entity.getContentLength();
		   					
		   					File downloadDir = new File( cacheDir.toString() + "/applanet/downloads/" + packagename + "/");
		   					downloadDir.mkdirs();
		   					input = entity.getContent();
		   					output = new FileOutputStream( new File( downloadDir, "app.apk" ) );
		   					
		   					byte[] buffer = new byte[1024];
		   					int len;
		   					int totalbuffer = 0;
		   					
		   					while ( ( len = input.read( buffer ) ) > 0 ) {
		   						if ( isCancelled ) {
		   							try { output.close(); } catch (Exception e) {}
		   							try { input.close(); } catch (Exception e) {}
		   							return;
		   						}
		   						output.write( buffer, 0, len );
		   						
		   						totalbuffer+=len;
		   						onProgressUpdate( (int) ( ( ( (double)totalbuffer ) / ( (double)mirrorLength ) ) * 100 ) );
		   					}
		   					
		   					try { output.close(); } catch (Exception e) {}
		   					try { input.close(); } catch (Exception e) {}
		   					downloadsucceeded = checkMD5(new File(cacheDir.toString()+"/applanet/downloads/"+packagename+"/app.apk"), servermd5);
		   				} catch (Exception e) {
		   					try { output.close(); } catch (Exception e1) {}
		   					try { input.close(); } catch (Exception e1) {}
		   				}
						}
						//checking if mirror of yourfilelink
						else if (mirrortype.equals("yourfilelink")) {
							System.out.println("Trying from yourfilelink");
							request.setMethod("GET");
		                    request.setUrl(theurl);
		                    request.execute();
		                    request.setUrl(theurl+"&dv=1");
		                    request.execute();

		                    String parseurl = request.getResult();
		                    String dllink = helperSubstring(parseurl, "<input type=\"hidden\" name=\"fid\" value=\"", "\">");

		                    InputStream input = null;
		   				 FileOutputStream output = null;
		   				 
		   				 try {
		   					 
		   					HttpClient client = request.getHttpClient();
		   					HttpPost thepost = new HttpPost("http://www.yourfilelink.com/userfiles/direct.php");
		   					
		   					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		   			        nameValuePairs.add(new BasicNameValuePair("fid", dllink));
		   			        thepost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		   					
		   					HttpResponse getresponse = client.execute(thepost);
		   					HttpEntity entity = getresponse.getEntity();
		   					
		   					long mirrorLength = entity.getContentLength();
		   					
		   					File downloadDir = new File( cacheDir.toString() + "/applanet/downloads/" + packagename + "/");
		   					downloadDir.mkdirs();
		   					input = entity.getContent();
		   					output = new FileOutputStream( new File( downloadDir, "app.apk" ) );
		   					
		   					byte[] buffer = new byte[1024];
		   					int len;
		   					int totalbuffer = 0;
		   					
		   					while ( ( len = input.read( buffer ) ) > 0 ) {
		   						if ( isCancelled ) {
		   							try { output.close(); } catch (Exception e) {}
		   							try { input.close(); } catch (Exception e) {}
		   							return;
		   						}
		   						output.write( buffer, 0, len );
		   						
		   						totalbuffer+=len;
		   						onProgressUpdate( (int) ( ( ( (double)totalbuffer ) / ( (double)mirrorLength ) ) * 100 ) );
		   					}
		   					
		   					try { output.close(); } catch (Exception e) {}
		   					try { input.close(); } catch (Exception e) {}
		   					downloadsucceeded = checkMD5(new File(cacheDir.toString()+"/applanet/downloads/"+packagename+"/app.apk"), servermd5);
		   				} catch (Exception e) {
		   					try { output.close(); } catch (Exception e1) {}
		   					try { input.close(); } catch (Exception e1) {}
		   				}
						}
						//checking if mirror of twoshared
						else if (mirrortype.equals("twoshared")) {
							System.out.println("Trying from twoshared");	
							request.setMethod("GET");
		                    request.setUrl(theurl);
		                    request.execute();

		                    String parseurl = request.getResult();
		                    String dllink = helperSubstring(parseurl, "window.location ='", "';");
		                    
		                    InputStream input = null;
		   				 FileOutputStream output = null;
		   				 
		   				 try {
		   					 
		   					HttpClient client = request.getHttpClient();
		   					HttpResponse getresponse = client.execute(new HttpGet(dllink));
		   					HttpEntity entity = getresponse.getEntity();
		   					
		   					long mirrorLength = entity.getContentLength();
		   					
		   					File downloadDir = new File( cacheDir.toString() + "/applanet/downloads/" + packagename + "/");
		   					downloadDir.mkdirs();
		   					input = entity.getContent();
		   					output = new FileOutputStream( new File( downloadDir, "app.apk" ) );
		   					
		   					byte[] buffer = new byte[1024];
		   					int len;
		   					int totalbuffer = 0;
		   					
		   					while ( ( len = input.read( buffer ) ) > 0 ) {
		   						if ( isCancelled ) {
		   							try { output.close(); } catch (Exception e) {}
		   							try { input.close(); } catch (Exception e) {}
		   							return;
		   						}
		   						output.write( buffer, 0, len );
		   						
		   						totalbuffer+=len;
		   						onProgressUpdate( (int) ( ( ( (double)totalbuffer ) / ( (double)mirrorLength ) ) * 100 ) );
		   					}
		   					
		   					try { output.close(); } catch (Exception e) {}
		   					try { input.close(); } catch (Exception e) {}
		   					downloadsucceeded = checkMD5(new File(cacheDir.toString()+"/applanet/downloads/"+packagename+"/app.apk"), servermd5);
		   				} catch (Exception e) {
		   					try { output.close(); } catch (Exception e1) {}
		   					try { input.close(); } catch (Exception e1) {}
		   				}
						}
						//checking if mirror of usershare
						else if (mirrortype.equals("usershare")) {
							System.out.println("Trying from usershare");	
							request.setMethod("GET");
		                    request.setUrl(theurl);
		                    request.execute();

		                    String parseurl = request.getResult();
		                    String dllink = helperSubstring(parseurl, "<br><br><br><br><br><br><br>", "<img src=\"/images/download_btn.jpg\"  border=0>");
		                    dllink = helperSubstring(dllink, "<a href=\"", "\">");
		                    
		                    InputStream input = null;
		   				 FileOutputStream output = null;
		   				 
		   				 try {
		   					 
		   					HttpClient client = request.getHttpClient();
		   					HttpResponse getresponse = client.execute(new HttpGet(dllink));
		   					HttpEntity entity = getresponse.getEntity();
		   					
		   					long mirrorLength = entity.getContentLength();
		   					
		   					File downloadDir = new File( cacheDir.toString() + "/applanet/downloads/" + packagename + "/");
		   					downloadDir.mkdirs();
		   					input = entity.getContent();
		   					output = new FileOutputStream( new File( downloadDir, "app.apk" ) );
		   					
		   					byte[] buffer = new byte[1024];
		   					int len;
		   					int totalbuffer = 0;
		   					
		   					while ( ( len = input.read( buffer ) ) > 0 ) {
		   						if ( isCancelled ) {
		   							try { output.close(); } catch (Exception e) {}
		   							try { input.close(); } catch (Exception e) {}
		   							return;
		   						}
		   						output.write( buffer, 0, len );
		   						
		   						totalbuffer+=len;
		   						onProgressUpdate( (int) ( ( ( (double)totalbuffer ) / ( (double)mirrorLength ) ) * 100 ) );
		   					}
		   					
		   					try { output.close(); } catch (Exception e) {}
		   					try { input.close(); } catch (Exception e) {}
		   					downloadsucceeded = checkMD5(new File(cacheDir.toString()+"/applanet/downloads/"+packagename+"/app.apk"), servermd5);
		   				} catch (Exception e) {
		   					try { output.close(); } catch (Exception e1) {}
		   					try { input.close(); } catch (Exception e1) {}
		   				}
						}
						//checking if mirror of upload-il
						else if (mirrortype.equals("upload-il")) {
							System.out.println("Trying from upload-il");
							request.setMethod("GET");
		                    request.setUrl(theurl);
		                    request.execute();

		                    String parseurl = request.getResult();
		                    String dllink = helperSubstring(parseurl, "name=\"downloadbtn\" value=\"Click here to download\" onclick='document.location=\"", "\"'");
		                    
		                    //10 seconds wait
		                    Thread.sleep(10000);
		                    
		                    InputStream input = null;
		   				 FileOutputStream output = null;
		   				 
		   				 try {
		   					 
		   					HttpClient client = request.getHttpClient();
		   					HttpResponse getresponse = client.execute(new HttpGet(dllink));
		   					HttpEntity entity = getresponse.getEntity();
		   					
		   					long mirrorLength = entity.getContentLength();
		   					
		   					File downloadDir = new File( cacheDir.toString() + "/applanet/downloads/" + packagename + "/");
		   					downloadDir.mkdirs();
		   					input = entity.getContent();
		   					output = new FileOutputStream( new File( downloadDir, "app.apk" ) );
		   					
		   					byte[] buffer = new byte[1024];
		   					int len;
		   					int totalbuffer = 0;
		   					
		   					while ( ( len = input.read( buffer ) ) > 0 ) {
		   						if ( isCancelled ) {
		   							try { output.close(); } catch (Exception e) {}
		   							try { input.close(); } catch (Exception e) {}
		   							return;
		   						}
		   						output.write( buffer, 0, len );
		   						
		   						totalbuffer+=len;
		   						onProgressUpdate( (int) ( ( ( (double)totalbuffer ) / ( (double)mirrorLength ) ) * 100 ) );
		   					}
		   					
		   					try { output.close(); } catch (Exception e) {}
		   					try { input.close(); } catch (Exception e) {}
		   					downloadsucceeded = checkMD5(new File(cacheDir.toString()+"/applanet/downloads/"+packagename+"/app.apk"), servermd5);
		   				} catch (Exception e) {
		   					try { output.close(); } catch (Exception e1) {}
		   					try { input.close(); } catch (Exception e1) {}
		   				}
						}
						//checking if mirror of speedyshare
						else if (mirrortype.equals("speedyshare")) {
							System.out.println("Trying from speedyshare");	
							request.setMethod("GET");
		                    request.setUrl(theurl);
		                    request.execute();

		                    String parseurl = request.getResult();
		                    String dllink = helperSubstring(parseurl, "<span class=resultlink><a href=\"", "\">");
		                    dllink = "http://www.speedyshare.com"+dllink;
		                    
		                    InputStream input = null;
		   				 FileOutputStream output = null;
		   				 
		   				 try {
		   					 
		   					HttpClient client = request.getHttpClient();
		   					HttpResponse getresponse = client.execute(new HttpGet(dllink));
		   					HttpEntity entity = getresponse.getEntity();
		   					
		   					long mirrorLength = entity.getContentLength();
		   					
		   					File downloadDir = new File( cacheDir.toString() + "/applanet/downloads/" + packagename + "/");
		   					downloadDir.mkdirs();
		   					input = entity.getContent();
		   					output = new FileOutputStream( new File( downloadDir, "app.apk" ) );
		   					
		   					byte[] buffer = new byte[1024];
		   					int len;
		   					int totalbuffer = 0;
		   					
		   					while ( ( len = input.read( buffer ) ) > 0 ) {
		   						if ( isCancelled ) {
		   							try { output.close(); } catch (Exception e) {}
		   							try { input.close(); } catch (Exception e) {}
		   							return;
		   						}
		   						output.write( buffer, 0, len );
		   						
		   						totalbuffer+=len;
		   						onProgressUpdate( (int) ( ( ( (double)totalbuffer ) / ( (double)mirrorLength ) ) * 100 ) );
		   					}
		   					
		   					try { output.close(); } catch (Exception e) {}
		   					try { input.close(); } catch (Exception e) {}
		   					downloadsucceeded = checkMD5(new File(cacheDir.toString()+"/applanet/downloads/"+packagename+"/app.apk"), servermd5);
		   				} catch (Exception e) {
		   					try { output.close(); } catch (Exception e1) {}
		   					try { input.close(); } catch (Exception e1) {}
		   				}
						}
						//checking if mirror of zippyshare
						else if (mirrortype.equals("zippyshare")) {
							System.out.println("Trying from zippyshare");
		                    request.setMethod("GET");
		                    request.setUrl(theurl);
		                    request.execute();
		                    
		                    String parseurl = request.getResult();
		                    String dllink = helperSubstring(parseurl, "<a id=\"dlbutton\" href=\"#\">", "</div>");
		                    dllink = helperSubstring(dllink, "<script type=\"text/javascript\">", "</script>");
		                    dllink = dllink.replace("document.getElementById('dlbutton').href =", "");
		                    
		                    org.mozilla.javascript.Context cx;
		   				 
		   				cx = org.mozilla.javascript.Context.enter();
		   				 
		   				// Turn off optimization (interpreted mode)
		   				cx.setOptimizationLevel(-1);
		   				 
		   				Scriptable scope;
		   				// Initialize the standard objects (Object, Function, etc.) and get the scope used for evaluation
		   				scope = cx.initSafeStandardObjects();
		   				
		   				try {
				   			// Evaluate the script in a scope that reaches no Java classes.
				   			Object result = cx.evaluateString(scope, dllink, "", 0, null);
				   			dllink = result.toString();
		   				} catch (Exception ex) {
		   					dllink = "";
		   				} finally {
		   					org.mozilla.javascript.Context.exit();
		   				}
		                    
		                    dllink = "http://"+helperSubstring(theurl, "http://", "/")+dllink;
		                    
		                    InputStream input = null;
		   				 FileOutputStream output = null;
		   				 
		   				 try {
		   					 
		   					HttpClient client = request.getHttpClient();
		   					HttpResponse getresponse = client.execute(new HttpGet(dllink));
		   					HttpEntity entity = getresponse.getEntity();
		   					
		   					long mirrorLength = entity.getContentLength();
		   					
		   					File downloadDir = new File( cacheDir.toString() + "/applanet/downloads/" + packagename + "/");
		   					downloadDir.mkdirs();
		   					input = entity.getContent();
		   					output = new FileOutputStream( new File( downloadDir, "app.apk" ) );
		   					
		   					byte[] buffer = new byte[1024];
		   					int len;
		   					int totalbuffer = 0;
		   					
		   					while ( ( len = input.read( buffer ) ) > 0 ) {
		   						if ( isCancelled ) {
		   							try { output.close(); } catch (Exception e) {}
		   							try { input.close(); } catch (Exception e) {}
		   							return;
		   						}
		   						output.write( buffer, 0, len );
		   						
		   						totalbuffer+=len;
		   						onProgressUpdate( (int) ( ( ( (double)totalbuffer ) / ( (double)mirrorLength ) ) * 100 ) );
		   					}
		   					
		   					try { output.close(); } catch (Exception e) {}
		   					try { input.close(); } catch (Exception e) {}
		   					downloadsucceeded = checkMD5(new File(cacheDir.toString()+"/applanet/downloads/"+packagename+"/app.apk"), servermd5);
		   				} catch (Exception e) {
		   					try { output.close(); } catch (Exception e1) {}
		   					try { input.close(); } catch (Exception e1) {}
		   				}
						}
					}
				}
				
				//do some downloading if we havnt already
				if (!downloadsucceeded && !isCancelled) {
					//downloading the file
					System.out.println("had to use real download");
					 HttpURLConnection request = (HttpURLConnection) new URL(MainApplication.getInstance().PHONECONNECTION+"?function=getappbyid&id="+appid).openConnection();
					 request.setRequestProperty("applanet", "applanet");
					 request.setRequestMethod("GET");
					 request.setDoOutput(false);
					 request.connect();
					 int contentLength = request.getContentLength();
					 
					 File downloadDir = new File( cacheDir.toString() + "/applanet/downloads/" + packagename + "/");
					 downloadDir.mkdirs();
					 
					 InputStream input = null;
					 FileOutputStream output = null;
					 
					 try {
						input = request.getInputStream();
						 output = new FileOutputStream( new File( downloadDir, "app.apk" ) );
						
						 byte[] buffer = new byte[1024];
						int len;
						int totalbuffer = 0;
						
						while ( ( len = input.read( buffer ) ) > 0 ) {
							if ( isCancelled ) {
								try { output.close(); } catch (Exception e) {}
								try { input.close(); } catch (Exception e) {}
								return;
							}
							output.write( buffer, 0, len );
							
							totalbuffer+=len;
							onProgressUpdate( (int) ( ( ( (double)totalbuffer ) / ( (double)contentLength ) ) * 100 ) );
						}
						
						try { output.close(); } catch (Exception e) {}
						try { input.close(); } catch (Exception e) {}
						downloadsucceeded = checkMD5(new File(cacheDir.toString()+"/applanet/downloads/"+packagename+"/app.apk"), servermd5);
					} catch (Exception e) {
						try { output.close(); } catch (Exception e1) {}
						try { input.close(); } catch (Exception e1) {}
					}
				 }
				 
			 } catch (Exception e) {
				 e.printStackTrace();
				 mNotificationManager.cancel(appid);
				 
				 if (!isCancelled) {
					 notification = new Notification(android.R.drawable.stat_notify_error, null, System.currentTimeMillis());
					 notification.setLatestEventInfo(context,programname,activity.getString(R.string.dialog_asset_download_error_title),contentIntent);
					 mNotificationManager.notify( appid, notification );
				 }
				 
				 isCancelled = true;
			}
			 /** end download asset **/

			 downloadAPK = null;
			 try {
				MainApplication.getInstance().getDownloadAPI().getDownloadLinker().removeDownloadTask(appid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (!isCancelled && downloadsucceeded) {
				 installApk();
			} else if (!isCancelled && !downloadsucceeded) {
				 mNotificationManager.cancel(appid);
				 notification = new Notification(android.R.drawable.stat_notify_error, null, System.currentTimeMillis());
				 notification.setLatestEventInfo(context,programname,activity.getString(R.string.dialog_asset_download_error_title),contentIntent);
				 mNotificationManager.notify( appid, notification );
			}
		}

		public void cancel() {
			isCancelled = true;
			mNotificationManager.cancel(appid);
			downloadAPK = null;
		}
		
		protected void onProgressUpdate(Integer... progress) {
			long newtime = new Date().getTime();
			if ( ( ( currentdate + 5000 ) < newtime ) && progress[0] > 0 && oldprogress != progress[0] ) {
				currentdate = newtime;
				oldprogress = progress[0];
				notification.contentView.setTextViewText(R.id.progress_text, progress[0]+"%");
				notification.contentView.setProgressBar(R.id.progress_bar, 100, progress[0], false);
				mNotificationManager.notify( appid, notification );
			}
		}
	}
	
	private void installApk() {
		 Context context = activity.getApplicationContext();
		 CharSequence contentTitle = programname;
		 CharSequence contentText = activity.getString(R.string.installing);
		 
		 Intent notificationIntent = new Intent(activity, APKInfoPage.class);
		 notificationIntent.putExtra("id", appid);
		 notificationIntent.putExtra("packagename", packagename);
		 notificationIntent.putExtra("programname", programname);
		 notificationIntent.putExtra("realprice", realprice);
		 notificationIntent.putExtra("price", price);
		 notificationIntent.putExtra("versioncode", versioncode);
		 notificationIntent.putExtra("developer", developer);
		 notificationIntent.putExtra("averagerating", averagerating);
		 notificationIntent.putExtra("iconurl", iconurl);
		 notificationIntent.putExtra("fromnotification", true);
		 PendingIntent contentIntent = PendingIntent.getActivity(activity.getApplicationContext(), appid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		 
		 notification.setLatestEventInfo( context, contentTitle, contentText, contentIntent );
		 NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService( Context.NOTIFICATION_SERVICE );
		 mNotificationManager.notify( appid, notification );
		
		 Intent pending = new Intent();
		 pending.setAction(android.content.Intent.ACTION_VIEW);
		 pending.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 
		 if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			 pending.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/applanet/downloads/"+packagename+"/app.apk")), "application/vnd.android.package-archive");
		 } else {
			 File tempfile = createTempPackageFile( new File(MainApplication.getInstance().getCacheDir(), "/applanet/downloads/"+packagename+"/app.apk") );
			 if (tempfile == null) {
				 mNotificationManager.cancel( appid );
				 notification = new Notification(android.R.drawable.stat_notify_error, null, System.currentTimeMillis());
				 notification.setLatestEventInfo(context, contentTitle, activity.getString(R.string.dialog_asset_download_error_title), contentIntent);
				 mNotificationManager.notify( appid, notification );
				 return;
			 }
			 pending.setDataAndType(Uri.fromFile(tempfile), "application/vnd.android.package-archive");
		 }
		     activity.startActivity( pending );
		     
		     mNotificationManager.cancel( appid );
		     notification = new Notification(R.drawable.stat_sys_install_complete, null, System.currentTimeMillis());
		     notification.setLatestEventInfo(context, contentTitle, activity.getString(R.string.done), contentIntent);
		     mNotificationManager.notify( appid, notification );
	}
	
	private File createTempPackageFile(File filePath) {
        File tmpPackageFile = activity.getFileStreamPath("app.apk");
        if (tmpPackageFile == null) {
            return null;
        }
        if (tmpPackageFile.exists()) {
            tmpPackageFile.delete();
        }
        FileOutputStream fos;
        try {
            fos = activity.openFileOutput("app.apk",
                    Context.MODE_WORLD_READABLE);
        } catch (FileNotFoundException e1) {
            return null;
        }
        try {
            fos.close();
            copyFile(filePath, tmpPackageFile);
        } catch (IOException e) {
            tmpPackageFile = null;
        }
        return tmpPackageFile;
    }
	
	private void copyFile(File srcFile, File destFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(destFile);
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
	
	private boolean checkMD5(File checkapk, String servermd5) {
		 
		 if (checkapk.exists()) {
			 try {
				 
				 MessageDigest digest = MessageDigest.getInstance("MD5");
				 InputStream is = null;
				 try {
						is = new FileInputStream(checkapk);
						byte[] buffer = new byte[8192];
						int read = 0;
						
		                while( (read = is.read(buffer)) > 0) {
		                        digest.update(buffer, 0, read);
		                }
		            }
		            finally {
		                try { is.close(); } catch(Exception e) { }
		            }
		            byte[] md5sum = digest.digest();
		            BigInteger bigInt = new BigInteger(1, md5sum);
		            
		            String filemd5 = String.format("%032x", bigInt);
		            System.out.println(filemd5+" & "+servermd5);
		            if (servermd5!=null && !servermd5.equals("") && !servermd5.equals("null") && filemd5.equals(servermd5)) {
		            	return true;
		            }
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
		 }
		 
		 return false;
	 }
	
	public boolean isDownloadRunning() {
		return (downloadAPK!=null);
	}
	
	public void cancelDownloading() {
		
		if (downloadAPK!=null) {
			downloadAPK.cancel();
			downloadAPK = null;
		}
		
		 try {
			MainApplication.getInstance().getDownloadAPI().getDownloadLinker().removeDownloadTask(appid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private String helperSubstring(String thestring, String beginstring, String endstring) {
    	String s = "";
    	try {
    		if ((thestring.indexOf(beginstring)!=-1) && (thestring.indexOf(endstring, thestring.indexOf(beginstring)+beginstring.length())!=-1)) {
    			s = thestring.substring(thestring.indexOf(beginstring)+beginstring.length(), thestring.indexOf(endstring, thestring.indexOf(beginstring)+beginstring.length())).trim();
    		} else
    			s = "";
    	} catch (Exception e) {
    		s = "";
    	}
    	return s;
    }
}
