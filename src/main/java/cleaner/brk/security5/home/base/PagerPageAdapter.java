/*
 * Adapts a fixed page count and a PageProvider callback to PagerAdapter. The view for each
 * position comes from the provider and is added to the container. That same view is the key
 * object, so isViewFromObject is a plain identity check and destroyItem removes it.
 */
package cleaner.brk.security5.home.base;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class PagerPageAdapter extends PagerAdapter {
	private int pageCount;
	private PageProvider provider;

	public PagerPageAdapter(int pageCount, PageProvider provider) {
		this.pageCount = pageCount;
		this.provider = provider;
	}


	@Override
	public int getCount() {
		// Fixed at construction with no setter, so a different count needs a new adapter.
		return pageCount;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A view that already has a parent makes addView throw, so the provider should return a
		// detached view.
		View page = provider.getViewPage(position);
		container.addView(page);
		return page;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	public interface PageProvider {
		public View getViewPage(int position);
	}

	@Override
	public int getItemPosition(Object object) {
		//返回POSITION_NONE，使notifyDataSetChanged时重新创建页面
		return POSITION_NONE;
	}

}
