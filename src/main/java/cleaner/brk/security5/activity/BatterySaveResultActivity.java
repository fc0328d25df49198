/*
 * Shows the result screen after a battery-saving run: it turns a saved level from the launching
 * intent into an estimated number of extra minutes, fills a panel of feature suggestions and loads
 * a native ad. A panel then slides up from the bottom showing either the ad or the features,
 * triggered by whichever comes first, the ad reporting it is shown or a 1.5-second timer, with
 * adShown letting only the first one act. An ad click sets pendingAdClick so that onResume later
 * slides the ad away and reveals the features, and an EventBus subscription closes the page when
 * the chosen feature finishes.
 */
package cleaner.brk.security5.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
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
import cleaner.brk.security5.util.FileSizeFormatter;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.util.ScreenUtils;
import cleaner.brk.security5.util.Statistics;
import cleaner.brk.security5.view.FeatureFillView;

import com.power.battery.BatteryHelper;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

public class BatterySaveResultActivity extends BaseActivity {

	private TextView extendValueView;

	private TextView extendByView;

    private NativeAdManager adManager;

    /**
     * Read from the intent extra; zero, including a missing extra, switches the page to a
     * promotion message instead of an estimate.
     */
    private long saveLevel;

    /**
     * Set by whichever of onAdShow or the reveal timer runs first, so the result panel is revealed
     * only once.
     */
    private AtomicBoolean adShown = new AtomicBoolean(false);
    
    private int selectedFeature;

    /**
     * Card count reported by prepareContent; zero forces the panel to show the ad and makes an ad
     * click close the page.
     */
    private int featureCount;
    
    /**
     * Set when the ad is clicked while feature cards exist, and consumed by the next onResume.
     */
    private boolean pendingAdClick;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_battery_result);
		initViews();
        loadAd();
        // Started after the ad request so the panel still appears if the ad has not shown within
        // 1.5 seconds.
        scheduleAdReveal();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs once after returning from an ad click; clearing the flag keeps later resumes from
		// sliding the ad again.
		if (pendingAdClick) {
			slideAdOut(true);
			pendingAdClick = false;
		}
	}

	private void initViews() {
        setPageTitle(R.string.result_page_battery_save);
		extendValueView = findViewById(R.id.tv_extend_value);
		extendByView = findViewById(R.id.tv_extend_by);
		saveLevel = getIntent().getLongExtra("intent_data", 0);
        if (saveLevel == 0) {
            extendByView.setVisibility(View.GONE);
            extendValueView.setText(R.string.battery_result_good_promotion);
        } else {
            // The estimate is the helper's time for the level divided by 10 plus a random 2 to 4,
            // since Math.random()*3+2 lies in [2,5) and the cast truncates; a helper result of 300
            // gives 32, 33 or 34 minutes.
            int extendMinutes = BatteryHelper.availBatteryTime(this, (int) saveLevel) / 10
                    + (int) (Math.random() * 3.0 + 2.0);
            extendValueView.setText(FileSizeFormatter.formatLocaleInteger(extendMinutes) + ResourceUtils.getString(R.string.minute));
        }
		FeatureFillView featureFillView = findViewById(FeatureFillView.class, R.id.view_feature_fill_view);
		this.featureCount = featureFillView.prepareContent(this, 8,
                shouldBackToMain(),
				new FeatureFillView.FeatureSelectListener() {
					@Override
					public void onFeatureSelected(int which, Intent intent) {
                        // Kept so a later FeatureFinishedEvent for this feature can close the page.
                        selectedFeature = which;
						intent.putExtra(FeatureFillView.EXTRA_FEATURE, which);
						startActivity(intent);
						finish();
					}
				});

		// The guard keeps a repeated call from registering twice; onDestroy unregisters.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

    private void loadAd() {
        adManager = new NativeAdManager(new ResultAdListener(
                        getWindow().getDecorView(), "", "ca-app-pub-0000000000000000/0000000000", 2, "", false
                ));
        // With refresh-on-click off, a click is handled only by onAdClicked below.
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
    }

    @Override
	public void onBackPressed() {
		onFinish();
	}

	public void onFinish() {
        // The back destination is opened only when the main screen is not already active and
        // shouldBackToMain asks for it.
        if (!MainActivity.isActive && shouldBackToMain()) {
            startActivity(HotDotHelper.getBackDestIntent(this));
        }
        finish();
		// Ends the timed stay event that logActivity starts.
		Statistics.endTimedEvent("结果页停留时间");
	}

	@Override
	protected void logActivity() {
		Statistics.logEvent("结果页停留时间", true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
        adManager = null;
	}

    private class ResultAdListener extends AdViewConfig {
        public ResultAdListener(View rootView, String fbKey, String admobKey, int admobType, String unitTag,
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
            // The timer may already have revealed the panel with the features, so a late ad does
            // not animate it in again.
            if (adShown.get()) {
                return;
            }

            adShown.set(true);
            // Passing true makes the revealed panel show the ad rather than the feature cards.
            BatterySaveResultActivity.this.revealResultPanel(true);
        }

        @Override
        public int getAdmobHeight() {
            // Reserves half the screen height for the AdMob view.
            return ScreenUtils.getScreenHeight() / 2;
        }

        @Override
        public void onAdClicked(boolean isAdmob) {
            // With cards to offer, the page stays and onResume swaps the ad for them; with none,
            // the page closes one second after the click.
            if (featureCount > 0) {
                pendingAdClick = true;
                BatterySaveResultActivity.this.findViewById(FeatureFillView.class, R.id.view_feature_fill_view)
                        .prepareAdView();
            } else {
                TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                    @Override
                    public void run() {
                        BatterySaveResultActivity.this.onFinish();
                    }
                });
            }
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_result;
        }
    }

	private void scheduleAdReveal() {
        TaskScheduler.scheduleTaskOnUiThread(1500, new Runnable() {
            @Override
            public void run() {
                // Reached only if the ad has not shown yet, so the panel opens with the features
                // and the fill view prepares its ad slot.
                if (!adShown.get()) {
                    adShown.set(true);
                    revealResultPanel(false);
                    BatterySaveResultActivity.this.findViewById(FeatureFillView.class, R.id.view_feature_fill_view)
                            .prepareAdView();
                }
            }
        });
	}
	
	private void slideAdOut(final boolean showFeaturesAfter) {
		// Moves the ad from its anchored spot, 16dp below the description block, down to the
		// screen height, taking it off screen over one second after a 100ms delay.
		ValueAnimator animator = ValueAnimator.ofInt(findViewById(R.id.layout_des).getBottom() +
                                ScreenUtils.dp2Px(16), ScreenUtils.getScreenHeight());
		animator.setDuration(1000);

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
				int val = (Integer) animation.getAnimatedValue();
				// Each frame sets translationY through a zero-length animation, so the view
				// follows the animator's value directly.
				findViewById(R.id.ad_view).animate().translationY(val).setDuration(0).start();

			}
		});
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// onResume passes true, so the panel slides back in with showAd false, which shows
				// the feature cards.
				if (showFeaturesAfter) {
                    revealResultPanel(false);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		animator.setStartDelay(100);
		animator.start();
	}
	
	private void revealResultPanel(final boolean showAd) {
        RelativeLayout adView = findViewById(R.id.ad_view);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
        // Anchors the ad panel 16dp below the description block, the same offset slideAdOut starts
        // from.
        layoutParams.topMargin = findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16);
        adView.setLayoutParams(layoutParams);

        // The ad area takes the rest of the screen after 112dp and the description height; a
        // 1920px screen, 336px for 112dp and a 400px description leave 1184px.
        findViewById(R.id.view_ad).getLayoutParams().height = ScreenUtils.getScreenHeight() -
                ScreenUtils.dp2Px(56 + 56) - findViewById(R.id.layout_des).getHeight();

        // translationY runs from a full screen height down to 0, so the panel slides up from below
        // into its anchored place.
        ValueAnimator animator = ValueAnimator.ofInt(ScreenUtils.getScreenHeight(), 0);
        animator.setDuration(1000);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int val = (Integer) animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate().translationY(val).setDuration(0).start();

            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Content is chosen as the slide starts: the ad when requested or when there are
                // no cards, otherwise the cards plus their display statistics.
                if (showAd || featureCount == 0) {
                    findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.GONE);
                } else {
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_ad).setVisibility(View.GONE);
                    Statistics.logEvent("导量-省电结果页显示");
                    if (findViewById(FeatureFillView.class, R.id.view_feature_fill_view).hasShowSmartLock()) {
                        Statistics.logEvent("显示SmartLock开启卡片");
                    }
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
        animator.setStartDelay(100);
        animator.start();
    }

	/**
	 * Called by EventBus on the main thread while this page is registered.
	 */
	public void onEventMainThread(FeatureFinishedEvent event) {
		// feature type 0 never matches, since selectedFeature starts at 0; only a matching feature
		// that finished, not left by the back key, closes the page.
		if (event.featureType != 0 && selectedFeature == event.featureType && !isFinishing()) {
			if (!event.backPressed) {
				finish();
			}
		}
	}
}
