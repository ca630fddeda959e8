/*
 * Shows a full-screen panel dialog that lists the activities able to receive a plain-text
 * ACTION_SEND, two apps per column, and sends a share message to whichever app the user taps. The
 * constructor parses the JSON configuration and builds the background, close button, title and
 * optional scaling, then calls loadAppListView. loadAppListView calls loadAllShareableApp to query
 * the package manager, rank the results and fill mShareAppList, then inflates one item view per
 * pair. A click on the close button dismisses the dialog, and a click on an app button hands the
 * AppInfo in its tag to shareToApp. mJsonObj is set once in the constructor and read again on
 * every share.
 */
package com.lorvorix.ext;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hg.es.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the close button and for every app button, so onClick tells
 * them apart by view id and tag.
 */
public class ShareAppListDialog extends Dialog implements android.view.View.OnClickListener{

	private Context mContext;
	/**
	 * Filled by loadAllShareableApp and sorted by descending priority; it is never cleared, so
	 * entries accumulate if loading runs again.
	 */
	private List<AppInfo> mShareAppList= new ArrayList<AppInfo>() ;
	/**
	 * Outer background container; the constructor scales its layout params and loadAppListView
	 * asks it to re-lay-out after items are added.
	 */
	private LinearLayout mWidget;
	/**
	 * Receives one inflated item view per pair of apps.
	 */
	private LinearLayout mdlg_list_layout;
	
	/**
	 * Stays null when the string is not valid JSON, because the parse exception is only logged.
	 */
	private JSONObject mJsonObj;
	/**
	 * Null when the font asset cannot be loaded; every use checks for that.
	 */
	private Typeface mCustomFont;
	
 
	public ShareAppListDialog(Context context, String json) {
		super(context, android.R.style.Theme_Panel);
		mContext = context;
		
		try {
			JSONObject obj = new JSONObject(json);
			mJsonObj = obj;
	        
		} catch (JSONException e) {
			e.printStackTrace();
			
		}	
        // requestWindowFeature must be called before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);         //去除标题
        setCancelable(true); 
        // Only from API 19 up, hides the navigation and status bars on this dialog's own window.
        if(isAvaiableHideBarUI())
        	setSystemUIVisible(false);
		setContentView(R.layout.share_app_list_view);
		
		
		mWidget = (LinearLayout) findViewById(R.id.dlg_bg);
		// Null when the asset cannot be read; the background is then left empty.
		Drawable ui_bg_drawable = getDrawableFromAssets("ccbResources/ccbpng_ui_bg.png");
		try
		{
			// setBackground exists from API 16, and older versions use setBackgroundDrawable. Any
			// Error thrown while setting it falls back to the framework's light background color.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				mWidget.setBackground(ui_bg_drawable);
			}else
			{
				mWidget.setBackgroundDrawable(ui_bg_drawable);
			}
		}catch(Error e)
        {
        	mWidget.setBackgroundResource(android.R.color.background_light);
        }
		
		// Captured before scaling, so the width and height read here are the ones from the layout
		// XML, multiplied later by scale.
		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) mWidget.getLayoutParams();
					
		
		mdlg_list_layout = (LinearLayout)findViewById(R.id.dlg_list_content);
		try{
			mCustomFont=Typeface.createFromAsset(mContext.getAssets(),"Benguiat Bk BT.ttf");
		}catch(Throwable t){
			
		}
		
		TextView titleView = (TextView) findViewById(R.id.dlg_title);
		
		ImageButton btn_close = (ImageButton) this.findViewById(R.id.btn_close);
		
		// The pressed state uses the _d image and every other state, including the empty catch-all
		// set, uses the normal image. Order matters because StateListDrawable picks the first
		// state set that matches.
		StateListDrawable btn_state_drawable = new StateListDrawable();
		
		Drawable normal = getDrawableFromAssets("ccbResources/android_btn_close.png");
		
		Drawable pressed = getDrawableFromAssets("ccbResources/android_btn_close_d.png");
		
		btn_state_drawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, pressed);
		btn_state_drawable.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused },  normal);
		btn_state_drawable.addState(new int[] { android.R.attr.state_enabled }, normal);
		btn_state_drawable.addState(new int[] { android.R.attr.state_focused }, normal);
		btn_state_drawable.addState(new int[] { android.R.attr.state_window_focused }, normal);
		btn_state_drawable.addState(new int[] { }, normal);
		
		try
		{
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				btn_close.setBackground(btn_state_drawable);
			} else {
				btn_close.setBackgroundDrawable(btn_state_drawable);
			}
		}catch(Error e)
		{
			
		}
		btn_close.setOnClickListener(this);
		
		// A missing title throws before the scale block, so the panel keeps its XML size; the
		// catch only logs, and the app list still loads afterwards.
		try {
			String title = mJsonObj.getString("title");
			
			// The custom font is applied only for languages other than Chinese.
			String strLang = Locale.getDefault().getLanguage();
			if(!strLang.equals("zh"))
			{
				if(mCustomFont!=null)
					titleView.setTypeface(mCustomFont);	
			}
			
			titleView.setText(title);
			
			if(mJsonObj.has("scale")) {
				float ui_scale = (float) mJsonObj.getDouble("scale");
				float bgpng_scale = 1.0f;
				
				float scale;
				DisplayMetrics dm = new DisplayMetrics();
				((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
				
				// Below 960 px wide the panel keeps its XML size (scale 1), and only the close
				// button is scaled by ui_scale and pinned with fixed margins.
				if(dm.widthPixels < 960){
					// narrow screen: keep the background at its original size
					scale = bgpng_scale;
					
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						btn_close.setScaleX(ui_scale);
						btn_close.setScaleY(ui_scale);
					} else {
						btn_close.setScaleType(ImageView.ScaleType.FIT_XY);
					}
					
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) btn_close.getLayoutParams();
					rlp.topMargin = -22;
					rlp.rightMargin = 0;
	            	btn_close.setLayoutParams(rlp);
				} else {

					/* wider screen: scale the background
					 * Android bgpng scale factor = scale factor * 2 / density
					 */
					scale = ui_scale * bgpng_scale * 2 / dm.scaledDensity;
					
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						btn_close.setScaleX(ui_scale);
						btn_close.setScaleY(ui_scale);
					} else {
						btn_close.setScaleType(ImageView.ScaleType.FIT_XY);
					}
					
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) btn_close.getLayoutParams();
					// Margins shrink only on screens denser than 2; for example, ui_scale 1.5 with
					// scaledDensity 4 gives middleScale 0.75, so a 20 px margin becomes 15.
					if(dm.scaledDensity > 2)
					{
						float middleScale = 2*ui_scale/dm.scaledDensity;
						
						rlp.topMargin = (int) (rlp.topMargin * middleScale);
						rlp.rightMargin = (int) (rlp.rightMargin * middleScale);
		            	btn_close.setLayoutParams(rlp);
					}
				}
					
				// Example: ui_scale 1.5 on a wide screen with scaledDensity 3 gives scale
				// 1.5*1*2/3 = 1.0, and with scaledDensity 2 it gives 1.5. The int cast truncates,
				// so 301*1.5 = 451.5 becomes 451.
				flp.width = (int) (flp.width * scale);
				flp.height = (int) (flp.height * scale);
				mWidget.setLayoutParams(flp);
				mWidget.requestLayout();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs last because it needs mdlg_list_layout and mCustomFont, both set above.
		loadAppListView();
	}

	/**
	 * Walks the sorted list two at a time, and each step builds one item view with app i on top
	 * and app i+1 below. For 5 apps, i takes 0, 2 and 4, and the last view has no bottom app. The
	 * first view gets no left margin; later ones get 8 on both sides.
	 */
	void loadAppListView(){
		loadAllShareableApp();
		for(int i=0;i < mShareAppList.size();i+=2){
			AppInfo app1 = mShareAppList.get(i);
			AppInfo app2 = null;
			if(mShareAppList.size() > i+1)
				app2 = mShareAppList.get(i+1);
			View itemView = praseAppItemView(app1 , app2);
			LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			if(i==0)
				lp.setMargins(0, 0, 8, 10);
			else
				lp.setMargins(8, 0, 8, 10);
			lp.gravity=Gravity.CENTER_VERTICAL;
			
			itemView.setLayoutParams(lp);
				
			mdlg_list_layout.addView(itemView,lp);
			
		}
		// Requests a new layout pass so the background container resizes around the added items.
		mWidget.requestLayout();
		
	}
	
	
	/**
	 * Inflates a fresh item view on each call. A null app leaves that half blank, with a null tag
	 * and no listener, so its button never reaches shareToApp.
	 */
	View praseAppItemView(AppInfo topApp,AppInfo bottomApp){
		
		View layout = View.inflate(mContext, R.layout.share_app_item_view, null);
		
		ImageView app_item_icon1 = (ImageView) layout.findViewById(R.id.app_icon_top);		
		TextView app_name1 = (TextView) layout.findViewById(R.id.app_name_top);
		ImageButton app_btn_1 = (ImageButton) layout.findViewById(R.id.btn_top);
		
		ImageView app_item_icon2 = (ImageView) layout.findViewById(R.id.app_icon_bottom);
		TextView app_name2 = (TextView)layout.findViewById(R.id.app_name_bottom);
		ImageButton app_btn_2 = (ImageButton) layout.findViewById(R.id.btn_bottom);
		
		String strLang = Locale.getDefault().getLanguage();
		if(!strLang.equals("zh"))
		{
			if(mCustomFont!=null)
			{
				app_name1.setTypeface(mCustomFont);
				app_name2.setTypeface(mCustomFont);
			}
		}
		if(topApp != null){
			app_item_icon1.setImageDrawable(topApp.getAppIcon());
			app_name1.setText(String.valueOf(topApp.getAppName()));
			app_btn_1.setTag(topApp);
			app_btn_1.setOnClickListener(this);
		} else {
			app_btn_1.setTag(null);
			app_item_icon1.setImageDrawable(null);
			app_name1.setText(null);
		}
		if(bottomApp != null){
			app_btn_2.setTag(bottomApp);
			app_btn_2.setOnClickListener(this);
			app_item_icon2.setImageDrawable(bottomApp.getAppIcon());
			app_name2.setText(String.valueOf(bottomApp.getAppName()));
		} else {
			app_btn_2.setTag(null);
			app_item_icon2.setImageDrawable(null);
			app_name2.setText(null);
		}
		
		return layout;
	}
	
	/**
	 * Each matched activity becomes an AppInfo whose priority and referrer come from a fixed table
	 * of package names. Any other package whose name contains "mail" counts as mail at 9, and the
	 * rest stay at 0 with referrer "other". Collections.sort is stable, so ties keep the query
	 * order.
	 */
	void loadAllShareableApp() {
		PackageManager packageManager = mContext.getPackageManager();
		List <ResolveInfo> resolveInfos = getShareApps(mContext);
		if (resolveInfos != null) {
			for (ResolveInfo resolveInfo : resolveInfos) {
				AppInfo appInfo = new AppInfo();
				appInfo.setAppPkgName(resolveInfo.activityInfo.packageName);
				appInfo.setAppName(resolveInfo.loadLabel(packageManager).toString());
				appInfo.setAppActivityName(resolveInfo.activityInfo.name);
				appInfo.setAppIcon(resolveInfo.loadIcon(packageManager));
				Log.d("ShareApp","app name:" + appInfo.getAppName() +",pkgName:" + appInfo.getAppPkgName() + ",Activity name:" +appInfo.getAppActivityName());
				// Set explicitly so that the final "other" branch ranks at the bottom.
				appInfo.priority=0;
				if("com.android.mms".equals(appInfo.getAppPkgName())
					|| "com.android.contacts".equals(appInfo.getAppPkgName())){
					appInfo.priority=10;
					appInfo.setAppReferrerName("sms");
					
				}else 
				if("com.google.android.gm".equals(appInfo.getAppPkgName())
					|| "com.android.email".equals(appInfo.getAppPkgName())){
					appInfo.priority=9;
					appInfo.setAppReferrerName("mail");
				}else 
				if("com.google.android.talk".equals(appInfo.getAppPkgName())){
					appInfo.priority=8;
					appInfo.setAppReferrerName("googletalk");
				}else 
				if("com.google.android.apps.plus".equals(appInfo.getAppPkgName())){
					appInfo.priority=6;					
					appInfo.setAppReferrerName("googleplus");
				}else 
				if("com.kakao.talk".equals(appInfo.getAppPkgName())){
					appInfo.priority=6;					
					appInfo.setAppReferrerName("kakaotalk");
				}else 
				if("com.microsoft.office.outlook".equals(appInfo.getAppPkgName())){
					appInfo.priority=9;					
					appInfo.setAppReferrerName("mail");
				}else
				if("com.skype.raider".equals(appInfo.getAppPkgName())){
					appInfo.priority=7;					
					appInfo.setAppReferrerName("skype");
				}else 
				if("com.vkontakte.android".equals(appInfo.getAppPkgName())){
					appInfo.priority=6;					
					appInfo.setAppReferrerName("vk");
				}else 
				if("com.whatsapp".equals(appInfo.getAppPkgName())){
					appInfo.priority=8;					
					appInfo.setAppReferrerName("whatsapp");
				}else 
				if("com.tencent.mobileqq".equals(appInfo.getAppPkgName())){
					appInfo.priority=6;					
					appInfo.setAppReferrerName("mobileqq");
				}else 
				if("com.tencent.WBlog".equals(appInfo.getAppPkgName())){
					appInfo.priority=6;	
					appInfo.setAppReferrerName("qqwblog");
				}else 
				if("com.tencent.mm".equals(appInfo.getAppPkgName())){
					appInfo.priority=6;	
					appInfo.setAppReferrerName("weixin");
				}else 
				if("com.sina.weibo".equals(appInfo.getAppPkgName())){
					appInfo.priority=6;
					appInfo.setAppReferrerName("sinaweibo");
				} else
				if("jp.naver.line.android".equals(appInfo.getAppPkgName())){
					appInfo.priority=6;					
					appInfo.setAppReferrerName("line");
				}else  
				if("com.facebook.orca".equals(appInfo.getAppPkgName())){
					appInfo.priority=8;					
					appInfo.setAppReferrerName("fbMessenger");
				}else
				if("com.twitter.android".equals(appInfo.getAppPkgName())){
					appInfo.priority=8;					
					appInfo.setAppReferrerName("twitter");
				}else
				if("com.yahoo.mobile.client.android.mail".equals(appInfo.getAppPkgName())){
					appInfo.priority=9;
					appInfo.setAppReferrerName("mail");
				}else
				if(appInfo.getAppPkgName().indexOf("mail")!=-1){
					appInfo.priority=9;
					appInfo.setAppReferrerName("mail");
				}
				else{
					// other
					appInfo.setAppReferrerName("other");
				}
				mShareAppList.add(appInfo);
			}
			// highest priority first
			Collections.sort(this.mShareAppList, new Comparator<AppInfo>() {      
	            @Override      
	            public int compare(AppInfo app1, AppInfo app2) {  
	                // Priorities only range from 0 to 10, so the difference cannot overflow, and
	                // app2 minus app1 puts higher values first.
	                return (app2.getPriority() - app1.getPriority());
	            }  
	        }); 
		}
	}
	/**
	 * Returns the activities that accept ACTION_SEND of text/plain in the default category; flag 0
	 * adds no extra filtering. One package can appear several times if it exposes several such
	 * activities.
	 */
	public List<ResolveInfo> getShareApps(Context ctx) {
			Intent intent = new Intent(Intent.ACTION_SEND, null);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setType("text/plain");
			PackageManager pManager = ctx.getPackageManager();
			List<ResolveInfo> mApps = pManager.queryIntentActivities(intent, 0);
			return mApps;
	 }

	
	@Override
	public void onClick(View v) {
		// The close button is recognised by id and app buttons by an AppInfo tag, so blank halves
		// with null tags fall through and do nothing.
		if(v.getId() == R.id.btn_close)
		{
			if(isAvaiableHideBarUI())
				setSystemUIVisible(false);
			dismiss();
			return;
		}
		Object tag=v.getTag();
		if(tag instanceof AppInfo){
			AppInfo app = (AppInfo)tag;
			
			shareToApp(app);
		}
	}
	
	/**
	 * Only the exact package com.android.mms gets contentSMS; every other app, contacts included,
	 * gets contentOther. If url contains share_invite_%s, String.format puts the referrer in place
	 * of %s; otherwise "&c=<referrer>" is appended, so referrer mail with url ending "?a=1" gives
	 * "?a=1&c=mail". The message is the content directly followed by the url, with no separator. A
	 * missing key or an activity that fails to start is caught and logged, so the tap then does
	 * nothing visible.
	 */
	private void shareToApp(AppInfo app)
	{
		try {
			String content;
			if(app.getAppPkgName().equals("com.android.mms")) {
				content = mJsonObj.getString("contentSMS");
			} else {
				content = mJsonObj.getString("contentOther");
			}
			
			String strUri = mJsonObj.getString("url");
			if(strUri.indexOf("share_invite_%s")!=-1){
				strUri = String.format(strUri,app.getAppReferrerName());
			}else{
				strUri += "&c=" + app.getAppReferrerName();
			}
			StringBuffer shareMsg = new StringBuffer();
			shareMsg.append(content);
			shareMsg.append(strUri);
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg.toString());
			
			// loadAllShareableApp sets the activity name on every entry it builds, so the explicit
			// component path is the one normally taken, with setPackage as the fallback.
			if(app.getAppActivityName() != null){
				ComponentName cn = new ComponentName(app.getAppPkgName(), app.getAppActivityName());
				shareIntent.setComponent(cn);
			}else{
				shareIntent.setPackage(app.getAppPkgName());
			}
			mContext.startActivity(shareIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("deprecation")
	private Drawable getDrawableFromAssets(String fileName) {
	    AssetManager assetManager = mContext.getAssets();
	    InputStream ims = null;
	    try {
	        ims = assetManager.open(fileName);
	        Bitmap bm = BitmapFactory.decodeStream(ims);
	        BitmapDrawable bd = new BitmapDrawable(mContext.getResources(), bm);
	        return bd;
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        if (ims != null) {
	            try {
	                ims.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	    return null;
	}
	
	 @TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean isAvaiableHideBarUI() {
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
	    if (currentapiVersion > Build.VERSION_CODES.JELLY_BEAN_MR2){
	          return true;
	    }
		return false;
	}

	 @TargetApi(Build.VERSION_CODES.KITKAT)
	 public void setSystemUIVisible(boolean show) {
		 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View decorView = getWindow().getDecorView();
			int uiOptions = decorView.getSystemUiVisibility();
			// OR-ing in the flag leaves the value unchanged only when that bit is already set; the
			// result is only logged.
			boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
			if (isImmersiveModeEnabled) {
				Log.i("SysemUI", "Is immersive mode mode on. ");
			} else {
				Log.i("SysemUI", "Is immersive mode mode off.");
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if(show)
					uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				else
					uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				if(show)
					uiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
				else
					uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if(show)
					uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				else
					uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
			decorView.setSystemUiVisibility(uiOptions);
		}
	}
	 
	/**
	 * Holds one share target; instances are stored as button tags and read back in onClick.
	 */
	class AppInfo{
		
		private String appName;
		/**
		 * Activity class name, used to build the explicit ComponentName in shareToApp.
		 */
		private String appActivityName;
		private String appPkgName;
		private Drawable appIcon;
		/**
		 * From 0 to 10; higher values sort earlier in the list.
		 */
		private int priority;
		/**
		 * Short channel name that shareToApp inserts into the share URL.
		 */
		private String appReferrerName;
		
		public String getAppActivityName() {
			return appActivityName;
		}
		public void setAppActivityName(String appClassName) {
			this.appActivityName = appClassName;
		}
		public String getAppName() {
			return appName;
		}
		public void setAppName(String appName) {
			this.appName = appName;
		}
		public String getAppPkgName() {
			return appPkgName;
		}
		public void setAppPkgName(String appPkgName) {
			this.appPkgName = appPkgName;
		}
		public Drawable getAppIcon() {
			return appIcon;
		}
		public void setAppIcon(Drawable appIcon) {
			this.appIcon = appIcon;
		}
		public int getPriority() {
			return priority;
		}
		public void setPriority(int priority) {
			this.priority = priority;
		}
		public String getAppReferrerName() {
			return appReferrerName;
		}
		public void setAppReferrerName(String appReferrerName) {
			this.appReferrerName = appReferrerName;
		}
	}

}
