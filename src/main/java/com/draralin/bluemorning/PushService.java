/*
 * Runs a background loop that polls a remote endpoint for pending messages and posts each one as a
 * system notification. The loop starts on a worker thread in onCreate, but only if a network
 * connection exists then. Each pass builds a GET URL from the device ID and a sliding time window,
 * reads a JSON body whose "data" array holds maps with "title" and "url", and hands them to
 * notification(). Tapping a notification opens MainActivity with the url prefixed by the asset
 * base. The loop stops once onDestroy sets the shared destroyed flag.
 */
package com.draralin.bluemorning;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PushService extends Service{
	// 全局公用manager
	private NotificationManager mNotificationManager = null;
	// 获取程序的其他信息
	private ApplicationInfo appInfo = null;
	// 获取API KEY值
	private String appKey = "";
	// 设置默认服务远程地址
	private String path = "http://push-server.example/";
	// API交互间隔时间
	@SuppressWarnings("unused")
	private String time = "6000";
	/**
	 * Rises by one per polling pass and by one per posted notification; it serves as both the
	 * notification ID and the PendingIntent request code, so each notification keeps its own
	 * extras under FLAG_UPDATE_CURRENT.
	 */
	int notificationId = 1000000;
	// 自定义通知视图
	RemoteViews contentView = null;
	// 设置终端ID
	String imei = "";
	/**
	 * Together with endTime this forms the time window sent to the server; both stay empty until
	 * the first getData call.
	 */
	String beginTime="";
	String endTime="";
	// 服务销毁后停止拉取
	volatile boolean destroyed = false;
	// 定义IBinder对象
	private final IBinder mBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
		                             int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};
	// 定义一个Handler对象
	Handler handler = new Handler();
	// 定义一个任务：循环拉取推送数据，出错时等待后重新启动线程，服务销毁后停止
	Runnable mTask = new Runnable() {
		
	    // The loop runs on a worker thread, so Thread.sleep and the blocking HTTP call never stall
	    // the main thread.
	    public void run() {
	    				try {
						while(!destroyed) {
								Log.v("bluemorning", "task run!");
								notificationId++;
								// 得到服务推送数据
								String data = getData();
								// Any network, parse or missing-key failure here throws and leaves
								// the loop for the catch below.
								List<Map> list=JSONObject.parseArray(JSONObject.parseObject(data).get("data").toString(),Map.class);
								notification(1, list);
								Thread.sleep(2000);
							}
						} catch (Exception e) {
							System.out.println("出错了1");
							try {
								Thread.sleep(2000);
							} catch (InterruptedException ie) {
							}
							new Thread(mTask).start();
						}
							}
	    
				};
	/**
	 * Returns true only if an active network exists, reports connected, and is in the CONNECTED
	 * state.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				if (info.getState() == NetworkInfo.State.CONNECTED)
					return true;
			}
		}
		return false;
	}
	  @Override
	  @SuppressLint("NewApi")
	  public void onCreate() {
		  Log.v("bluemorning", "onCreate");
		  // With no network at creation, the service stays alive but never starts polling.
		  if(this.isNetworkAvailable(this)){
			  mNotificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			  // 设置终端ID
			  imei = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			  // getDeviceId can return null, and the empty string keeps the literal "null" out of
			  // the request URL.
			  if (imei == null) imei = "";
			  System.out.println("####" + imei);
			  new Thread(mTask).start();
		  }
		  super.onCreate();
	  }
	/**
	 * 获取系统属性
	 * 
	 * @param key
	 * @return
	 */
	private String getAndroidOsSystemProperties(String key) {
		String ret = "";
		try {
			Class<?> systemProperties = Class
			.forName("android.os.SystemProperties");
			//参数类型
			Class<?>[] paramTypes = { String.class };
			Method get = systemProperties.getMethod("get", paramTypes);
			//参数
			Object[] params = { key };
			ret = (String) get.invoke(systemProperties, params);
			if (ret == null) {
				ret = "";
			}
		} catch (Exception e) {
			ret = null;
			System.out.println("出错了1");
		}
		return ret;
	}
	@SuppressLint("NewApi")
	private void notification(int flag,List<Map> list) {
		for(Map map:list){
			CharSequence text = "新消息";
			Notification.Builder nBuilder = new Notification.Builder(this.getApplicationContext());
			nBuilder.setContentTitle(text).setContentText(map.get("title").toString()).setSmallIcon(R.drawable.icon);
			Notification notification  = nBuilder.build();
			notification.defaults = Notification.DEFAULT_SOUND;
			Intent intent = new Intent(this, MainActivity.class);
			Bundle bundle= new Bundle();
			bundle.putString("url",  "file:///android_asset/www/"+map.get("url").toString()); 
			intent.putExtras(bundle);
			  PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId,intent, PendingIntent.FLAG_UPDATE_CURRENT);
			  notification.contentIntent = contentIntent;
			  mNotificationManager.notify(notificationId, notification);
			  notificationId++;
		}
	}

	/**
	 * 获取推送处理方法
	 * 
	 * @return
	 */
	private String getData() {
		// 向服务器请求推送数据
		String data = getHtml(path + "app/getAndroidPush?imei="
		                      + imei+"&beginTime="+beginTime.replaceAll(" ", "%20")+"&endTime="
		                      + endTime.replaceAll(" ", "%20"));
		System.out.println((path + "app/getAndroidPush?imei="
                + imei+"&beginTime="+beginTime.replaceAll(" ", "%20")+"&endTime="
                + endTime.replaceAll(" ", "%20")));
		if(beginTime==null||"".equals(beginTime)){
			beginTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			endTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		}else{
			beginTime = endTime;
			endTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		}
		return data;
	}

	/**
	 * 推送通过API与服务器交互方法
	 * 
	 * @param url
	 * @return
	 */
	public static String getHtml(String url) {
		String result = "";
		BufferedReader in = null;
		try {
			URL realUrl = new URL(url);
			// 打开和URL之间的连接
			URLConnection connection = realUrl.openConnection();
			// 设置通用的请求属性
			connection.setRequestProperty("accept", "*/*");
			connection.setRequestProperty("connection", "Keep-Alive");
			connection.setRequestProperty("user-agent",
			                              "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			// 建立实际的连接
			connection.connect();
			// 获取所有响应头字段
			Map<String, List<String>> map = connection.getHeaderFields();
			// 遍历所有的响应头字段
			for (String key : map.keySet()) {
				System.out.println(key + "--->" + map.get(key));
			}
			// 定义 BufferedReader输入流来读取URL的响应
			in = new BufferedReader(new InputStreamReader(connection
			                                              .getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				result += line;
			}
		} catch (Exception e) {
			System.out.println("发送GET请求出现异常！" + e);
		}
		// 使用finally块来关闭输入流
		finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception ex) {
			}

		}
		return result;
	}
	/**
	 * Splits the URL at '?' and sends the query pairs as a form-encoded POST body instead of in
	 * the URL. A pair without a value, such as "a" in "a&b=1", is sent as "a=". Any failure
	 * returns "{}", so callers always get parseable JSON text.
	 */
	public static String getMessage(String path) {
		String postUrl = path.split("[?]")[0];
        String paramstr = path.split("[?]")[1];
		
		String result = "";
		InputStream inputStream;
		List<NameValuePair> params =new ArrayList<NameValuePair>();
 
	    
        /* 讲参数放入List中 */
		String[] pairs;
		if(paramstr.indexOf("=")!=-1){
			pairs = paramstr.split("&");
			
			for(int m=0;m<pairs.length;m++){
				 NameValuePair param = new BasicNameValuePair(pairs[m].split("=")[0], pairs[m].split("=").length>1?pairs[m].split("=")[1]:"");
		            params.add(param);
			}
		}
        try {
        	
            /* 请求HttpEntity */
        	HttpEntity requestHttpEntity = new UrlEncodedFormEntity(params);
        	
            HttpPost post = new HttpPost(postUrl);
            
            post.setEntity(requestHttpEntity);
            
            HttpClient client = new DefaultHttpClient();
            
            HttpResponse response=client.execute(post);
            
            HttpEntity responsehttpEntity = response.getEntity();
            inputStream=responsehttpEntity.getContent();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line= "";
            while((line=bufferedReader.readLine())!=null){
            	result += line;
            }
            bufferedReader.close();
            client.getConnectionManager().shutdown();
            System.out.println(result);
        }
        catch(Exception e) {
        	result = "{}";
		
        }
        
        return result;
	}
	@Override
	public void onDestroy() {
		// Setting the flag ends the polling loop after its current pass, because the worker thread
		// checks it before each pass.
		destroyed = true;
		if (mNotificationManager != null) {
			mNotificationManager.cancel(1000000);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to this service; it only runs as a started
		// service.
		return null;
	}

}
