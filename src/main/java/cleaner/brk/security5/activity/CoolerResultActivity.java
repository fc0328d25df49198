/*
 * Result page shown after cooling. It displays how many degrees were dropped, or an "optimal"
 * message when the value is 0, then slides up a panel holding either a native ad or a list of
 * feature cards. The ad manager's onAdShow and a 1.5 s fallback timer race for the adShown flag;
 * whichever gets it first runs showAdOrFeature, and the other then does nothing. After an ad click
 * with features available, the return to the page slides the ad down and the feature panel up. The
 * page subscribes to EventBus in initViews and unsubscribes in onDestroy, so it can close when the
 * feature it launched finishes.
 */
package cleaner.brk.security5.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.ads.AdViewConfig;
import cleaner.brk.security5.ads.NativeAdManager;
import cleaner.brk.security5.manager.HotDotHelper;
import cleaner.brk.security5.model.events.FeatureFinishedEvent;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.util.ScreenUtils;
import cleaner.brk.security5.util.Statistics;
import cleaner.brk.security5.view.FeatureFillView;

import de.greenrobot.event.EventBus;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 文件名：CoolerResultActivity.java PkgName:cleaner.brk.security5.activity
 *
 * 功能：降温结果展示页
 */
public class CoolerResultActivity extends BaseActivity{

	private View adView;
	private TextView titleText;
	private TextView descText;
	private NativeAdManager adManager;
	/**
	 * Comes from the "intent_data" extra and is 0 when that extra is missing.
	 */
	private long droppedDegrees;
	/**
	 * Set in onAdClicked and consumed once in the next onResume.
	 */
	private boolean pendingAdAnimation;
	/**
	 * Lets only the first of onAdShow and the fallback timer run showAdOrFeature.
	 */
	private AtomicBoolean adShown = new AtomicBoolean(false);
	/**
	 * The number of cards returned by prepareContent. When it is 0, the fallback shows the ad
	 * container instead of the feature panel.
	 */
	private int featureCount;
	/**
	 * The feature type launched from this page, checked against FeatureFinishedEvent.featureType.
	 */
	private int selectedFeature;
	private Context context;
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cooler_result);
		initViews();
		initExtras();
		scheduleFallbackAd();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on the return after an ad click. slideAdOut(true) moves the ad off-screen, then
		// calls showAdOrFeature(false) when its animation ends.
		if (pendingAdAnimation) {
			slideAdOut(true);
			pendingAdAnimation = false;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		adManager = null;
	}
	
	@Override
	public void onBackPressed() {
		exitPage();
	}
	
	@Override
	protected void logActivity() {
		Statistics.logEvent("结果页停留时间", true);
	}
	
	// 布局渲染
	private void initViews() {
		context = this;
		droppedDegrees = getIntent().getLongExtra("intent_data", 0);
		
		adView = findViewById(R.id.ad_view);
		
		titleText = findViewById(TextView.class, R.id.tv_result_title);
		descText = findViewById(TextView.class, R.id.tv_result_des);
		
		// With 5, the title reads "5℃" and the reduce text is shown. With 0, this text is replaced
		// by the optimal string and the description is hidden. With a negative value, the title is
		// empty and the description is still shown.
		titleText.setText(droppedDegrees > 0 ? String.format(Locale.getDefault(),"%d", droppedDegrees) + "℃" : "");
		if (droppedDegrees == 0) {
			titleText.setText(ResourceUtils.getString(R.string.optimal_upper));
			descText.setVisibility(View.GONE);
		} else {
			descText.setVisibility(View.VISIBLE);
			descText.setText(ResourceUtils.getString(R.string.cooler_result_reduce));
		}
		
		setPageTitle(R.string.result_page_cooler);
		
		// The ad refreshes every 300000 ms (five minutes) and does not refresh after a click.
		adManager = new NativeAdManager(new CoolerAdListener(getWindow().getDecorView(), "",
				"ca-app-pub-0000000000000000/0000000000", 2, "", false));
		adManager.setRefreshInterval(300000L);
		adManager.setRefreshWhenClicked(false);
		adManager.refreshAD();

		// The click is passed on to adManager; its boolean result is not used.
		findViewById(R.id.ad_view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (adManager.performClick()) {

				}
			}
		});
		
		// feature area
		featureCount = findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareContent(this,
        		16, shouldBackToMain(), new FeatureFillView.FeatureSelectListener() {
			@Override
			public void onFeatureSelected(int featureType, Intent intent) {
				selectedFeature = featureType;
				intent.putExtra(FeatureFillView.EXTRA_FEATURE, featureType);
				CoolerResultActivity.this.startActivity(intent);
				CoolerResultActivity.this.finish();
			}
		});
		
		// Registering lets EventBus deliver FeatureFinishedEvent to onEventMainThread on the main
		// thread. The guard keeps the same object from being registered twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}
	
	private void initExtras() {

	}

	private void exitPage() {
		// Starts the back destination only when MainActivity is not active and shouldBackToMain()
		// is true. It then ends the timed event that logActivity started.
		if (!MainActivity.isActive && shouldBackToMain()) {
			startActivity(HotDotHelper.getBackDestIntent(this));
		}
		finish();
		Statistics.endTimedEvent("结果页停留时间");
	}
	
	private void scheduleFallbackAd() {
		// If no ad has been shown within 1500 ms, the page claims the flag itself and shows the
		// feature panel, or the ad container when there are no features.
		TaskScheduler.scheduleTaskOnUiThread(1500L, new Runnable() {
			
			@Override
			public void run() {
				if (!adShown.get()) {
					adShown.set(true);
					showAdOrFeature(false);
					CoolerResultActivity.this.findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
				}
			}
		});
	}
	
	private void slideAdOut(final boolean showFeaturesAfter) {
		// Animates translationY from 16 dp below layout_des to the screen height, which moves the
		// ad container down off the screen over 1 s after a 100 ms delay.
		ValueAnimator vAnimator = ValueAnimator.ofInt(findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16), ScreenUtils.getScreenHeight());
		vAnimator.setDuration(1000);
		vAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				CoolerResultActivity.this.findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
				// The cast is to Integer because the animator was built with ofInt.
				int currentValue = (Integer)animation.getAnimatedValue();
				CoolerResultActivity.this.findViewById(R.id.ad_view).animate().translationY(currentValue).setDuration(0).start();
			}
		});
		vAnimator.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				if (showFeaturesAfter) {
					showAdOrFeature(false);
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
		vAnimator.setStartDelay(100);
		vAnimator.start();
	}
	
	private void showAdOrFeature(final boolean fromAd) {
		// Places the container 16 dp below layout_des and sizes view_ad to fill the rest of the
		// screen. For example, a 1920 px screen at 3x density (112 dp = 336 px) with a 400 px
		// layout_des gives 1920 - 336 - 400 = 1184 px.
		RelativeLayout adView = findViewById(R.id.ad_view);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adView.getLayoutParams();
		params.topMargin = findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16);
		adView.setLayoutParams(params);
		findViewById(R.id.view_ad).getLayoutParams().height = ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(112) - findViewById(R.id.layout_des).getHeight();
		
		// Each frame sets translationY directly with a zero-length view animation, sliding the
		// container up from the screen height to 0.
		ValueAnimator vAnimator = ValueAnimator.ofInt(ScreenUtils.getScreenHeight(), 0);
		vAnimator.setDuration(1000);
		vAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				CoolerResultActivity.this.findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
				int currentValue = (Integer)animation.getAnimatedValue();
				CoolerResultActivity.this.findViewById(R.id.ad_view).animate().translationY(currentValue).setDuration(0).start();
			}
		});
		vAnimator.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				// Visibility is switched at animation start, so the right panel is already in
				// place as it slides in. The feature panel is used only when the page was not
				// reached from an ad and there is at least one card; otherwise the ad container is
				// shown.
				if (!fromAd && featureCount != 0) {
					CoolerResultActivity.this.findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.VISIBLE);
					CoolerResultActivity.this.findViewById(R.id.view_ad).setVisibility(View.GONE);

					Statistics.logEvent("导量-降温页面结果页显示");
					if(CoolerResultActivity.this.findViewById(FeatureFillView.class, R.id.view_feature_fill_view).hasShowSmartLock()) {
						Statistics.logEvent("显示SmartLock开启卡片");
					}
				} else {
					CoolerResultActivity.this.findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
					CoolerResultActivity.this.findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
		vAnimator.setStartDelay(100);
		vAnimator.start();
	}

	public void onEventMainThread(FeatureFinishedEvent event) {
		// A feature type of 0 means no feature was chosen. The page closes only when the feature it
		// launched reports that it finished, not that its page was left by the back key.
		if (event.featureType != 0 && selectedFeature == event.featureType
				&& !isFinishing() && !event.backPressed) {
			finish();
		}
	}
    

	/**
	 * Receives the ad manager's callbacks. It shares adShown with the fallback timer and uses
	 * pendingAdAnimation to hand work to onResume.
	 */
	private class CoolerAdListener extends AdViewConfig {

		public CoolerAdListener(View rootView, String fbKey, String admobKey, int admobType, String unitTag,
                                boolean isBanner) {
			super(rootView, fbKey, admobKey, admobType, unitTag, isBanner);
		}

		@Override
		public void onRefreshClicked() {
			adManager.forceRefreshAD(true);
		}

		@Override
		public void onAdShow() {
			super.onAdShow();
			if (!adShown.get()) {
				adShown.set(true);
				showAdOrFeature(true);
			}
		}
		
		@Override
		public int getAdmobHeight() {
			// Half the screen height, for example 960 px on a 1920 px screen.
			return ScreenUtils.getScreenHeight() / 2;
		}

		@Override
		public void onAdClicked(boolean forceRefresh) {
            // If there are cards, the slide back to the features waits for onResume. If there are
            // none, the page closes 1000 ms after the click.
            if(featureCount > 0){
            	pendingAdAnimation = true;
            	CoolerResultActivity.this.findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
            } else {
            	TaskScheduler.scheduleTaskOnUiThread(1000L, new Runnable() {

                    @Override
                    public void run() {
                        exitPage();
                    }
                });
            }
		}

		@Override
		public int getFbViewRes() {
			return R.layout.layout_facebook_ad_big_result;
		}
		
	}
}
