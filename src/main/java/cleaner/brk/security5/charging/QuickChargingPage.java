/*
 * Runs a full-screen charging page that is shown above the lock screen. It shows the clock, the
 * date, the battery percent and an estimated time to full charge, moves two wave views whose level
 * follows the battery, and floats three bubble images up toward the top of the wave while
 * charging. doInit builds all views once. After that, the battery, screen-off and screen-on events
 * arrive through the onEventMainThread overloads, and each one updates the same views only after
 * didInit is true. The batteryPercent and charging fields are the state that the text refresh, the
 * wave level and the bubble loop all read.
 */
package cleaner.brk.security5.charging;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.ads.AdViewConfig;
import cleaner.brk.security5.ads.NativeAdManager;
import cleaner.brk.security5.home.base.BasePage;
import cleaner.brk.security5.manager.BatteryMonitor;
import cleaner.brk.security5.manager.FontHelper;
import cleaner.brk.security5.model.events.ScreenOnEvent;
import cleaner.brk.security5.model.events.BatteryInfo;
import cleaner.brk.security5.model.events.ScreenOffEvent;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.ChargingTimeEstimator;
import cleaner.brk.security5.util.DateUtils;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.util.ScreenUtils;
import cleaner.brk.security5.view.dialog.QuickChargingDisableDialog;
import cleaner.brk.security5.view.wave.WaveView;

import java.util.concurrent.atomic.AtomicBoolean;

public class QuickChargingPage extends BasePage implements QuickChargingDisableDialog.QuickChargingListener {
	private WaveView backgroundWave;
	private WaveView foregroundWave;
	private TextView timeText;
	private TextView dateText;
	private TextView batteryPercentText;
	private TextView chargingTimeLeftText;
	/**
	 * Battery level shown on the page, compared with 100 to choose the finished state. It is
	 * written by loadBatteryPercent during init and by each battery event.
	 */
	private int batteryPercent;
	private NativeAdManager adManager;
	private RelativeLayout quickChargingMoreLayout;
	/**
	 * Battery percent at the last bubble restart caused by a battery event. It starts at 0 and
	 * initViews does not set it.
	 */
	private int lastBubblePercent;
	/**
	 * Set to true when showBubble(true) actually starts the bubbles, and to false by
	 * showBubble(false).
	 */
	private AtomicBoolean bubbleShowing = new AtomicBoolean(false);
	/**
	 * Starts as true, so the first init shows the charging state and starts the bubbles before any
	 * battery event has reported the real value.
	 */
	private boolean charging = true;

	public QuickChargingPage(Activity activity, int resId,
			boolean initLazy) {
		super(activity, resId, initLazy);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void doUnlockAnimation(int scrollY) {
		// Fades out over the first third of the screen height; the third is computed with integer
		// division. Example: with a 1920 px screen the third is 640, so scrollY 0 gives alpha 1,
		// 320 gives 0.5 and 640 gives 0.
		float percent = (ScreenUtils.getScreenHeight() / 3 - scrollY) * 1.0f
				/ (ScreenUtils.getScreenHeight() / 3);
		timeText.setAlpha(percent);
		dateText.setAlpha(percent);
		batteryPercentText.setAlpha(percent);
		findViewById(R.id.tv_battery_percent_unit).setAlpha(percent);
		chargingTimeLeftText.setAlpha(percent);
		findViewById(R.id.tv_left_time_desc).setAlpha(percent);
		findViewById(R.id.iv_charging).setAlpha(percent);
	}

	@Override
	protected void doInit() {
		// The order matters: initViews reads batteryPercent for the wave, and
		// setupClickListeners uses the layout that initViews looks up.
		loadBatteryPercent();
		initViews();
		setupClickListeners();

		// show full screen above the keyguard
		activityRef.get().getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		activityRef.get().getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		activityRef.get().getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The ad manager is created only once, so running doInit again keeps the existing manager.
		if (null == adManager) {
			adManager = new NativeAdManager(new QuickChargingAd(getView(), "",
					"ca-app-pub-0000000000000000/0000000000",
					2, "", false));
		}
		// This needs the views found in initViews, so it must run after it.
		refreshBatteryInfo();
	}

	private void initViews() {
		foregroundWave = findViewById(WaveView.class, R.id.wave_foreground);
		backgroundWave = findViewById(WaveView.class, R.id.wave_background);
		timeText = findViewById(TextView.class, R.id.tv_time);
		dateText = findViewById(TextView.class, R.id.tv_date);
		batteryPercentText = findViewById(TextView.class,
				R.id.tv_battery_percent);
		chargingTimeLeftText = findViewById(TextView.class,
				R.id.tv_charging_time_left);
		quickChargingMoreLayout = findViewById(RelativeLayout.class,
				R.id.layout_quick_charging_more);

		// Both views are set to exactly one screen height. They are given LinearLayout params, so
		// their parents must be LinearLayouts or layout fails with a class cast error.
		findViewById(R.id.layout_charging_view).setLayoutParams(
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils
								.getScreenHeight()));
		findViewById(R.id.tv_fill_content).setLayoutParams(
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils
								.getScreenHeight()));
		backgroundWave.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		// The wave never shows below 20 percent. Example: a battery at 5 percent draws the wave at
		// 20, while one at 64 draws it at 64.
		backgroundWave.setProgress(Math.max(20, batteryPercent));
		FontHelper.setFontTypeForIds(getView(), new int[] { R.id.tv_time,
				R.id.tv_date, R.id.tv_battery_percent,
				R.id.tv_battery_percent_unit, R.id.tv_left_time_desc,
				R.id.tv_charging_time_left, R.id.tv_title_security,
				R.id.tv_title_power });
		// Starts the wave and bubble animations as soon as the views exist. The bubbles start only
		// if charging is still true.
		enableWaveView(true);
		showBubble(true);
	}

	private void loadBatteryPercent() {
		batteryPercent = BatteryMonitor.getInstance().availBatteryPercent();
	}

	private void setupClickListeners() {
		// The more button only reveals the menu. The menu's own click handler hides it again and
		// opens the dialog.
		quickChargingMoreLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.layout_menu_quick_charging_disable)
						.setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.layout_menu_quick_charging_disable).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.layout_menu_quick_charging_disable).setVisibility(View.GONE);
				final Activity activity = activityRef.get();
				// Skips the dialog while the activity is finishing, because a dialog cannot attach
				// to a window that is going away.
				if (!activity.isFinishing()) {
					final QuickChargingDisableDialog dialog = new QuickChargingDisableDialog(activity);
					dialog.setCanceledOnTouchOutside(true);
					// This page receives the dialog's result: onOK hides the more button for good,
					// and onCancel does nothing.
					dialog.setListener(QuickChargingPage.this);
					dialog.show();
				}
			}
		});
	}

	public boolean isMenuShowed() {
		return findViewById(R.id.layout_menu_quick_charging_disable)
				.getVisibility() == View.VISIBLE;
	}
	
	public void hideMenu() {
		findViewById(R.id.layout_menu_quick_charging_disable).setVisibility(View.GONE);
	}

	public void enableWaveView(boolean enable) {
		if (enable) {
			foregroundWave.onVisibleChanged(View.VISIBLE);
			// The background wave starts 1000 ms after the foreground wave, which staggers the
			// two. Turning the waves off stops both at once.
			TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {

				@Override
				public void run() {
					backgroundWave.onVisibleChanged(View.VISIBLE);
				}
			});
		} else {
			foregroundWave.onVisibleChanged(View.GONE);
			backgroundWave.onVisibleChanged(View.GONE);
		}
	}

	private void refreshBatteryInfo() {
		long currentTime = System.currentTimeMillis();
		timeText.setText(DateUtils.formatTimeWithStyle(currentTime, "HH:mm"));
		final String weekday = DateUtils.getWeekString();
		final String month = DateUtils.getMonthString();
		final String day = DateUtils.getDayInMonth(currentTime)
				+ ResourceUtils.getString(R.string.date_unit);
		// Date text follows the pattern "weekday , month day", where the day ends with the
		// date_unit string resource.
		dateText.setText(weekday + " , " + month + " " + day);
		batteryPercentText.setText(batteryPercent + "");
		backgroundWave.setProgress(Math.max(batteryPercent, 20));
		findViewById(TextView.class, R.id.tv_left_time_desc).setText(
				R.string.charging_time_consuming);
		// At 100 percent the time label shows the finished text and its caption is hidden. Below
		// 100, the remaining time is estimated.
		if (batteryPercent == 100) {
			chargingTimeLeftText.setText(R.string.charging_finish);
			findViewById(R.id.tv_left_time_desc).setVisibility(View.GONE);
		} else {
			// Remaining time is the estimate for one percent multiplied by the percent still
			// missing. Example: at 60 percent the one-percent estimate is multiplied by 40.
			long[] hm = DateUtils.getHoursAndMinutes(ChargingTimeEstimator
					.getChargingTimeForOnePercent(charging)
					* (100 - batteryPercent));
			String hourStr = "";
			String minuteStr = "";
			// Any result that does not have two parts leaves both strings empty, so the label
			// shows a single space.
			if (hm.length == 2) {
				// Pads values below 10 with a leading zero. Example: hm {1, 5} becomes "01" plus
				// the hour string and "05" plus the minute string; 12 stays 12.
				hourStr = (hm[0] < 10 ? "0" + hm[0] : hm[0]) + ResourceUtils.getString(R.string.hour);
				minuteStr = (hm[1] < 10 ? "0" + hm[1] : hm[1]) + ResourceUtils.getString(R.string.minute);
			}
			chargingTimeLeftText.setText(hourStr + " " + minuteStr);
			findViewById(R.id.tv_left_time_desc).setVisibility(View.VISIBLE);
		}
		// These run last, so the charging flag overrides the visibility set in the branches above;
		// the time label stays gone at 100 percent.
		findViewById(R.id.iv_charging).setVisibility(charging ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.tv_charging_time_left).setVisibility(charging ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.tv_left_time_desc).setVisibility(charging ? (batteryPercent == 100 ? View.GONE : View.VISIBLE) : View.INVISIBLE);
	}

	public void showBubble(final boolean show) {
		final View bubble1 = findViewById(ImageView.class, R.id.img_bubble1);
		final View bubble2 = findViewById(ImageView.class, R.id.img_bubble2);
		final View bubble3 = findViewById(ImageView.class, R.id.img_bubble3);
		if (show) {
			// A show request made while not charging does nothing and leaves bubbleShowing
			// unchanged. A hide request always clears all three bubbles.
			if (charging) {
				bubbleShowing.set(true);
				showBubbleAnim(bubble1, 1000);
				showBubbleAnim(bubble2, 3000);
				showBubbleAnim(bubble3, 6000);
			}
		} else {
			bubbleShowing.set(false);
			bubble1.clearAnimation();
			bubble2.clearAnimation();
			bubble3.clearAnimation();
		}
	}

	public void showBubbleAnim(final View view, int delay) {
		// Stops any running animation first, so a restart does not stack on an old cycle. The new
		// cycle starts after the given delay.
		view.clearAnimation();
		TaskScheduler.scheduleTaskOnUiThread(delay, new Runnable() {
			@Override
			public void run() {
				// The height is read when the delayed task runs, so it uses the wave level at that
				// moment. Example: a 1920 px screen at wave progress 50 gives endY 960.
				final float endY = ScreenUtils.getScreenHeight()
						* backgroundWave.getProgress() / 100;
				TranslateAnimation animation = new TranslateAnimation(0.0f,
						0.0f, 0.0f, -endY + 40.0f);
				animation.setDuration(15000);
				animation
						.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(
									Animation tranAnim) {
							}

							@Override
							public void onAnimationRepeat(
									Animation tranAnim) {
							}

							@Override
							public void onAnimationEnd(
									Animation tranAnim) {
								// Repeats the same animation for as long as charging stays true.
								// Once charging turns false, the loop ends at the end of the
								// current cycle.
								if (charging) {
									view.startAnimation(tranAnim);
								} else {
									view.clearAnimation();
								}
							}

						});
				view.startAnimation(animation);
			}
		});
	}

	/**
	 * Ad layout settings for this page: it picks the charging-specific native ad layouts, uses 24
	 * dp side margins, and turns off click-time logging.
	 */
	private class QuickChargingAd extends AdViewConfig {
		public QuickChargingAd(View rootView, String fbKey, String admobKey,
				int admobType, String unitTag, boolean isBanner) {
			super(rootView, fbKey, admobKey, admobType, unitTag,
					isBanner);
		}

		@Override
		public int getFbViewRes() {
			return R.layout.layout_ad_for_quick_charging;
		}

		@Override
		public int getAdmobViewRes(int admobViewType, boolean isAppInstall) {
			return isAppInstall ? R.layout.layout_admob_advanced_app_install_ad_for_charging
					: R.layout.layout_admob_advanced_content_ad_for_charging;
		}

		@Override
		public int getAdViewMarginLeft() {
			return ScreenUtils.dp2Px(24);
		}

		@Override
		public int getAdViewMarginRight() {
			return ScreenUtils.dp2Px(24);
		}

		@Override
		public boolean shouldLogClickTime() {
			return false;
		}
	}

	/**
	 * The fields are updated even before init. Views are refreshed only once they exist, because
	 * doInit re-reads the percent itself.
	 */
	public void onEventMainThread(BatteryInfo ev) {
		batteryPercent = ev.batteryPercent();
		charging = ev.charging;
		if (didInit()) {			
			refreshBatteryInfo();
			if (!charging) {
				showBubble(false);
			} else if (!bubbleShowing.get() || lastBubblePercent != batteryPercent) {
				lastBubblePercent = batteryPercent;
				showBubble(true);
			}
		}
	}

	public void onEventMainThread(ScreenOffEvent ev) {
		if (didInit()) {
			// Stops both waves and all bubbles while the screen is off, then restarts them on
			// screen-on.
			enableWaveView(false);
			showBubble(false);
		}
	}

	public void onEventMainThread(ScreenOnEvent ev) {
		if (didInit()) {
			enableWaveView(true);
			showBubble(true);
		}
	}

	@Override
	public void becomeVisible() {
		super.becomeVisible();
	}

	@Override
	public void pageOnResume() {
		super.pageOnResume();
		// Waits 1000 ms when init has not happened yet, giving lazy init a chance to run first.
		// The check inside the task is repeated because init may still be pending after that
		// delay.
		TaskScheduler.scheduleTaskOnUiThread(didInit() ? 0 : 1000,
				new Runnable() {
					@Override
					public void run() {
						if (didInit()) {
							refreshBatteryInfo();
							adManager.refreshAD();
						}
					}
				});
	}

	@Override
	public boolean onBackPressed() {
		if (findViewById(R.id.layout_menu_quick_charging_disable)
				.getVisibility() == View.VISIBLE) {
			findViewById(R.id.layout_menu_quick_charging_disable)
					.setVisibility(View.GONE);
		}
		// Returns false in every case, including when it has just closed the menu.
		return false;
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onOK() {
		// Hiding the more button means the disable menu cannot be opened again from this page.
		quickChargingMoreLayout.setVisibility(View.GONE);
	}

}
