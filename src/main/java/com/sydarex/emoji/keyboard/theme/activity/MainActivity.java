/*
 * Shows a swipeable set of theme preview images with an activate button. Depending on the stored
 * theme type, that button either opens a companion app's theme manager or prompts the user to
 * install whichever required package is missing. onCreate reads the theme type and four package
 * names from default shared preferences, sets up ads when Util.isAppUsedInCN is false, and fills
 * previewImageIds before the pager adapter reads it. ClickHandler and onBackPressed both walk the
 * packages a ThemeType needs in a fixed order and hand the first missing one to showConfirmDialog.
 * That method builds one ConfirmDialog on its first call and then reuses it. The dialog's cancel
 * action decides whether closing it launches a theme manager, just closes it, or goes on to
 * showExitAd.
 */
package com.sydarex.emoji.keyboard.theme.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.sydarex.emoji.keyboard.theme.R;
import com.sydarex.emoji.keyboard.theme.constant.AppConstants;
import com.sydarex.emoji.keyboard.theme.constant.AppConstants.ThemeType;
import com.sydarex.emoji.keyboard.theme.promotion.entry.ThemeTypeInformation;
import com.sydarex.emoji.keyboard.theme.utils.GooglePlayWrapper;
import com.sydarex.emoji.keyboard.theme.utils.Util;
import com.sydarex.emoji.keyboard.theme.views.CirclePageIndicator;
import com.sydarex.emoji.keyboard.theme.views.ConfirmDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.MoPubView.BannerAdListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

	private static final String LOG_TAG = MainActivity.class.getSimpleName();

	/**
	 * Created in onCreate; onPause cancels all of its pending requests, so it has to exist before
	 * the first pause.
	 */
	private AsyncHttpClient httpClient;
	/**
	 * Null until the first showConfirmDialog call creates it, after which the same instance is
	 * reused; onResume checks it for null before showing it.
	 */
	ConfirmDialog confirmDialog;
	/**
	 * Holds the theme type string and the four package names; the type string is passed to
	 * ThemeType.valueOf, which throws IllegalArgumentException for any name that is not a
	 * constant.
	 */
	ThemeTypeInformation themeInfo;
	
	private RelativeLayout previewContainer;
	private ViewPager previewPager;
	private PreviewPagerAdapter previewAdapter;
	
	private CirclePageIndicator pageIndicator;
	
	/**
	 * Both ad fields stay null when Util.isAppUsedInCN returns true, which is why showExitAd and
	 * onDestroy check them for null.
	 */
	private MoPubInterstitial interstitialAd;
	private MoPubView bannerAdView;
	
	/**
	 * Looked up by the same view id that bannerAdView is later cast from; the banner listener
	 * toggles its visibility.
	 */
	FrameLayout bannerContainer;

	private View promotionView;

	private ClickHandler clickHandler = new ClickHandler();
	private PageChangeListener pageChangeListener = new PageChangeListener();
	
	/**
	 * Set to this at the start of onCreate; the pager adapter and the dialog confirm callback use
	 * it as their Context, so it must be set before either runs.
	 */
	MainActivity hostActivity;
	
	/**
	 * Drawable names resolved in array order, so the array order, not the numeric suffix, sets the
	 * page order: preview_5 is the third page.
	 */
	private String[] previewNames = new String[] { 
			"preview_1", 
			"preview_2", 
			"preview_5", 
			"preview_3",
			"preview_4"
	};
	
	/**
	 * Resource ids of those previewNames that resolved; it is the adapter's data, so the page
	 * count equals its size and may be fewer than five.
	 */
	private List<Integer> previewImageIds = new ArrayList<Integer>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hostActivity = this;
		
		// The layout must be set before any findViewById call below, or those calls return null.
		setContentView(R.layout.activity_main);
		
		bannerContainer = (FrameLayout) this.findViewById(R.id.mopub_banner_view);

		// When the activity is opened from a message notification, the splash is skipped and the
		// message install prompt is shown at the end of onCreate.
		boolean fromMessageNotification = getIntent().getBooleanExtra("from_message_notification", false);
		
		if (!fromMessageNotification) {
			Intent splashIntent = new Intent(this, SplashActivity.class);
			// Request code 0; onActivityResult only forwards results to the base class.
			startActivityForResult(splashIntent, 0);
		}
		startService(new Intent(this, AnalyticService.class));
		
		httpClient = new AsyncHttpClient();
		
		// Every value below falls back to a built-in default when its preference is absent.
		SharedPreferences themePreferences = PreferenceManager.getDefaultSharedPreferences(this);
		themeInfo = new ThemeTypeInformation();
		// The default type is the theme_type resource upper-cased so that it matches the ThemeType
		// constant names.
		themeInfo.type = themePreferences.getString("pref_theme_type", getString(R.string.theme_type).toUpperCase());
		themeInfo.keyboard = themePreferences.getString("pref_keyboard_pkg_name", "emoji.keyboard.emoticonkeyboard");
		themeInfo.message = themePreferences.getString("pref_message_pkg_name", "com.link.messages.sms");		
		themeInfo.callerId = themePreferences.getString("pref_caller_id_pkg_name", "caller.id.phone.number.block");
		themeInfo.textFun = themePreferences.getString("pref_textfun_id_pkg_name", "com.textfun.text.free.call");
		findViewById(R.id.active).setOnClickListener(clickHandler);
		
		promotionView = findViewById(R.id.promotion);
		promotionView.setOnClickListener(clickHandler);
		
		OnlineConfigAgent.getInstance().updateOnlineConfig(this);
		// Both ad units are created and loaded only on this branch; the same condition guards
		// their destruction in onDestroy.
		if (!Util.isAppUsedInCN(this)) {
			interstitialAd = new MoPubInterstitial(this, getString(R.string.mopub_out_interstital_ad_id));
			interstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
				
				@Override
				public void onInterstitialShown(MoPubInterstitial interstitial) {
					
				}
				
				@Override
				public void onInterstitialLoaded(MoPubInterstitial interstitial) {
					
				}
				
				@Override
				public void onInterstitialFailed(MoPubInterstitial interstitial,
						MoPubErrorCode errorCode) {
					
				}
				
				// Dismissing or clicking the interstitial finishes the activity; because
				// showExitAd is the only place that shows it, this completes the exit.
				@Override
				public void onInterstitialDismissed(MoPubInterstitial interstitial) {
			        MainActivity.this.finish();
				}
				
				@Override
				public void onInterstitialClicked(MoPubInterstitial interstitial) {
			        MainActivity.this.finish();
				}
			});
			// Loading early gives isReady a chance to be true by the time the user backs out.
			interstitialAd.load();
			

			bannerAdView = (MoPubView) findViewById(R.id.mopub_banner_view);
			bannerAdView.setAdUnitId(getString(R.string.mopub_banner_ad_id));
			bannerAdView.setBannerAdListener(new BannerAdListener() {
				
				@Override
				public void onBannerLoaded(MoPubView banner) {
					// The container's visibility follows the banner: shown on load, gone on
					// failure.
					bannerContainer.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
					Log.e("MoPub", "Banner error: "+errorCode.toString());
					bannerContainer.setVisibility(View.GONE);
				}
				
				@Override
				public void onBannerCollapsed(MoPubView banner) {
					
				}
				
				@Override
				public void onBannerClicked(MoPubView banner) {
				}
				
				@Override
				public void onBannerExpanded(MoPubView banner) {
					
				}
			});
			bannerAdView.loadAd();			
		}
		
		// Any name for which Util.getDrawableIdByName returns 0 is skipped; if preview_5 were
		// missing, for example, the list would hold four ids and the pager would show four pages.
		for (int i = 0; i < previewNames.length; ++ i) {
			int imageId = Util.getDrawableIdByName(this, previewNames[i]);
			if (imageId != 0) {
				previewImageIds.add(imageId);
			}
		}
		
		previewPager = (ViewPager) findViewById(R.id.preview_pager);
		// Keeps up to three pages on each side of the current one alive, so the five previews are
		// never torn down while swiping.
		previewPager.setOffscreenPageLimit(3);
		// The dimension is truncated to whole pixels for the gap between pages.
		previewPager.setPageMargin((int)getResources().getDimension(R.dimen.layout_item_margin));
		previewAdapter = new PreviewPagerAdapter();
		previewPager.setAdapter(previewAdapter);
		previewPager.setOnPageChangeListener(pageChangeListener);
		
		previewContainer = (RelativeLayout) findViewById(R.id.preview_pager_container);
		// Forwards touches on the surrounding container to the pager, so drags that start outside
		// the pager's own bounds still scroll it; the pager's result decides whether the touch was
		// consumed.
		previewContainer.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return previewPager.dispatchTouchEvent(event);
			}
		});
		
		pageIndicator = (CirclePageIndicator) findViewById(R.id.circle_page_indicator);
		// The same no-op pageChangeListener is given to both the pager and the indicator.
		pageIndicator.setViewPager(previewPager);
		pageIndicator.setOnPageChangeListener(pageChangeListener);
		
		// When the resource type is not K and Util.isAppUsedInCN is true, the stored type is
		// replaced by "K", so clicks and back presses follow the keyboard-only path. valueOf
		// throws if the resource string is not a constant name.
		if(AppConstants.ThemeType.valueOf(getString(R.string.theme_type).toUpperCase()) != AppConstants.ThemeType.K) {
			if (Util.isAppUsedInCN(this)) {
				themeInfo.type = "K";
			}
		}
		
		// Shows the message prompt with cancel action 0 once all views and themeInfo are ready.
		if (fromMessageNotification) {
			showConfirmDialog(1, 0);
		}
	}

	/**
	 * Routes clicks from the activate button and the promotion view; other ids fall through the
	 * outer switch with no effect.
	 */
	private final class ClickHandler implements OnClickListener {

		@Override
		public void onClick(View view) {

			switch (view.getId()) {
			case R.id.active:
				// The type is re-read on each click, so the override to "K" made in onCreate
				// applies here.
				ThemeType type = ThemeType.valueOf(themeInfo.type);

				// Each case checks packages in the order its letters give. The first missing
				// package gets a prompt, with cancel action 0 for the type's first app and 1 for a
				// companion. If none is missing, the theme manager of the first letter is
				// launched. Example: KM with keyboard installed and message missing calls
				// showConfirmDialog(1, 1), and cancelling that dialog launches manager 0.
				switch (type) {
				case K:
					if (Util.isInstalled(MainActivity.this, themeInfo.keyboard)) {
						launchThemeManager(0);
					} else {
						showConfirmDialog(0, 0);
					}
					break;

				case KM:
					if (!Util.isInstalled(MainActivity.this,
                            themeInfo.keyboard))
						showConfirmDialog(0, 0);
					else if (!Util.isInstalled(MainActivity.this,
                            themeInfo.message))
						showConfirmDialog(1, 1);
					else if (Util.isInstalled(MainActivity.this,
                            themeInfo.keyboard))
						launchThemeManager(0);
					break;

				case KC:
					if (!Util.isInstalled(MainActivity.this,
                            themeInfo.keyboard))
						showConfirmDialog(0, 0);
					else if (!Util.isInstalled(MainActivity.this,
                            themeInfo.callerId))
						showConfirmDialog(2, 1);
					else if (Util.isInstalled(MainActivity.this,
							themeInfo.keyboard))
                        launchThemeManager(0);
					break;

				case KMC:
					if (!Util.isInstalled(MainActivity.this,
                            themeInfo.keyboard))
						showConfirmDialog(0, 0);
					else if (!Util.isInstalled(MainActivity.this,
                            themeInfo.message))
						showConfirmDialog(1, 1);
					else if (!Util.isInstalled(MainActivity.this,
                            themeInfo.callerId))
						showConfirmDialog(2, 1);
					else if (Util.isInstalled(MainActivity.this,
							themeInfo.keyboard))
						launchThemeManager(0);
					break;

				case KCM:
					if (!Util.isInstalled(MainActivity.this,
                            themeInfo.keyboard))
						showConfirmDialog(0, 0);
					else if (!Util.isInstalled(MainActivity.this,
                            themeInfo.callerId))
						showConfirmDialog(2, 1);
					else if (!Util.isInstalled(MainActivity.this,
                            themeInfo.message))
						showConfirmDialog(1, 1);
					else if (Util.isInstalled(MainActivity.this,
                            themeInfo.keyboard))
						launchThemeManager(0);
					break;
				case KT:
					if (!Util.isInstalled(MainActivity.this, themeInfo.keyboard)) {
						showConfirmDialog(0, 0);
					}
					else if (!Util.isInstalled(MainActivity.this, themeInfo.textFun))
						showConfirmDialog(3, 1);
					else if (Util.isInstalled(MainActivity.this, themeInfo.keyboard))
						launchThemeManager(0);
					break;
				case KMT:
					if (!Util.isInstalled(MainActivity.this, themeInfo.keyboard))
						showConfirmDialog(0, 0);
					else if (!Util.isInstalled(MainActivity.this, themeInfo.message))
						showConfirmDialog(1, 1);
					else if (!Util.isInstalled(MainActivity.this, themeInfo.textFun))
						showConfirmDialog(3, 1);
					else if (Util.isInstalled(MainActivity.this, themeInfo.keyboard))
						launchThemeManager(0);
					break;
				case KMCT:
					if (!Util.isInstalled(MainActivity.this, themeInfo.keyboard))
						showConfirmDialog(0, 0);
					else if (!Util.isInstalled(MainActivity.this, themeInfo.message))
						showConfirmDialog(1, 1);
					else if (!Util.isInstalled(MainActivity.this, themeInfo.callerId))
						showConfirmDialog(2, 1);
					else if (!Util.isInstalled(MainActivity.this, themeInfo.textFun))
						showConfirmDialog(3, 1);
					else if (Util.isInstalled(MainActivity.this, themeInfo.keyboard))
						launchThemeManager(0);
					break;
				// Types starting with M check themeInfo.message first and launch manager 1.
				case M:
					if (Util.isInstalled(MainActivity.this, themeInfo.message))
						launchThemeManager(1);
					else
						showConfirmDialog(1, 0);
					break;

				case MK:
					if (!Util.isInstalled(MainActivity.this,
                            themeInfo.message))
						showConfirmDialog(1, 0);
					else if (!Util.isInstalled(MainActivity.this,
                            themeInfo.keyboard))
						showConfirmDialog(0, 1);
					else if (Util.isInstalled(MainActivity.this,
                            themeInfo.message))
						launchThemeManager(1);
					break;

				case MC:
					if (!Util.isInstalled(MainActivity.this,
                            themeInfo.message))
						showConfirmDialog(1, 0);
					else if (!Util.isInstalled(MainActivity.this,
                            themeInfo.callerId))
						showConfirmDialog(2, 1);
					else if (Util.isInstalled(MainActivity.this,
							themeInfo.message))
						launchThemeManager(1);
					break;
				case MT:
					if (!Util.isInstalled(MainActivity.this,
							themeInfo.message))
					{
						showConfirmDialog(1, 0);
					}
					else if (!Util.isInstalled(MainActivity.this,
                            themeInfo.textFun))
						showConfirmDialog(3, 1);
					else if (Util.isInstalled(MainActivity.this,
                            themeInfo.message))
						launchThemeManager(1);
					break;
				case MKC:
					if (!Util.isInstalled(MainActivity.this,
                            themeInfo.message))
						showConfirmDialog(1, 0);
					else if (!Util.isInstalled(MainActivity.this,
                            themeInfo.keyboard))
						showConfirmDialog(0, 1);
					else if (!Util.isInstalled(MainActivity.this,
                            themeInfo.callerId))
						showConfirmDialog(2, 1);
					else if (Util.isInstalled(MainActivity.this,
							themeInfo.message))
						launchThemeManager(1);
					break;

				case MCK:
					if (!Util.isInstalled(MainActivity.this,
                            themeInfo.message))
						showConfirmDialog(1, 0);
					else if (!Util.isInstalled(MainActivity.this,
                            themeInfo.callerId))
						showConfirmDialog(2, 1);
					else if (!Util.isInstalled(MainActivity.this,
                            themeInfo.keyboard))
						showConfirmDialog(0, 1);
					else if (Util.isInstalled(MainActivity.this,
							themeInfo.message))
						launchThemeManager(1);
					break;

				// Types starting with C check themeInfo.callerId first and launch manager 2.
				case C:
					if (Util.isInstalled(MainActivity.this,
							themeInfo.callerId))
						launchThemeManager(2);
					else
						showConfirmDialog(2, 0);
					break;

				case CK:
					if (!Util.isInstalled(MainActivity.this,
                            themeInfo.callerId))
						showConfirmDialog(2, 0);
					else if (!Util.isInstalled(MainActivity.this,
                            themeInfo.keyboard))
						showConfirmDialog(0, 1);
					else if (Util.isInstalled(MainActivity.this,
							themeInfo.keyboard))
						launchThemeManager(2);
					break;

				case CM:
					if (!Util.isInstalled(MainActivity.this,
                            themeInfo.callerId))
						showConfirmDialog(2, 0);
					else if (!Util.isInstalled(MainActivity.this,
                            themeInfo.message))
						showConfirmDialog(1, 1);
					else if (Util.isInstalled(MainActivity.this,
							themeInfo.callerId))
						launchThemeManager(2);
					break;
					
				case CT:
					if (!Util.isInstalled(MainActivity.this, themeInfo.callerId))
						showConfirmDialog(2, 0);
					else if (!Util.isInstalled(MainActivity.this, themeInfo.textFun))
						showConfirmDialog(3, 1);
					else if (Util.isInstalled(MainActivity.this, themeInfo.callerId))
						launchThemeManager(2);
					break;

				case CKM:
					if (!Util.isInstalled(MainActivity.this,
                            themeInfo.callerId))
						showConfirmDialog(2, 0);
					else if (!Util.isInstalled(MainActivity.this,
                            themeInfo.keyboard))
						showConfirmDialog(0, 1);
					else if (!Util.isInstalled(MainActivity.this,
                            themeInfo.message))
						showConfirmDialog(1, 1);
					else if (Util.isInstalled(MainActivity.this,
							themeInfo.callerId))
						launchThemeManager(2);
					break;

				case CMK:
					if (!Util.isInstalled(MainActivity.this,
                            themeInfo.callerId))
						showConfirmDialog(2, 0);
					else if (!Util.isInstalled(MainActivity.this,
                            themeInfo.message))
						showConfirmDialog(1, 1);
					else if (!Util.isInstalled(MainActivity.this,
                            themeInfo.keyboard))
						showConfirmDialog(0, 1);
					else if (Util.isInstalled(MainActivity.this,
							themeInfo.callerId))
						launchThemeManager(2);
					break;
				// T needs only themeInfo.textFun and launches manager 3.
				case T:
					if (Util.isInstalled(MainActivity.this, themeInfo.textFun))
						launchThemeManager(3);
					else
						showConfirmDialog(3, 0);
					break;
				}
				
				break;
				
			// Opens a store search by market URI; if no installed app handles that scheme,
			// ActivityNotFoundException is caught and the click does nothing beyond printing the
			// trace.
			case R.id.promotion:
				Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setData(Uri.parse("market://search?q=pub:Example Studio"));
		        
		        try {
		        	startActivity(intent);
		        } catch (ActivityNotFoundException e) {
		        	e.printStackTrace();
		        }
				break;
			}
		}
	}
	
	/**
	 * Every callback is empty; the listener is registered only so that the pager and the indicator
	 * have one to call.
	 */
	private final class PageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
		}
		
	}
	
	/**
	 * Builds one ImageView per resolved preview id on demand; the pager removes pages outside the
	 * offscreen limit through destroyItem.
	 */
	final class PreviewPagerAdapter extends PagerAdapter {
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the view itself, as returned by instantiateItem.
			return view == object;
		}
		
		@Override
		public int getCount() {
			return previewImageIds.size();
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes exactly the view that instantiateItem added and returned for this position.
			container.removeView((View) object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Positions past the list produce no page; this can happen after onDestroy clears the
			// list.
			if (position >= getCount()) {
				return null;
			}

			// hostActivity is the Context here; it is already set because the adapter is attached
			// later in onCreate.
			ImageView root = new ImageView(hostActivity);
			LayoutParams params = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			root.setImageResource(previewImageIds.get(position));
			root.setScaleType(ScaleType.CENTER_INSIDE);
			root.setLayoutParams(params);	
			container.addView(root);
			return root;
		}
		
		/**
		 * POSITION_NONE tells the pager that every page is stale, so any notifyDataSetChanged call
		 * rebuilds all pages instead of reusing them.
		 */
		@Override  
		public int getItemPosition(Object object) {
		    return POSITION_NONE;  
		}
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause for session tracking.
		MobclickAgent.onResume(this);
		// When the activity was started with the boot-completed extra, a dialog that has already
		// been built is shown again each time the activity resumes.
		boolean fromBoot = getIntent().getBooleanExtra("intent_extras_boot_completed", false);
		if (fromBoot && confirmDialog != null) {
			confirmDialog.show();
		}
		// Deletes a flag file in the external storage root on every resume; delete simply returns
		// false when the file is absent, and that result is ignored.
		File flagFile = new File(Environment.getExternalStorageDirectory().getPath(), "kk_theme_notification_shown");
		flagFile.delete();
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		// Passing true allows requests that are already running to be interrupted, not only queued
		// ones.
		httpClient.cancelAllRequests(true);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Builds an explicit intent for a package and class chosen by theme: 0 keyboard, 1 message, 2
	 * caller id, 3 textfun, and any other value keyboard. For 0 it prefers themeInfo.keyboard,
	 * then two fixed fallback keyboard packages in order, and finally themeInfo.keyboard even when
	 * nothing is installed. The extra's key names the ApplyTheme entry and its value is this app's
	 * package name.
	 */
	final void launchThemeManager(int theme) {
		String pkgName = null;
		String cls = null;
		String enterVal = null;
		if (theme == 0) {
			// K
			if (Util.isInstalled(this, themeInfo.keyboard)) {
				pkgName = themeInfo.keyboard;
				cls = "emoji.keyboard.emoticonkeyboard.kbd.ThemeManagerNew";
				enterVal = "emoji.keyboard.emoticonkeyboard.ApplyTheme";

			} else if (Util.isInstalled(this,
					"com.kitkatandroid.keyboard")) {
				pkgName = "com.kitkatandroid.keyboard";
				cls = "com.kitkatandroid.keyboard.kbd.ThemeManagerNew";
				enterVal = "com.kitkatandroid.keyboard.ApplyTheme";
			} else if (Util.isInstalled(this,
					"com.emojifamily.emoji.keyboard")) {
				pkgName = "com.emojifamily.emoji.keyboard";
				cls = "com.emojifamily.emoji.keyboard.kbd.ThemeManagerNew";
				enterVal = "com.emojifamily.emoji.keyboard.ApplyTheme";
			} else {
				pkgName = themeInfo.keyboard;
				cls = "emoji.keyboard.emoticonkeyboard.kbd.ThemeManagerNew";
				enterVal = "emoji.keyboard.emoticonkeyboard.ApplyTheme";
			}
		} else if (theme == 1) {
			// M
			pkgName = themeInfo.message;
			cls = "com.link.messages.sms.ui.settings.theme.ThemeManagerNew";
			enterVal = "com.link.messages.sms.ApplyTheme";
		} else if (theme == 2) {
			// C
			pkgName = themeInfo.callerId;
			cls = "com.mavl.theme.ThemeManagerNew";
			enterVal = "caller.id.phone.number.block.ApplyTheme";
		} else if (theme == 3) {
			// T
			pkgName = themeInfo.textFun;
			cls = "com.link.messages.sms.ui.settings.theme.ThemeManagerNew";
			enterVal = "com.textfun.text.free.call.ApplyTheme";
		} else {
			pkgName = themeInfo.keyboard;
			cls = "emoji.keyboard.emoticonkeyboard.kbd.ThemeManagerNew";
			enterVal = "emoji.keyboard.emoticonkeyboard.ApplyTheme";
		}
		try {
			Intent intent = new Intent();
			intent.setClassName(pkgName, cls);
			// NEW_TASK starts the other app's activity in its own task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(enterVal, getPackageName());
			startActivity(intent);
		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * Shows the install prompt for one app. theme selects it: 0 keyboard, 1 message, 2 caller id,
	 * 3 textfun, and any other value falls back to keyboard. cancelAction becomes the
	 * dialog's cancel action: 0 means the type's primary app is missing, 1 means a companion app
	 * is missing, and 2 means the prompt came from the back key.
	 */
	private void showConfirmDialog(int theme, int cancelAction) {

		String title, description, pkgName;
		int id, image;

		// Picks the title, description, image and package for the app being prompted; pkgName is
		// what the confirm button later looks up on Google Play.
		if (theme == 0) {
			title = getString(R.string.keyboard_confirm_dialog_title);
			description = getString(R.string.keyboard_confirm_dialog_description);
			id = R.drawable.publicity_picture;
			pkgName = themeInfo.keyboard;
		} else if (theme == 1) {
			title = getString(R.string.message_confirm_dialog_title);
			description = getString(R.string.message_confirm_dialog_description);
			pkgName = themeInfo.message;
			id = R.drawable.dialog_image;
		} else if (theme == 2) {
			title = getString(R.string.caller_id_confirm_dialog_title);
			description = getString(R.string.caller_id_confirm_dialog_description);
			pkgName = themeInfo.callerId;
			id = R.drawable.dialog_caller_id_img;
		} else if (theme == 3) {
			title = getString(R.string.textfun_confirm_dialog_title);
			description = getString(R.string.textfun_confirm_dialog_description);
			pkgName = themeInfo.textFun;
			id = R.drawable.dialog_textfun_img;
		} else {
			title = getString(R.string.keyboard_confirm_dialog_title);
			description = getString(R.string.keyboard_confirm_dialog_description);
			id = R.drawable.publicity_picture;
			pkgName = themeInfo.keyboard;
		}
		
		// A back-key prompt swaps in the exit description and exit image; the textfun prompt keeps
		// its normal image.
		if (cancelAction == 2) {// back
			if (theme == 1) {
				description = getString(R.string.message_confirm_dialog_back_description);
				image = R.drawable.dialog_image_exit;
			} else if (theme == 2) {
				description = getString(R.string.caller_id_confirm_dialog_back_description);
				image = R.drawable.dialog_caller_id_img_exit;
			} else if (theme == 0) {
				description = getString(R.string.keyboard_confirm_dialog_back_description);
				image = R.drawable.publicity_picture_exit;
			} else if (theme == 3) {
				description = getString(R.string.textfun_confirm_dialog_back_description);
				image = R.drawable.dialog_textfun_img;
			} else {
				description = getString(R.string.keyboard_confirm_dialog_back_description);
				image = R.drawable.publicity_picture_exit;
			}
		} else {
			// Every prompt not raised by the back key uses the image chosen above.
			image = id;
		}
		
		// The dialog and its listeners are created only once. The listeners read the cancel action
		// and package from the dialog when an event fires, so a reused dialog follows the values
		// set at the end of the latest call.
		if (confirmDialog == null) {
			confirmDialog = new ConfirmDialog(MainActivity.this, title, description, getString(R.string.confirm_dialog_cancel), image);

			// Handles the dialog being cancelled through DialogInterface, for example by the back
			// key while it is showing, with the same branching as the cancel button below.
			confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Action 1 launches the manager of the type's first letter and then dismisses.
					// Action 0 dismisses and then launches the keyboard manager only when one of
					// the three keyboard packages is installed. Any other value dismisses and runs
					// showExitAd.
					int cancelAction = confirmDialog.getCancelAction();
					if (cancelAction == 1) {
						// valueOf throws for a type string that is not a constant, exactly as in
						// the click handler.
						ThemeType type = ThemeType.valueOf(themeInfo.type);
						switch (type) {
						case M:
						case MK:
						case MC:
						case MKC:
						case MCK:
						case MT:
							launchThemeManager(1);
							break;

						case K:
						case KM:
						case KC:
						case KCM:
						case KMC:
						case KT:
						case KMT:
						case KMCT:
							launchThemeManager(0);
							break;

						case C:
						case CK:
						case CM:
						case CKM:
						case CMK:
						case CT:
							launchThemeManager(2);
							break;
						case T:
							launchThemeManager(3);
							break;
						}
						confirmDialog.dismiss();
					} else if (cancelAction == 0){
						// Dismissing first means the dialog is closed whether or not a keyboard
						// manager is launched.
						confirmDialog.dismiss();
						if (Util.isInstalled(MainActivity.this, themeInfo.keyboard)
						|| Util.isInstalled(MainActivity.this, "com.kitkatandroid.keyboard")
						|| Util.isInstalled(MainActivity.this, "com.emojifamily.emoji.keyboard")) {
							launchThemeManager(0);
						}
					} else {
						confirmDialog.dismiss();
						// Reached for action 2, the back-key prompt, so cancelling it carries on
						// with the exit.
						showExitAd();
					}
				}
			});

			confirmDialog.setClickListener(new ConfirmDialog.ClickListenerInterface() {

				@Override
				public void onConfirm() {
					// Uses the package set by the most recent showConfirmDialog call, then closes
					// the dialog.
					GooglePlayWrapper.findApplicationFromGooglePlay(hostActivity, confirmDialog.getPkgName());
					confirmDialog.dismiss();
				}

				// The cancel button passes its cancel action in directly. Example: type MK with
				// message installed and keyboard missing calls showConfirmDialog(0, 1), and cancel
				// then launches manager 1.
				@Override
				public void onCancel(int cancelAction) {
					if (cancelAction == 1) {
						ThemeType type = ThemeType.valueOf(themeInfo.type);
						switch (type) {
						case M:
						case MK:
						case MC:
						case MKC:
						case MCK:
						case MT:
							launchThemeManager(1);
							break;

						case K:
						case KM:
						case KC:
						case KCM:
						case KMC:
						case KT:
						case KMT:
						case KMCT:
							launchThemeManager(0);
							break;

						case C:
						case CK:
						case CM:
						case CKM:
						case CMK:
						case CT:
							launchThemeManager(2);
							break;
						case T:
							launchThemeManager(3);
							break;
						}
						confirmDialog.dismiss();
					} else if (cancelAction == 0){
						confirmDialog.dismiss();
						if (Util.isInstalled(MainActivity.this, themeInfo.keyboard)
						|| Util.isInstalled(MainActivity.this, "com.kitkatandroid.keyboard")
						|| Util.isInstalled(MainActivity.this, "com.emojifamily.emoji.keyboard")) {
							launchThemeManager(0);
						}
					} else {
						confirmDialog.dismiss();
						showExitAd();
					}	
				}
			});

		} else {
			// On reuse only the texts and image change; the listeners built on the first call stay
			// in place.
			confirmDialog.setTitleText(title);
			confirmDialog.setContentText(description);
			confirmDialog.setCancelText(getString(R.string.confirm_dialog_cancel));
			confirmDialog.setDialogImage(image);	
		}
		// Set on every call, including the first, so both listeners see this prompt's action and
		// package.
		confirmDialog.setCancelAction(cancelAction);
		confirmDialog.setPkgName(pkgName);
		confirmDialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The interstitial exists only outside CN, and it is shown only once loaded. A shown ad finishes
	 * the activity when it is dismissed or clicked; otherwise the base back handling finishes it.
	 */
	public void showExitAd() {

		// The base back handling is called directly instead of this class's onBackPressed, so the
		// install prompts are not shown again on the way out.
		if (!Util.isAppUsedInCN(this) && interstitialAd != null && interstitialAd.isReady()) {
			interstitialAd.show();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Prompts appear only while the network is available. Each case checks its packages in letter
	 * order and shows the first missing one with cancel action 2, returning so the activity stays
	 * open. Example: CT with callerId installed and textFun missing calls showConfirmDialog(3, 2);
	 * cancelling it then runs showExitAd.
	 */
	@Override
	public void onBackPressed() {
		if (Util.isNetworkAvailable(this)) {
			// valueOf throws for an unknown type string before any check runs.
			ThemeType themeType = ThemeType.valueOf(themeInfo.type);

			switch (themeType) {
			case K:
				if (!Util.isInstalled(this, themeInfo.keyboard)) {
					showConfirmDialog(0, 2);
					return;
				} 
				break;
			case KM:
				if (!Util.isInstalled(this, themeInfo.keyboard)) {
					showConfirmDialog(0, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.message)) {
					showConfirmDialog(1, 2);
					return;
				} 
				break;
			case KC:
				if (!Util.isInstalled(this, themeInfo.keyboard)) {
					showConfirmDialog(0, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.callerId)) {
					showConfirmDialog(2, 2);
					return;
				} 
				break;
			case KCM:
				if (!Util.isInstalled(this, themeInfo.keyboard)) {
					showConfirmDialog(0, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.callerId)) {
					showConfirmDialog(2, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.message)) {
					showConfirmDialog(1, 2);
					return;
				}
				break;
				
			case KMC:
				if (!Util.isInstalled(this, themeInfo.keyboard)) {
					showConfirmDialog(0, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.message)) {
					showConfirmDialog(1, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.callerId)) {
					showConfirmDialog(2, 2);
					return;
				}
				break;
			case KT:
				if (!Util.isInstalled(this, themeInfo.keyboard)) {
					showConfirmDialog(0, 2);
					return;
				}
				else if (!Util.isInstalled(this, themeInfo.textFun)){
					showConfirmDialog(3, 2);
					return;
				}
				break;
			case KMT:
				if (!Util.isInstalled(this, themeInfo.keyboard)) {
					showConfirmDialog(0, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.message)) {
					showConfirmDialog(1, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.textFun)) {
					showConfirmDialog(3, 2);
					return;
				}
				break;
			case KMCT:
				if (!Util.isInstalled(this, themeInfo.keyboard)) {
					showConfirmDialog(0, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.message)) {
					showConfirmDialog(1, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.callerId)) {
					showConfirmDialog(2, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.textFun)) {
					showConfirmDialog(3, 2);
					return;
				}
				break;
			case M:
				if (!Util.isInstalled(this, themeInfo.message)) {
					showConfirmDialog(1, 2);
					return;
				}
				break;
			case MK:
				if (!Util.isInstalled(this, themeInfo.message)) {
					showConfirmDialog(1, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.keyboard)) {
					showConfirmDialog(0, 2);
					return;
				} 
				break;
			case MC:
				if (!Util.isInstalled(this, themeInfo.message)) {
					showConfirmDialog(1, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.callerId)) {
					showConfirmDialog(2, 2);
					return;
				} 
				break;
			case MT:
				if (!Util.isInstalled(this, themeInfo.message)) {
					showConfirmDialog(1, 2);
					return;
				}
				else if (!Util.isInstalled(this, themeInfo.textFun)) {
					showConfirmDialog(3, 2);
					return;
				}
				break;
				
			case MKC:
				if (!Util.isInstalled(this, themeInfo.message)) {
					showConfirmDialog(1, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.keyboard)) {
					showConfirmDialog(0, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.callerId)) {
					showConfirmDialog(2, 2);
					return;
				}
				break;
			case MCK:
				if (!Util.isInstalled(this, themeInfo.message)) {
					showConfirmDialog(1, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.callerId)) {
					showConfirmDialog(2, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.keyboard)) {
					showConfirmDialog(0, 2);
					return;
				}
				break;
			case T:
				if (!Util.isInstalled(this, themeInfo.textFun)) {
					showConfirmDialog(3, 2);
					return;
				}
				break;
				
			case C:
				if (!Util.isInstalled(this, themeInfo.callerId)) {
					showConfirmDialog(2, 2);
					return;
				}
				break;

			case CK:
				if (!Util.isInstalled(this, themeInfo.callerId)) {
					showConfirmDialog(2, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.keyboard)) {
					showConfirmDialog(0, 2);
					return;
				} 
				break;
			case CT:
				if (!Util.isInstalled(this, themeInfo.callerId)) {
					showConfirmDialog(2, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.textFun)) {
					showConfirmDialog(3, 2);
					return;
				} 
				break;
				
			case CM:
				if (!Util.isInstalled(this, themeInfo.callerId)) {
					showConfirmDialog(2, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.message)) {
					showConfirmDialog(1, 2);
					return;
				} 
				break;
			case CKM:
				if (!Util.isInstalled(this, themeInfo.callerId)) {
					showConfirmDialog(2, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.keyboard)) {
					showConfirmDialog(0, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.message)) {
					showConfirmDialog(1, 2);
					return;
				}
				break;
			case CMK:
				if (!Util.isInstalled(this, themeInfo.callerId)) {
					showConfirmDialog(2, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.message)) {
					showConfirmDialog(1, 2);
					return;
				} else if (!Util.isInstalled(this, themeInfo.keyboard)) {
					showConfirmDialog(0, 2);
					return;
				}
				break;
			}

			// Every required package is installed, so the exit goes through the interstitial when
			// one is ready.
			showExitAd();
			return;
		}
		// Without a network no prompt or ad is attempted, and back behaves normally.
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Returning true keeps the options menu displayable.
		return true;
	}

	@Override
	protected void onDestroy() {
		// Uses the same condition as creation in onCreate; both fields are also checked for null.
		if (!Util.isAppUsedInCN(this)) {
			if (interstitialAd != null) {
				interstitialAd.destroy();
			}
			
			if (bannerAdView != null) {
				bannerAdView.destroy();
			}
		}
		
		// After clearing, getCount returns 0 and instantiateItem returns null for every position.
		if(previewImageIds != null && !previewImageIds.isEmpty()) {
			previewImageIds.clear();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results, including the one from the splash started with request code 0, are passed only
		// to the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
