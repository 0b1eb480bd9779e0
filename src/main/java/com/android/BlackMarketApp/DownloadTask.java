package com.android.BlackMarketApp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.RemoteViews;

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
import java.util.Observable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.mozilla.javascript.Scriptable;

public class DownloadTask extends Observable {

    private Application activity;
    private Notification notification;
    private DownloadFilesTask downloadAPK;

    private String packagename;
    private String programname;
    private String realprice;
    private String price;
    private int appid;
    private int versioncode;
    private String developer;
    private float averagerating;
    private String iconurl;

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
        addObserver(MainApplication.getInstance());
    }

    public void startDownload() {
        if (downloadAPK == null) {
            downloadAPK = new DownloadFilesTask();
            downloadAPK.setPriority(Thread.MIN_PRIORITY);
            downloadAPK.start();
        }
    }

    private class DownloadFilesTask extends Thread {
        private NotificationManager mNotificationManager;
        private long currentdate;
        private PendingIntent contentIntent;
        private volatile boolean isCancelled;
        private int oldprogress;

        public DownloadFilesTask() {
            super();
            mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            currentdate = new Date().getTime();
            isCancelled = false;
            oldprogress = 0;
        }

        @Override
        public void run() {
            notification = new Notification(android.R.drawable.stat_sys_download, null, System.currentTimeMillis());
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

            Context context = activity.getApplicationContext();
            boolean downloadsucceeded = false;
            InputStream in = null;
            FileOutputStream fos = null;
            try {
                File cacheDir;
                if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
                    cacheDir = Environment.getExternalStorageDirectory();
                }
                else {
                    cacheDir = MainApplication.getInstance().getCacheDir();
                }

                String servermd5 = "";
                try {
                    sfClient client = sfClient.getNewInstance();
                    sfRequest req = client.createRequest();
                    req.setUrl(MainApplication.getInstance().PHONECONNECTION);
                    req.setMethod("NEWGET");
                    req.addParam("function", "getmd5");
                    req.addParam("id", String.valueOf(appid));

                    req.execute();

                    servermd5 = req.getResult().trim();
                }
                catch (Exception ex) {
                }
                downloadsucceeded = checkMD5(new File(cacheDir + "/applanet/downloads/" + packagename + "/app.apk"), servermd5);

                //Check Mirrors
                if (!downloadsucceeded && !isCancelled) {
                    sfClient client = sfClient.getNewInstance();
                    sfRequest req = client.createRequest();
                    req.setUrl(MainApplication.getInstance().PHONECONNECTION);
                    req.setMethod("NEWGET");
                    req.addParam("function", "getfilemirror");
                    req.addParam("id", String.valueOf(appid));

                    req.execute();

                    String themirrors = req.getResult().trim();

                    JSONObject myjsonobject = new JSONObject(themirrors);

                    String mirrortype = null;
                    String theurl = null;
                    try {
                        mirrortype = myjsonobject.getString("locationtype");
                        theurl = myjsonobject.getString("url");
                    }
                    catch (Exception ex) {
                    }

                    if (mirrortype != null && !mirrortype.equals("") && theurl != null && !theurl.equals("")) {
                        System.out.println("got to mirror check");
                        if (mirrortype.equals("filesavr")) {
                            System.out.println("Trying from filesavr");
                            req.setMethod("GET");
                            req.setUrl(theurl);
                            req.execute();
                            in = null;
                            fos = null;
                            try {
                                HttpGet dlget = new HttpGet("http://www.filesavr.com/download/do_download");

                                HttpResponse dlresponse = req.getHttpClient().execute(dlget);
                                HttpEntity dlentity = dlresponse.getEntity();

                                long mirrorLength = dlentity.getContentLength();
                                File mirrorDir = new File(cacheDir + "/applanet/downloads/" + packagename + "/");
                                mirrorDir.mkdirs();

                                in = dlentity.getContent();
                                fos = new FileOutputStream(new File(mirrorDir, "app.apk"));
                                byte[] buffer = new byte[1024];
                                int len = 0;
                                int totalbuffer = 0;
                                while ((len = in.read(buffer)) > 0) {
                                    if (isCancelled) {
                                        try {
                                            fos.close();
                                        }
                                        catch (Exception ex) {
                                        }
                                        try {
                                            in.close();
                                        }
                                        catch (Exception ex) {
                                        }
                                        return;
                                    }

                                    fos.write(buffer, 0, len);
                                    totalbuffer += len;

                                    onProgressUpdate((int) (((double) totalbuffer / (double) mirrorLength) * 100.0));
                                }
                                try {
                                    fos.close();
                                }
                                catch (Exception ex) {
                                }
                                try {
                                    in.close();
                                }
                                catch (Exception ex) {
                                }

                                downloadsucceeded = checkMD5(new File(cacheDir + "/applanet/downloads/" + packagename + "/app.apk"), servermd5);
                            }
                            catch (Exception ex) {
                                try {
                                    fos.close();
                                }
                                catch (Exception ex2) {
                                }
                                try {
                                    in.close();
                                }
                                catch (Exception ex2) {
                                }
                            }
                        }
                        else if (mirrortype.equals("filezzz")) {
                            System.out.println("Trying from filezzz");
                            req.setMethod("GET");
                            req.setUrl(theurl);
                            req.execute();

                            String parseurl = req.getResult();
                            String dllink = helperSubstring(parseurl, "<div class=\"fast_btn\">", "</div>");
                            dllink = helperSubstring(dllink, "<a href=\"", "\">");

                            in = null;
                            fos = null;
                            try {
                                HttpGet dlget = new HttpGet(dllink);

                                HttpResponse dlresponse = req.getHttpClient().execute(dlget);
                                HttpEntity dlentity = dlresponse.getEntity();

                                long mirrorLength = dlentity.getContentLength();
                                File mirrorDir = new File(cacheDir + "/applanet/downloads/" + packagename + "/");
                                mirrorDir.mkdirs();

                                in = dlentity.getContent();
                                fos = new FileOutputStream(new File(mirrorDir, "app.apk"));
                                byte[] buffer = new byte[1024];
                                int len = 0;
                                int totalbuffer = 0;
                                while ((len = in.read(buffer)) > 0) {
                                    if (isCancelled) {
                                        try {
                                            fos.close();
                                        }
                                        catch (Exception ex) {
                                        }
                                        try {
                                            in.close();
                                        }
                                        catch (Exception ex) {
                                        }
                                        return;
                                    }

                                    fos.write(buffer, 0, len);
                                    totalbuffer += len;

                                    onProgressUpdate((int) (((double) totalbuffer / (double) mirrorLength) * 100.0));
                                }
                                try {
                                    fos.close();
                                }
                                catch (Exception ex) {
                                }
                                try {
                                    in.close();
                                }
                                catch (Exception ex) {
                                }

                                downloadsucceeded = checkMD5(new File(cacheDir + "/applanet/downloads/" + packagename + "/app.apk"), servermd5);
                            }
                            catch (Exception ex) {
                                try {
                                    fos.close();
                                }
                                catch (Exception ex2) {
                                }
                                try {
                                    in.close();
                                }
                                catch (Exception ex2) {
                                }
                            }
                        }
                        else if (mirrortype.equals("yourfilelink")) {
                            System.out.println("Trying from yourfilelink");
                            req.setMethod("GET");
                            req.setUrl(theurl);
                            req.execute();
                            req.setUrl(theurl + "&dv=1");
                            req.execute();

                            String parseurl = req.getResult();
                            String dllink = helperSubstring(parseurl, "<input type=\"hidden\" name=\"fid\" value=\"", "\">");

                            in = null;
                            fos = null;
                            try {
                                HttpPost thepost = new HttpPost("http://www.yourfilelink.com/userfiles/direct.php");
                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                                nameValuePairs.add(new BasicNameValuePair("fid", dllink));
                                thepost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                                HttpResponse dlresponse = req.getHttpClient().execute(thepost);
                                HttpEntity dlentity = dlresponse.getEntity();

                                long mirrorLength = dlentity.getContentLength();
                                File mirrorDir = new File(cacheDir + "/applanet/downloads/" + packagename + "/");
                                mirrorDir.mkdirs();

                                in = dlentity.getContent();
                                fos = new FileOutputStream(new File(mirrorDir, "app.apk"));
                                byte[] buffer = new byte[1024];
                                int len = 0;
                                int totalbuffer = 0;
                                while ((len = in.read(buffer)) > 0) {
                                    if (isCancelled) {
                                        try {
                                            fos.close();
                                        }
                                        catch (Exception ex) {
                                        }
                                        try {
                                            in.close();
                                        }
                                        catch (Exception ex) {
                                        }
                                        return;
                                    }

                                    fos.write(buffer, 0, len);
                                    totalbuffer += len;

                                    onProgressUpdate((int) (((double) totalbuffer / (double) mirrorLength) * 100.0));
                                }
                                try {
                                    fos.close();
                                }
                                catch (Exception ex) {
                                }
                                try {
                                    in.close();
                                }
                                catch (Exception ex) {
                                }

                                downloadsucceeded = checkMD5(new File(cacheDir + "/applanet/downloads/" + packagename + "/app.apk"), servermd5);
                            }
                            catch (Exception ex) {
                                try {
                                    fos.close();
                                }
                                catch (Exception ex2) {
                                }
                                try {
                                    in.close();
                                }
                                catch (Exception ex2) {
                                }
                            }
                        }
                        else if (mirrortype.equals("twoshared")) {
                            System.out.println("Trying from twoshared");
                            req.setMethod("GET");
                            req.setUrl(theurl);
                            req.execute();

                            String parseurl = req.getResult();
                            String dllink = helperSubstring(parseurl, "window.location ='", "';");

                            in = null;
                            fos = null;
                            try {
                                HttpGet dlget = new HttpGet(dllink);

                                HttpResponse dlresponse = req.getHttpClient().execute(dlget);
                                HttpEntity dlentity = dlresponse.getEntity();

                                long mirrorLength = dlentity.getContentLength();
                                File mirrorDir = new File(cacheDir + "/applanet/downloads/" + packagename + "/");
                                mirrorDir.mkdirs();

                                in = dlentity.getContent();
                                fos = new FileOutputStream(new File(mirrorDir, "app.apk"));
                                byte[] buffer = new byte[1024];
                                int len = 0;
                                int totalbuffer = 0;
                                while ((len = in.read(buffer)) > 0) {
                                    if (isCancelled) {
                                        try {
                                            fos.close();
                                        }
                                        catch (Exception ex) {
                                        }
                                        try {
                                            in.close();
                                        }
                                        catch (Exception ex) {
                                        }
                                        return;
                                    }

                                    fos.write(buffer, 0, len);
                                    totalbuffer += len;

                                    onProgressUpdate((int) (((double) totalbuffer / (double) mirrorLength) * 100.0));
                                }
                                try {
                                    fos.close();
                                }
                                catch (Exception ex) {
                                }
                                try {
                                    in.close();
                                }
                                catch (Exception ex) {
                                }

                                downloadsucceeded = checkMD5(new File(cacheDir + "/applanet/downloads/" + packagename + "/app.apk"), servermd5);
                            }
                            catch (Exception ex) {
                                try {
                                    fos.close();
                                }
                                catch (Exception ex2) {
                                }
                                try {
                                    in.close();
                                }
                                catch (Exception ex2) {
                                }
                            }
                        }
                        else if (mirrortype.equals("usershare")) {
                            System.out.println("Trying from usershare");
                            req.setMethod("GET");
                            req.setUrl(theurl);
                            req.execute();

                            String parseurl = req.getResult();
                            String dllink = helperSubstring(parseurl, "<br><br><br><br><br><br><br>", "<img src=\"/images/download_btn.jpg\"  border=0>");
                            dllink = helperSubstring(dllink, "<a href=\"", "\">");

                            in = null;
                            fos = null;
                            try {
                                HttpGet dlget = new HttpGet(dllink);

                                HttpResponse dlresponse = req.getHttpClient().execute(dlget);
                                HttpEntity dlentity = dlresponse.getEntity();

                                long mirrorLength = dlentity.getContentLength();
                                File mirrorDir = new File(cacheDir + "/applanet/downloads/" + packagename + "/");
                                mirrorDir.mkdirs();

                                in = dlentity.getContent();
                                fos = new FileOutputStream(new File(mirrorDir, "app.apk"));
                                byte[] buffer = new byte[1024];
                                int len = 0;
                                int totalbuffer = 0;
                                while ((len = in.read(buffer)) > 0) {
                                    if (isCancelled) {
                                        try {
                                            fos.close();
                                        }
                                        catch (Exception ex) {
                                        }
                                        try {
                                            in.close();
                                        }
                                        catch (Exception ex) {
                                        }
                                        return;
                                    }

                                    fos.write(buffer, 0, len);
                                    totalbuffer += len;

                                    onProgressUpdate((int) (((double) totalbuffer / (double) mirrorLength) * 100.0));
                                }
                                try {
                                    fos.close();
                                }
                                catch (Exception ex) {
                                }
                                try {
                                    in.close();
                                }
                                catch (Exception ex) {
                                }

                                downloadsucceeded = checkMD5(new File(cacheDir + "/applanet/downloads/" + packagename + "/app.apk"), servermd5);
                            }
                            catch (Exception ex) {
                                try {
                                    fos.close();
                                }
                                catch (Exception ex2) {
                                }
                                try {
                                    in.close();
                                }
                                catch (Exception ex2) {
                                }
                            }
                        }
                        else if (mirrortype.equals("upload-il")) {
                            System.out.println("Trying from upload-il");
                            req.setMethod("GET");
                            req.setUrl(theurl);
                            req.execute();

                            String parseurl = req.getResult();
                            String dllink = helperSubstring(parseurl, "name=\"downloadbtn\" value=\"Click here to download\" onclick='document.location=\"", "\"'");

                            Thread.sleep(10000);

                            in = null;
                            fos = null;
                            try {
                                HttpGet dlget = new HttpGet(dllink);

                                HttpResponse dlresponse = req.getHttpClient().execute(dlget);
                                HttpEntity dlentity = dlresponse.getEntity();

                                long mirrorLength = dlentity.getContentLength();
                                File mirrorDir = new File(cacheDir + "/applanet/downloads/" + packagename + "/");
                                mirrorDir.mkdirs();

                                in = dlentity.getContent();
                                fos = new FileOutputStream(new File(mirrorDir, "app.apk"));
                                byte[] buffer = new byte[1024];
                                int len = 0;
                                int totalbuffer = 0;
                                while ((len = in.read(buffer)) > 0) {
                                    if (isCancelled) {
                                        try {
                                            fos.close();
                                        }
                                        catch (Exception ex) {
                                        }
                                        try {
                                            in.close();
                                        }
                                        catch (Exception ex) {
                                        }
                                        return;
                                    }

                                    fos.write(buffer, 0, len);
                                    totalbuffer += len;

                                    onProgressUpdate((int) (((double) totalbuffer / (double) mirrorLength) * 100.0));
                                }
                                try {
                                    fos.close();
                                }
                                catch (Exception ex) {
                                }
                                try {
                                    in.close();
                                }
                                catch (Exception ex) {
                                }

                                downloadsucceeded = checkMD5(new File(cacheDir + "/applanet/downloads/" + packagename + "/app.apk"), servermd5);
                            }
                            catch (Exception ex) {
                                try {
                                    fos.close();
                                }
                                catch (Exception ex2) {
                                }
                                try {
                                    in.close();
                                }
                                catch (Exception ex2) {
                                }
                            }
                        }
                        else if (mirrortype.equals("speedyshare")) {
                            System.out.println("Trying from speedyshare");
                            req.setMethod("GET");
                            req.setUrl(theurl);
                            req.execute();

                            String parseurl = req.getResult();
                            String dllink = helperSubstring(parseurl, "<span class=resultlink><a href=\"", "\">");
                            dllink = "http://www.speedyshare.com" + dllink;

                            in = null;
                            fos = null;
                            try {
                                HttpGet dlget = new HttpGet(dllink);

                                HttpResponse dlresponse = req.getHttpClient().execute(dlget);
                                HttpEntity dlentity = dlresponse.getEntity();

                                long mirrorLength = dlentity.getContentLength();
                                File mirrorDir = new File(cacheDir + "/applanet/downloads/" + packagename + "/");
                                mirrorDir.mkdirs();

                                in = dlentity.getContent();
                                fos = new FileOutputStream(new File(mirrorDir, "app.apk"));
                                byte[] buffer = new byte[1024];
                                int len = 0;
                                int totalbuffer = 0;
                                while ((len = in.read(buffer)) > 0) {
                                    if (isCancelled) {
                                        try {
                                            fos.close();
                                        }
                                        catch (Exception ex) {
                                        }
                                        try {
                                            in.close();
                                        }
                                        catch (Exception ex) {
                                        }
                                        return;
                                    }

                                    fos.write(buffer, 0, len);
                                    totalbuffer += len;

                                    onProgressUpdate((int) (((double) totalbuffer / (double) mirrorLength) * 100.0));
                                }
                                try {
                                    fos.close();
                                }
                                catch (Exception ex) {
                                }
                                try {
                                    in.close();
                                }
                                catch (Exception ex) {
                                }

                                downloadsucceeded = checkMD5(new File(cacheDir + "/applanet/downloads/" + packagename + "/app.apk"), servermd5);
                            }
                            catch (Exception ex) {
                                try {
                                    fos.close();
                                }
                                catch (Exception ex2) {
                                }
                                try {
                                    in.close();
                                }
                                catch (Exception ex2) {
                                }
                            }
                        }
                        else if (mirrortype.equals("zippyshare")) {
                            System.out.println("Trying from zippyshare");
                            req.setMethod("GET");
                            req.setUrl(theurl);
                            req.execute();

                            String parseurl = req.getResult();
                            String dllink = helperSubstring(parseurl, "<a id=\"dlbutton\" href=\"#\">", "</div>");
                            dllink = helperSubstring(dllink, "<script type=\"text/javascript\">", "</script>");
                            dllink = dllink.replace("document.getElementById('dlbutton').href =", "");
                            org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
                            cx.setOptimizationLevel(-1);
                            Scriptable scope = cx.initSafeStandardObjects();
                            try {
                                dllink = cx.evaluateString(scope, dllink, "", 0, null).toString();
                            }
                            catch (Exception ex) {
                                dllink = "";
                            }
                            finally {
                                org.mozilla.javascript.Context.exit();
                            }

                            dllink = "http://" + helperSubstring(theurl, "http://", "/") + dllink;

                            in = null;
                            fos = null;
                            try {
                                HttpGet dlget = new HttpGet(dllink);

                                HttpResponse dlresponse = req.getHttpClient().execute(dlget);
                                HttpEntity dlentity = dlresponse.getEntity();

                                long mirrorLength = dlentity.getContentLength();
                                File mirrorDir = new File(cacheDir + "/applanet/downloads/" + packagename + "/");
                                mirrorDir.mkdirs();

                                in = dlentity.getContent();
                                fos = new FileOutputStream(new File(mirrorDir, "app.apk"));
                                byte[] buffer = new byte[1024];
                                int len = 0;
                                int totalbuffer = 0;
                                while ((len = in.read(buffer)) > 0) {
                                    if (isCancelled) {
                                        try {
                                            fos.close();
                                        }
                                        catch (Exception ex) {
                                        }
                                        try {
                                            in.close();
                                        }
                                        catch (Exception ex) {
                                        }
                                        return;
                                    }

                                    fos.write(buffer, 0, len);
                                    totalbuffer += len;

                                    onProgressUpdate((int) (((double) totalbuffer / (double) mirrorLength) * 100.0));
                                }
                                try {
                                    fos.close();
                                }
                                catch (Exception ex) {
                                }
                                try {
                                    in.close();
                                }
                                catch (Exception ex) {
                                }

                                downloadsucceeded = checkMD5(new File(cacheDir + "/applanet/downloads/" + packagename + "/app.apk"), servermd5);
                            }
                            catch (Exception ex) {
                                try {
                                    fos.close();
                                }
                                catch (Exception ex2) {
                                }
                                try {
                                    in.close();
                                }
                                catch (Exception ex2) {
                                }
                            }
                        }
                    }
                }

                if (!downloadsucceeded && !isCancelled) {
                    System.out.println("had to use real download");

                    URL downloaderurl = new URL(MainApplication.getInstance().PHONECONNECTION + "?function=getappbyid&id=" + appid);
                    final HttpURLConnection connection = (HttpURLConnection) downloaderurl.openConnection();
                    connection.setRequestProperty("applanet", "applanet");
                    connection.setRequestMethod("GET");
                    connection.setDoOutput(false);
                    connection.connect();
                    final int contentlength = connection.getContentLength();

                    File thefile = new File(cacheDir + "/applanet/downloads/" + packagename + "/");
                    thefile.mkdirs();
                    in = null;
                    fos = null;
                    try {
                        in = connection.getInputStream();
                        fos = new FileOutputStream(new File(thefile, "app.apk"));
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        int totalbuffer = 0;
                        while ((len = in.read(buffer)) > 0) {
                            if (isCancelled) {
                                try {
                                    fos.close();
                                }
                                catch (Exception ex) {
                                }
                                try {
                                    in.close();
                                }
                                catch (Exception ex) {
                                }
                                return;
                            }

                            fos.write(buffer, 0, len);
                            totalbuffer += len;

                            onProgressUpdate((int) (((double) totalbuffer / (double) contentlength) * 100.0));
                        }
                        try {
                            fos.close();
                        }
                        catch (Exception ex) {
                        }
                        try {
                            in.close();
                        }
                        catch (Exception ex) {
                        }

                        downloadsucceeded = checkMD5(new File(cacheDir + "/applanet/downloads/" + packagename + "/app.apk"), servermd5);
                    }
                    catch (Exception ex) {
                        try {
                            fos.close();
                        }
                        catch (Exception ex2) {
                        }
                        try {
                            in.close();
                        }
                        catch (Exception ex2) {
                        }
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                mNotificationManager.cancel(appid);
                if (!isCancelled) {
                    notification = new Notification(android.R.drawable.stat_notify_error, null, System.currentTimeMillis());
                    notification.setLatestEventInfo(context, programname, activity.getString(R.string.dialog_asset_download_error_title), contentIntent);
                    mNotificationManager.notify(appid, notification);
                }
                isCancelled = true;
            }

            downloadAPK = null;
            MainApplication.getInstance().removeDownloadTask(appid);
            if (!isCancelled && downloadsucceeded) {
                installApk();
                setChanged();
                notifyObservers();
            }
            else if (!isCancelled && !downloadsucceeded) {
                mNotificationManager.cancel(appid);
                notification = new Notification(android.R.drawable.stat_notify_error, null, System.currentTimeMillis());
                notification.setLatestEventInfo(context, programname, activity.getString(R.string.dialog_asset_download_error_title), contentIntent);
                mNotificationManager.notify(appid, notification);
                setChanged();
                notifyObservers();
            }
            else {
                setChanged();
                notifyObservers();
            }
        }

        public void cancel() {
            isCancelled = true;
            mNotificationManager.cancel(appid);
            downloadAPK = null;
        }

        protected void onProgressUpdate(Integer... progress) {
            long newtime = new Date().getTime();
            if (((currentdate + 5000) < newtime) && (progress[0] > 0) && (oldprogress != progress[0])) {
                currentdate = newtime;
                oldprogress = progress[0];

                notification.contentView.setTextViewText(R.id.progress_text, progress[0] + "%");
                notification.contentView.setProgressBar(R.id.progress_bar, 100, progress[0], false);
                mNotificationManager.notify(appid, notification);
            }
        }
    }

    private void installApk() {
        CharSequence title = programname;
        CharSequence text = activity.getString(R.string.installing);
        Context context = activity.getApplicationContext();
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
        notification.setLatestEventInfo(context, title, text, contentIntent);
        NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(appid, notification);

        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/applanet/downloads/" + packagename + "/app.apk")), "application/vnd.android.package-archive");
        }
        else {
            File tempfile = createTempPackageFile(new File(MainApplication.getInstance().getCacheDir(), "/applanet/downloads/" + packagename + "/app.apk"));
            if (tempfile == null) {
                mNotificationManager.cancel(appid);
                notification = new Notification(android.R.drawable.stat_notify_error, null, System.currentTimeMillis());
                notification.setLatestEventInfo(context, title, activity.getString(R.string.dialog_asset_download_error_title), contentIntent);
                mNotificationManager.notify(appid, notification);
                return;
            }
            intent.setDataAndType(Uri.fromFile(tempfile), "application/vnd.android.package-archive");
        }
        activity.startActivity(intent);

        mNotificationManager.cancel(appid);

        notification = new Notification(R.drawable.stat_sys_install_complete, null, System.currentTimeMillis());
        notification.setLatestEventInfo(context, title, activity.getString(R.string.done), contentIntent);
        mNotificationManager.notify(appid, notification);
    }

    private File createTempPackageFile(File filePath) {
        File tmpPackageFile = activity.getFileStreamPath("app.apk");
        if (tmpPackageFile == null) {
            return null;
        }

        if (tmpPackageFile.exists()) {
            tmpPackageFile.delete();
        }

        OutputStream out = null;
        try {
            out = activity.openFileOutput("app.apk", Context.MODE_WORLD_READABLE);
        }
        catch (FileNotFoundException e) {
            return null;
        }

        try {
            out.close();

            copyFile(filePath, tmpPackageFile);
        }
        catch (IOException e) {
            return null;
        }
        return tmpPackageFile;
    }

    private void copyFile(File fromFile, File toFile) throws IOException {
        FileInputStream from = null;
        FileOutputStream to = null;
        try {
            from = new FileInputStream(fromFile);
            to = new FileOutputStream(toFile);
            byte[] buffer = new byte[4096];
            int bytesRead;

            while ((bytesRead = from.read(buffer)) != -1)
                to.write(buffer, 0, bytesRead);
        }
        finally {
            if (from != null) {
                try {
                    from.close();
                }
                catch (IOException e) {
                }
            }
            if (to != null) {
                try {
                    to.close();
                }
                catch (IOException e) {
                }
            }
        }
    }

    private boolean checkMD5(File checkapk, String servermd5) {
        if (checkapk.exists()) {
            try {
                MessageDigest digester = MessageDigest.getInstance("MD5");
                InputStream is = null;
                try {
                    is = new FileInputStream(checkapk);
                    byte[] buffer = new byte[8192];
                    int read = 0;
                    while ((read = is.read(buffer)) > 0) {
                        digester.update(buffer, 0, read);
                    }
                }
                finally {
                    try {
                        is.close();
                    }
                    catch (Exception ex) {
                    }
                }

                byte[] md5sum = digester.digest();
                BigInteger bigInt = new BigInteger(1, md5sum);
                String filemd5 = String.format("%032x", bigInt);

                System.out.println(filemd5 + " & " + servermd5);
                if (servermd5 != null && !servermd5.equals("") && !servermd5.equals("null") && filemd5.equals(servermd5))
                    return true;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    private String helperSubstring(String thestring, String beginstring, String endstring) {
        String s = "";
        try {
            if (thestring.indexOf(beginstring) != -1 && thestring.indexOf(endstring, thestring.indexOf(beginstring) + beginstring.length()) != -1)
                s = thestring.substring(thestring.indexOf(beginstring) + beginstring.length(), thestring.indexOf(endstring, thestring.indexOf(beginstring) + beginstring.length())).trim();
        }
        catch (Exception ex) {
        }

        return s;
    }

    public boolean isDownloadRunning() {
        return downloadAPK != null;
    }
    
    public void cancelDownloading() {
        if (downloadAPK != null) {
            downloadAPK.cancel();
            downloadAPK = null;
        }
        MainApplication.getInstance().removeDownloadTask(appid);
    }
}
