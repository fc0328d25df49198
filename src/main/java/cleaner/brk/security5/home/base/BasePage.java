/*
 * Inflates a layout into a root view, keeps a weak reference to the activity, and offers view
 * lookup and click-binding helpers over that root. Lifecycle setup runs at most once, either from
 * the constructor or later through initLazy. It ties EventBus registration to the root view's
 * window attachment and posts doInit to the UI thread, and didInit then reports true.
 * becomeVisible and becomeInVisible only toggle the visible flag, and the other hooks are empty
 * defaults for subclasses.
 */
package cleaner.brk.security5.home.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cleaner.brk.security5.model.events.EventMessage;

import cleaner.brk.security5.stats.CallerInfo;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.thread.TaskScheduler;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

/**
 * 基本的页面类
 *
 */
public abstract class BasePage {

	private ViewGroup rootView;
	protected WeakReference<Activity> activityRef;
	protected boolean visible = false;

	private int layoutRes;

	private boolean initialized;

	private boolean lifecycleSetUp;

	public BasePage(Activity activity, int resId, boolean initLazy) {
		this.activityRef = new WeakReference<Activity>(activity);
		this.layoutRes = resId;
		// activityRef.get() is used at once, so the activity passed in must be non-null; inflating
		// with a null parent leaves the root detached until some container adds it.
		this.rootView = (ViewGroup) activityRef.get().getLayoutInflater()
				.inflate(layoutRes, null, false);
		if (!initLazy) {
			setupLifecycle();
		}

		Logger.d("memory_detect",getClass().getName() + "-" + CallerInfo._FUNC_());
	}

	/**
	 * 获取页面的根view
	 */
	public View getView() {
		return rootView;
	}

	/**
	 * 查找页面的子view
	 */
	public View findViewById(int id) {
		return rootView.findViewById(id);
	}

	/**
	 * 设置点击事件
	 */
	public void bindClick(int id, View.OnClickListener listener) {
		// An id that is not under the root view gives a null view here and a NullPointerException.
		findViewById(id).setOnClickListener(listener);
	}

	/**
	 * 批量设置点击事件
	 */
	public void bindClicks(int[] ids, View.OnClickListener listener) {
		for (int id : ids) {
			bindClick(id, listener);
		}
	}

	/**
	 * 查找view
	 */
	protected <T extends View> T findViewById(Class<T> clazz, int id) {
		View view = findViewById(id);
		// The cast is unchecked, so a wrong type only fails where the caller assigns the result.
		return view == null ? null : (T) view;
	}

	public boolean didInit() {
		return initialized;
	}

	// 初始化数据
	public void initLazy() {
		// The flag stops a second setup, which would add another attach listener and run doInit
		// twice.
		if (!lifecycleSetUp) {
			setupLifecycle();
		}
	}

	private void setupLifecycle() {
		lifecycleSetUp = true;

		// Event bus subscription follows window attachment: registered while the root view is
		// attached (already, or later), dropped when it is detached.
		rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				BasePage.this.onShown();
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				BasePage.this.onHide();
			}
		});
		// The listener fires only on future attach events, so a root that is already attached has
		// to register now.
		if (rootView.isAttachedToWindow()) {
			onShown();
		}

		TaskScheduler.scheduleTaskOnUiThread(0L, new Runnable() {
			@Override
			public void run() {
				BasePage.this.doInit();
				// Set only after doInit returns, so didInit stays false until then.
				initialized = true;
			}
		});
	}

	protected abstract void doInit();

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Logger.d("memory_detect",getClass().getName() + "-" + CallerInfo._FUNC_());
	}
	
	//处理返回按钮，返回true表示处理了，返回false表示不处理
	public boolean onBackPressed() {
		return false;
	}
	
	//当page并成为用户当前看到的界面
	public void becomeVisible()
	{
		this.visible = true;
	}
	
	//当page不再成为用户当前看到的界面
	public void becomeInVisible()
	{
		this.visible = false;
	}

	public void onDestroy() {}

	protected void onShown() {
		// The check keeps repeated attach events from registering the same subscriber twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	protected void onHide() {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	/**
	 * By EventBus naming convention this handler is called on a background thread, so overrides
	 * should not touch views directly.
	 */
	public void onEventAsync(EventMessage event) {}

	public void pageOnResume() {}

	public void pageOnPause() {}
}
