package com.solrotix.radio.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * Ties a TabHost to a ViewPager: each tab is a page holding one fragment. Picking a tab turns the
 * pager, and swiping the pager selects the tab. The page that comes into view is tracked, since
 * fragments of the main screen do not track themselves.
 */
public class TabManager extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
	
	private final FragmentActivity mActivity;
	private final TabHost mTabHost;
	private final int mViewPagerId;
	private CustomViewPager mViewPager;
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	
	private Object mPrimaryItem;
	private Object mTrackedItem;
	
	private static final class TabInfo {
		private final Class<?> mClass;
		private final Bundle mArgs;
		
		TabInfo(Class<?> clss, Bundle args) {
			mClass = clss;
			mArgs = args;
		}
	}
	
	/**
	 * The tab content is an empty view; the pager shows the fragments.
	 */
	private static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;
		
		DummyTabFactory(Context context) {
			mContext = context;
		}
		
		@Override
		public View createTabContent(String tag) {
			return new View(mContext);
		}
	}
	
	public TabManager(FragmentActivity activity, TabHost tabHost, int viewPagerId) {
		super(activity.getSupportFragmentManager());
		mActivity = activity;
		mTabHost = tabHost;
		mViewPagerId = viewPagerId;
		mTabHost.setOnTabChangedListener(this);
	}
	
	public void initViewPager() {
		mViewPager = (CustomViewPager) mActivity.findViewById(mViewPagerId);
		mViewPager.setAdapter(this);
		mViewPager.setOnPageChangeListener(this);
	}
	
	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(new DummyTabFactory(mActivity));
		mTabs.add(new TabInfo(clss, args));
		mTabHost.addTab(tabSpec);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mTabs.size();
	}
	
	@Override
	public Fragment getItem(int position) {
		TabInfo info = mTabs.get(position);
		return Fragment.instantiate(mActivity, info.mClass.getName(), info.mArgs);
	}
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		mPrimaryItem = object;
	}
	
	@Override
	public void finishUpdate(ViewGroup container) {
		super.finishUpdate(container);
		// The fragments are attached once the update is done, so the page now in view, the first
		// one included, can be tracked here, once each time it comes into view.
		if (mPrimaryItem != null && mPrimaryItem != mTrackedItem) {
			mTrackedItem = mPrimaryItem;
			((BaseFragment) mTrackedItem).trackSection();
		}
	}
	
	@Override
	public void onTabChanged(String tabId) {
		mViewPager.setCurrentItem(mTabHost.getCurrentTab());
	}
	
	@Override
	public void onPageSelected(int position) {
		mTabHost.setCurrentTab(position);
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	/**
	 * ViewPager whose swiping can be turned off, for example while a list is searched or in
	 * multi-select.
	 */
	public static class CustomViewPager extends ViewPager {
		
		private boolean mPagingEnabled = true;
		
		public CustomViewPager(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		public void setPagingEnabled(boolean enabled) {
			mPagingEnabled = enabled;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return mPagingEnabled && super.onTouchEvent(event);
		}
		
		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			return mPagingEnabled && super.onInterceptTouchEvent(event);
		}
	}
}
