/*
 * Launches the Cordova web page and, when opened from a push notification, swaps in the page URL
 * carried in the intent's "url" extra, after checking that it points inside the bundled www
 * assets. It then starts PushService so polling for new messages begins whenever the activity is
 * created.
 */
package com.draralin.bluemorning;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Locale;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
	private static final String ASSET_PAGE_BASE = "file:///android_asset/www/";

	private static boolean isAssetPage(String url) {
		if (!url.startsWith(ASSET_PAGE_BASE)) {
			return false;
		}
		String pagePath = url.split("[?#]", 2)[0].toLowerCase(Locale.ROOT);
		return !pagePath.contains("..") && !pagePath.contains("%2e") && !pagePath.contains("\\");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("bluemorning", launchUrl);
		//处理推送信息
		Bundle b = getIntent().getExtras();
		Log.v("bluemorning", "########");
		if(b!=null){
			Log.v("bluemorning", "########1");
			// The pushed URL replaces launchUrl only when it is non-empty and passes isAssetPage;
			// otherwise the default start page loads.
			if(b.getString("url")!=null&&!"".equals(b.getString("url"))&&isAssetPage(b.getString("url"))){
				Log.v("bluemorning", b.getString("url"));
				launchUrl = b.getString("url");
			}
		}
		//启动消息推送服务
		loadUrl(launchUrl);
		Intent mServiceIntent = new Intent(this, PushService.class);
		startService(mServiceIntent);
	}
	@Override  
    protected void onNewIntent(Intent intent) {  
        super.onNewIntent(intent);  
        // 必须要调用这句  
        setIntent(intent);  
    }

}
