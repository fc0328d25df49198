/*
 * Shows a scan result page where a panel slides up from the bottom of the screen, holding either a
 * native ad or feature cards. The ad load reports through onAdShow. A 1500 ms timer is the
 * fallback if no ad has shown by then, and the adShown flag lets only the first of the two reveal
 * the panel. Clicking the ad, when feature cards exist, sets pendingFeatureShow. onResume then
 * slides the ad away and brings the cards up. The page closes by back press through exitPage, or
 * on a FeatureFinishedEvent for the feature picked here.
 */
package cleaner.brk.security5.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cleaner.brk.security5.R;
import cleaner.brk.security5.ads.AdViewConfig;
import cleaner.brk.security5.ads.NativeAdManager;
import cleaner.brk.security5.manager.FontHelper;
import cleaner.brk.security5.manager.HotDotHelper;
import cleaner.brk.security5.model.events.FeatureFinishedEvent;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.ScreenUtils;
import cleaner.brk.security5.util.Statistics;
import cleaner.brk.security5.view.FeatureFillView;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fill with ad
 */
public class SecurityResultAdActivity extends BaseActivity {

	private NativeAdManager adManager;
	private View adView;
	/**
	 * Both the ad callback and the fallback timer check and set this flag, so the slide-up runs
	 * once for whichever of them comes first.
	 */
	private AtomicBoolean adShown = new AtomicBoolean(false);
	/**
	 * Stays 0 until a card is picked, and 0 never matches an event, because the event handler
	 * requires a nonzero type.
	 */
	private int selectedFeature;
	/**
	 * Count returned by prepareContent. With 0, the fallback shows the ad container instead of
	 * cards, and ad clicks exit the page.
	 */
	private int featureCount;
	/**
	 * Set by an ad click when cards exist, and consumed by the next onResume.
	 */
	private boolean pendingFeatureShow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security_ad_result);
		initViews();
		HotDotHelper.resetHotDotInfo(16);
		// Started after initViews so the fallback can reach the feature view and the ad container.
		scheduleAdFallback();
	}

	@Override
	protected void logActivity() {
		Statistics.logEvent("结果页停留时间", true);
	}

	@Override
	public void onBackPressed() {
		exitPage();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (pendingFeatureShow) {
			slideAdOut(true);
			pendingFeatureShow = false;
		}
	}

	@SuppressWarnings("UnusedDeclaration")
	public void onEventMainThread(FeatureFinishedEvent state) {
		// Finishes only when the feature picked on this page (nonzero) reports that it finished,
		// not that its page was left by the back key.
		if (state.featureType != 0 && selectedFeature == state.featureType
				&& !isFinishing() && !state.backPressed) {
			finish();
		}
	}

	private void initViews() {
		setPageTitle(R.string.result_page_security);
		adView = findViewById(R.id.ad_view);
		adManager = new NativeAdManager(new ResultAdView(getWindow()
				.getDecorView(), "",
				"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
				2, "", false));
		adManager.setRefreshWhenClicked(false);
		// Starts the load; onAdShow may arrive before or after the 1500 ms fallback.
		adManager.refreshAD();
		FontHelper.setFontTypeForIds(
				getWindow().getDecorView(),
				new int[] {R.id.tv_secure });

		featureCount = findViewById(FeatureFillView.class,
				R.id.view_feature_fill_view).prepareContent(this,
				shouldBackToMain(),
				new FeatureFillView.FeatureSelectListener() {
					@Override
					public void onFeatureSelected(int featureType,
							Intent intent) {
						selectedFeature = featureType;
						intent.putExtra(FeatureFillView.EXTRA_FEATURE,
								featureType);
						startActivity(intent);
						finish();
					}
				});
		// Guarded because registering the same subscriber twice makes EventBus throw.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	private void exitPage() {
		// Opens the back destination only when the main screen is not already active and this page
		// was entered in a way that requires returning there.
		if (!MainActivity.isActive && shouldBackToMain()) {
			startActivity(HotDotHelper.getBackDestIntent(this));
		}
		finish();
		// Closes the timed event that logActivity opened with its timed flag.
		Statistics.endTimedEvent("结果页停留时间");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		adManager = null;
	}

	private void scheduleAdFallback() {
		TaskScheduler.scheduleTaskOnUiThread(1500L, new Runnable() {
			@Override
			public void run() {
				if (!adShown.get()) {
					adShown.set(true);
					showResultContent(false);
					findViewById(FeatureFillView.class,
							R.id.view_feature_fill_view).prepareAdView();
				}
			}
		});
	}

	/**
	 * Moves ad_view from 16 dp below layout_des down to the screen height over 1 s. For example,
	 * with a layout_des bottom of 400 px and a density of 2, it runs from 432 to 1920 on a 1920 px
	 * screen. When showFeaturesAfter is set, showResultContent(false) then slides the panel back
	 * up showing the cards.
	 */
	private void slideAdOut(final boolean showFeaturesAfter) {
		// scroll down
		ValueAnimator va = ValueAnimator.ofInt(
				findViewById(R.id.layout_des).getBottom()
						+ ScreenUtils.dp2Px(16), ScreenUtils.getScreenHeight());
		va.setDuration(1000);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
				int currentValue = (Integer) animation.getAnimatedValue();
				// Uses a zero-duration animate() so each frame's value is applied at once.
				findViewById(R.id.ad_view).animate()
						.translationY(currentValue).setDuration(0).start();
			}
		});
		va.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (showFeaturesAfter) {
					showResultContent(false);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		va.setStartDelay(100);
		va.start();
	}

	/**
	 * Pins ad_view 16 dp below layout_des and sets the height of view_ad to the screen height
	 * minus 112 dp minus the height of layout_des. For example, 1920 - 224 - 300 = 1396 px at
	 * density 2. It then slides the panel from a translation of one screen height to 0 over 1 s,
	 * after a 100 ms delay.
	 */
	private void showResultContent(final boolean showAd) {
		RelativeLayout layout = findViewById(R.id.ad_view);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout
				.getLayoutParams();
		params.topMargin = findViewById(R.id.layout_des).getBottom()
				+ ScreenUtils.dp2Px(16);
		layout.setLayoutParams(params);

		// give enough place
		View adView = findViewById(R.id.view_ad);
		ViewGroup.LayoutParams adParams = adView.getLayoutParams();
		adParams.height = ScreenUtils.getScreenHeight()
				- ScreenUtils.dp2Px(112)
				- findViewById(R.id.layout_des).getHeight();
		// slide up from the bottom of the screen
		ValueAnimator va = ValueAnimator.ofInt(ScreenUtils.getScreenHeight(), 0);
		va.setDuration(1000);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
				int currentValue = (Integer) animation.getAnimatedValue();
				findViewById(R.id.ad_view).animate()
						.translationY(currentValue).setDuration(0).start();
			}
		});
		va.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// Cards are shown only for the non-ad case when at least one card exists. In every
				// other case the ad container is shown, including a fallback with no cards.
				if (!showAd && featureCount != 0) {
					findViewById(FeatureFillView.class,
							R.id.view_feature_fill_view).setVisibility(
							View.VISIBLE);
					findViewById(R.id.view_ad).setVisibility(View.GONE);
					Statistics.logEvent("导量-安全扫描结果页显示");
					if (findViewById(FeatureFillView.class,
							R.id.view_feature_fill_view).hasShowSmartLock()) {
						Statistics.logEvent("显示SmartLock开启卡片");
					}
				} else {
					findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
					findViewById(FeatureFillView.class,
							R.id.view_feature_fill_view).setVisibility(
							View.GONE);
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
		va.setStartDelay(100);
		va.start();
	}

	private class ResultAdView extends AdViewConfig {
		public ResultAdView(View rootView, String fbKey,
				String admobKey, int admobType, String unitTag,
				boolean isBanner) {
			super(rootView, fbKey, admobKey, admobType, unitTag,
					isBanner);
		}

		@Override
		public void onRefreshClicked() {
			// Forces a reload through the activity's manager, which onDestroy sets to null.
			SecurityResultAdActivity.this.adManager.forceRefreshAD(true);
		}

		@Override
		public void onAdShow() {
			super.onAdShow();
			// Any later onAdShow leaves the already revealed panel unchanged.
			if (!adShown.get()) {
				adShown.set(true);
				showResultContent(true);
			}
		}

		@Override
		public int getFbViewRes() {
			return R.layout.layout_facebook_ad_big_result;
		}

		@Override
		public int getAdmobHeight() {
			// Half the screen height, for example 960 px on a 1920 px screen.
			return ScreenUtils.getScreenHeight() / 2;
		}

		@Override
		public void onAdClicked(boolean isFromAdmob) {
			// With cards, they are prepared now and revealed when the user returns. Without cards,
			// the page exits after 1 s.
			if (featureCount > 0) {
				pendingFeatureShow = true;
				findViewById(FeatureFillView.class,
						R.id.view_feature_fill_view).prepareAdView();
			} else {
				TaskScheduler.scheduleTaskOnUiThread(1000L, new Runnable() {
					@Override
					public void run() {
						exitPage();
					}
				});
			}
		}
	}
}
