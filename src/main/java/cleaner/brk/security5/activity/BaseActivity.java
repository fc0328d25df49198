/*
 * Sets up every screen built on this base. On creation it stores the theme's background color in
 * AppPrefs, starts a statistics session and applies the user's chosen language. It also schedules
 * an activity event to be logged one second later. On destruction it ends that event and the
 * session. The "parent_type" intent extra links logActivity, onDestroy and callerTypeEquals.
 * Helpers cover click binding, the page title and typed view lookup.
 */
package cleaner.brk.security5.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.stats.CallerInfo;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.stats.RetentionReporter;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.FontHelper;
import cleaner.brk.security5.util.Statistics;
import cleaner.brk.security5.util.StringUtils;
import cleaner.brk.security5.thread.TaskScheduler;

import java.util.Locale;

public class BaseActivity extends Activity {
	/**
	 * Read once when the activity object is built, so it holds whatever ApplicationEx.onCreate
	 * stored in the singleton.
	 */
	ApplicationEx app = ApplicationEx.getInstance();
	
    /**
     * 根据语言参数选择合适的语言
     */
    private void applyLanguagePreference() {
    	try {
	    	// The preference holds a language code. "DEFAULT" follows the device language, and any
	    	// code not listed below applies nothing. For example, "ja" becomes Locale("ja"), while
	    	// "xx" leaves the current locale in place.
	    	String language = AppPrefs.getString("lion_language", "DEFAULT");
			if(language.equals("DEFAULT")) {
				applyLocale(new Locale(Locale.getDefault().getLanguage()));
			}else if(language.equals("en")) {
				applyLocale(new Locale("en"));
			}else if(language.equals("zh")) {
				applyLocale(new Locale("zh"));
			}else if(language.equals("ar")) {
				applyLocale(new Locale("ar"));
			}else if(language.equals("de")) {
				applyLocale(new Locale("de"));
			}else if(language.equals("es")) {
				applyLocale(new Locale("es"));
			}else if(language.equals("fr")) {
				applyLocale(new Locale("fr"));
			}else if(language.equals("hi")) {
				applyLocale(new Locale("hi"));
			}else if(language.equals("in")) {
				applyLocale(new Locale("in"));
			}else if(language.equals("it")) {
				applyLocale(new Locale("it"));
			}else if(language.equals("ja")) {
				applyLocale(new Locale("ja"));
			}else if(language.equals("ko")) {
				applyLocale(new Locale("ko"));
			}else if(language.equals("pt")) {
				applyLocale(new Locale("pt"));
			}else if(language.equals("ru")) {
				applyLocale(new Locale("ru"));
			}else if(language.equals("th")) {
				applyLocale(new Locale("th"));
			}else if(language.equals("tr")) {
				applyLocale(new Locale("tr"));
			}else if(language.equals("vi")) {
				applyLocale(new Locale("vi"));
			}
    	}catch(Exception e) {
    		// A failure while reading the preference or updating the configuration is only logged,
    		// and the activity keeps its current locale.
    		Logger.error(e);
    	}
    }
    
    private void applyLocale(Locale locale) {
        // Changes the configuration object owned by these resources and pushes it back, so only
        // resources looked up after this call use the new locale.
        Configuration cfg = getResources().getConfiguration();
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        cfg.locale = locale;
        resources.updateConfiguration(cfg, dm);
    }
	
	public void doBack(View view) {
		// Takes a View so it can be wired up as a click handler, and then acts exactly like the
		// back key.
		onBackPressed();
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TypedValue typedBackground = new TypedValue();
		// Resolves the theme's background attribute and stores its raw data under "color". Each
		// activity creation overwrites it, so it reflects the most recently created screen.
		getTheme().resolveAttribute(R.attr.background, typedBackground, true);
		AppPrefs.setInt("color", typedBackground.data);
        Statistics.onStartSession(this);
        // Runs after super.onCreate and before any subclass code that follows its super call, so
        // strings loaded afterwards use the chosen locale.
        applyLanguagePreference();
        
		// logActivity runs through TaskScheduler 1000 ms later, not during onCreate.
		TaskScheduler.schedule(1000, new Runnable() {
			@Override
			public void run() {
				logActivity();
			}
		});
		
		RetentionReporter.reportActivity();//产生一次activity行为
		RetentionReporter.reportRetention();//上报留存天数
		// "memory_detect" lines are logged on create, destroy and finalize, each with the class
		// name and calling function, so the lifetime of an instance can be traced.
		Logger.d("memory_detect", this.getClass().getName() + "-" + CallerInfo._FUNC_());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// An explicit collection request on every pause; the runtime may treat it only as a hint.
		Runtime.getRuntime().gc();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the event that logActivity opened with logEvent(parent_type, true). Nothing is
		// sent when the extra is absent or empty.
		String parent_type = getIntent().getStringExtra("parent_type");
		if(!StringUtils.isEmpty(parent_type)) {
			Statistics.endTimedEvent(parent_type);
		}
        Statistics.onEndSession(this);
		Logger.d("memory_detect", this.getClass().getName() + "-" + CallerInfo._FUNC_());
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Logger.d("memory_detect", this.getClass().getName() + "-" + CallerInfo._FUNC_());
	}

	public final void bindClick(int viewId, View.OnClickListener onClickListener) {
		// Each id must exist in the current layout; otherwise findViewById returns null and this
		// call throws.
		findViewById(viewId).setOnClickListener(onClickListener);
	}

	public final void bindClicks(int[] viewIds, View.OnClickListener onClickListener) {
		for (int viewId : viewIds) {
			bindClick(viewId, onClickListener);
		}
	}
	
	protected void logActivity() {
		// Runs on the scheduler one second after onCreate, reads the same extra as onDestroy, and
		// logs it only when it is non-empty.
		String parent_type = getIntent().getStringExtra("parent_type");
		if(!StringUtils.isEmpty(parent_type)) {
			Statistics.logEvent(parent_type, true);
		}
	}

	/**
	 * 设置顶部栏标题
	 */
	protected void setPageTitle(int title) {
		try {
			// Any failure, including a layout without tv_title, is swallowed and the screen is
			// left unchanged.
			findViewById(TextView.class, R.id.tv_title).setText(title);
			FontHelper.setFontType(findViewById(TextView.class, R.id.tv_title));
		} catch (Exception e) {}
	}

	/**
	 * 判断调用类型
	 */
	protected boolean callerTypeEquals(String type) {
		// Returns false when the extra is absent; a null type also yields false because
		// equals(null) is false.
		return (getIntent().getStringExtra("parent_type") != null && getIntent().getStringExtra("parent_type").equals(type));
	}

	/**
	 * 是否跳回主菜单
	 */
	protected boolean shouldBackToMain() {
		return getIntent().getBooleanExtra("back_to_main", false);
	}

	protected <T extends View> T findViewById(Class<T> clazz, int id) {
		View view = findViewById(id);
		// Returns null when the id is absent. The cast is not checked here, so a wrong class only
		// fails where the caller uses the result.
		return view == null ? null : (T) view;
	}
}
