/*
 * Shows the junk-clean result, the freed size passed in "intent_data", then slides up a panel
 * holding either a native ad or FeatureFillView cards. onAdShow and a 1500 ms timeout race to
 * reveal the panel, and adShown lets only the first one proceed. If the user clicks the ad while
 * cards exist, onResume slides the ad away on return and shows the cards; with no cards the page
 * exits after a second. Picking a card starts that card's page and closes this one, and a
 * FeatureFinishedEvent for the chosen feature also closes it.
 */
package cleaner.brk.security5.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.ads.AdViewConfig;
import cleaner.brk.security5.ads.NativeAdManager;
import cleaner.brk.security5.manager.FontHelper;
import cleaner.brk.security5.manager.HotDotHelper;
import cleaner.brk.security5.model.events.FeatureFinishedEvent;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.FileSizeFormatter;
import cleaner.brk.security5.util.ScreenUtils;
import cleaner.brk.security5.util.Statistics;
import cleaner.brk.security5.view.FeatureFillView;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

public class JunkCleanResultActivity extends BaseActivity {
	private Context context;
	private long cleanedSize; // 清理完成后删除的文件总大小
	private NativeAdManager adController;
	/**
	 * featureCount is the number of prepared cards; selectedFeature is the last card picked,
	 * matched against FeatureFinishedEvent.
	 */
	private int featureCount, selectedFeature;
	/**
	 * Set when the ad is clicked while cards exist; onResume uses it once.
	 */
	private boolean pendingFeatureShow;
	/**
	 * Lets only the first of the 1500 ms timeout and onAdShow run revealResultPanel; the later one
	 * is skipped.
	 */
	private AtomicBoolean adShown = new AtomicBoolean(false);

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_junk_clean_result);
		initViews();
		HotDotHelper.resetHotDotInfo(1);
		// Starts the 1500 ms fallback in case no ad shows first.
		scheduleAdLoad();
	}

	@Override protected void onResume() {
		super.onResume();
		// On return after an ad click, slides the ad away and then shows the cards. The flag is
		// cleared so later resumes do nothing.
		if (pendingFeatureShow) {
			slideAdOut(true);
			pendingFeatureShow = false;
		}
	}

	@Override public void onBackPressed() {
		exitPage();
	}

	@Override protected void logActivity() {
		// Starts a timed event that exitPage ends.
		Statistics.logEvent("\u7ed3\u679c\u9875\u505c\u7559\u65f6\u95f4", true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guarded by isRegistered to match the guarded register call in initViews.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		adController = null;
	}

	private void initViews() {
		context = this;
		cleanedSize = getIntent().getLongExtra("intent_data", 0);
		setPageTitle(R.string.result_page_junk_clean);
		// A size of 0 or less shows the best-status message instead of a size.
		if (cleanedSize <= 0) {
			findViewById(TextView.class, R.id.tv_clean_result_status).setText(getResources().getString(R.string.junk_clean_result_status_best));
		} else {
			findViewById(TextView.class, R.id.tv_clean_result_status).setText(
					getResources().getString(R.string.cleaned) + ": " + FileSizeFormatter.formatFileSize(this, cleanedSize, true, "0B"));
		}
		// Ad loading starts here, before onCreate schedules the 1500 ms fallback.
		adController = new NativeAdManager(new JunkAdListener(getWindow().getDecorView(), "",
				"ca-app-pub-0000000000000000/0000000000", 2,
				"", false));
		adController.setRefreshWhenClicked(false);
		adController.refreshAD();
		FontHelper.setFontTypeForIds(getWindow().getDecorView(), new int[] { R.id.tv_clean_result_title });
		// The number of cards prepared. 0 makes revealResultPanel always show the ad.
		featureCount = findViewById(FeatureFillView.class, R.id.view_feature_fill_view)
				.prepareContent(this, 1, shouldBackToMain(), new FeatureFillView.FeatureSelectListener() {
					@Override public void onFeatureSelected(int feature, Intent data) {
						// Kept so onEventMainThread can match this feature's finish event.
						selectedFeature = feature;
						data.putExtra(FeatureFillView.EXTRA_FEATURE, feature);
						JunkCleanResultActivity.this.startActivity(data);
						JunkCleanResultActivity.this.finish();
					}
				});
		// Registration lets onEventMainThread receive FeatureFinishedEvent; the check stops a
		// second registration.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	private void exitPage() {
		if (!MainActivity.isActive && shouldBackToMain()) {
			startActivity(HotDotHelper.getBackDestIntent(this));
		}
		finish();
		// Ends the timed event started in logActivity.
		Statistics.endTimedEvent("\u7ed3\u679c\u9875\u505c\u7559\u65f6\u95f4");
	}

	private void scheduleAdLoad() {
		// If no ad has shown within 1500 ms, this reveals the panel without the ad and asks
		// FeatureFillView to prepare its ad view. If onAdShow came first, it does nothing.
		TaskScheduler.scheduleTaskOnUiThread(1500, new Runnable() {
			@Override public void run() {
				if (!adShown.get()) {
					adShown.set(true);
					revealResultPanel(false);
					findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
				}
			}
		});
	}

	private void slideAdOut(final boolean showFeaturesAfter) {
		// Slides the ad container from where its top margin holds it, 16 dp below the
		// description, down to the screen height, which is off screen.
		int descBottom = findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16);
		// For example, a 1920 px screen and a description bottom plus 16 dp of 548 px move the ad
		// 1372 px down.
		ValueAnimator inAnimator = ValueAnimator.ofInt(0, ScreenUtils.getScreenHeight() - descBottom);

		inAnimator.setDuration(1000L);
		inAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Each frame makes the ad visible and applies the value as translationY with a
				// zero-length animation, so the view follows the animator directly.
				findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
				int animatedValue = (Integer) animation.getAnimatedValue();
				findViewById(R.id.ad_view).animate().translationY(animatedValue).setDuration(0).start();
			}
		});
		inAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// After an ad click, once the ad is off screen, revealResultPanel(false) slides
				// the panel back up showing the cards.
				if (showFeaturesAfter) {
					revealResultPanel(false);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		inAnimator.setStartDelay(100);
		inAnimator.start();
	}

	private void revealResultPanel(final boolean showAd) {
		RelativeLayout layoutParent = findViewById(R.id.ad_view);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layoutParent.getLayoutParams();
		// Anchors the panel 16 dp below the description block.
		lp.topMargin = findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16);
		layoutParent.setLayoutParams(lp);
		ViewGroup.LayoutParams lpAd = findViewById(R.id.view_ad).getLayoutParams();
		// The ad area fills the rest of the screen. For example, a 1920 px screen, 112 dp at 336
		// px and a 400 px description give 1184 px.
		lpAd.height = ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(112) - findViewById(R.id.layout_des).getHeight();

		// Slides in from one full screen height below its place to 0, over 1000 ms after a 100 ms
		// delay. The choice between ad and cards is made when the animation starts.
		ValueAnimator animator = ValueAnimator.ofInt(ScreenUtils.getScreenHeight(), 0);

		animator.setDuration(1000L);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override public void onAnimationUpdate(ValueAnimator animation) {
				findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
				int animatedValue = (Integer) animation.getAnimatedValue();
				findViewById(R.id.ad_view).animate().translationY(animatedValue).setDuration(0).start();
			}
		});
		animator.addListener(new Animator.AnimatorListener() {
			@Override public void onAnimationStart(Animator animation) {
				// showAd is true only when an ad has loaded. That case, or having no cards, shows
				// the ad; otherwise the cards show.
				if (showAd || featureCount == 0) {
					findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
					findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.GONE);
				} else {
					findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.VISIBLE);
					findViewById(R.id.view_ad).setVisibility(View.GONE);
					// Logs a statistics event every time the cards are shown, and a second one
					// when FeatureFillView shows a SmartLock card.
					Statistics.logEvent("\u5bfc\u91cf-\u5783\u573e\u6e05\u7406\u7ed3\u679c\u9875\u663e\u793a");
					if (findViewById(FeatureFillView.class, R.id.view_feature_fill_view).hasShowSmartLock()) {
						Statistics.logEvent("\u663e\u793aSmartLock\u5f00\u542f\u5361\u7247");
					}
				}
			}

			@Override public void onAnimationRepeat(Animator animation) {
			}

			@Override public void onAnimationEnd(Animator animation) {
			}

			@Override public void onAnimationCancel(Animator animation) {
			}
		});
		animator.setStartDelay(100);
		animator.start();
	}

	public void onEventMainThread(FeatureFinishedEvent event) {
		// A feature type of 0 is ignored. The page closes only when the selected feature reports that
		// it finished, not that its page was left by the back key.
		if (event.featureType != 0 && selectedFeature == event.featureType) {
			if (!isFinishing() && !event.backPressed) {
				finish();
			}
		}
	}

	private class JunkAdListener extends AdViewConfig {
		public JunkAdListener(View rootView, String fbKey, String admobKey, int admobType, String unitTag, boolean isBanner) {
			super(rootView, fbKey, admobKey, admobType, unitTag, isBanner);
		}

		@Override public int getFbViewRes() {
			return R.layout.layout_facebook_ad_big_result;
		}

		@Override public int getAdmobHeight() {
			// The AdMob view is half the screen height.
			return ScreenUtils.getScreenHeight() / 2;
		}

		@Override public void onRefreshClicked() {
			adController.forceRefreshAD(true);
		}

		@Override public void onAdShow() {
			super.onAdShow();

			// Reveals the panel with the ad only if the 1500 ms fallback has not already revealed
			// the cards.
			if (!adShown.get()) {
				adShown.set(true);
				revealResultPanel(true);
			}
		}

		@Override public void onAdClicked(boolean isAM) {
			// With cards, the switch to the cards waits for onResume, when the user comes back
			// from the ad.
			if (featureCount > 0) {
				pendingFeatureShow = true;
				findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
			} else {
				// With no cards there is nothing to show after the ad, so the page exits after
				// 1000 ms.
				TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
					@Override public void run() {
						exitPage();
					}
				});
			}
		}
	}
}
