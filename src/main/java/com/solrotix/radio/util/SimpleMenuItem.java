package com.solrotix.radio.util;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * An item of a {@link SimpleMenu}: id, order, title, icon, visibility and enabled state. The
 * other setters that MenuInflater calls are accepted and ignored.
 */
public class SimpleMenuItem implements MenuItem {
	
	private final SimpleMenu mMenu;
	private final int mId;
	private final int mOrder;
	private CharSequence mTitle;
	private int mIconResId = 0;
	private Drawable mIconDrawable;
	private boolean mVisible = true;
	private boolean mEnabled = true;
	
	public SimpleMenuItem(SimpleMenu menu, int id, int order, CharSequence title) {
		mMenu = menu;
		mId = id;
		mOrder = order;
		mTitle = title;
	}
	
	@Override
	public int getItemId() {
		return mId;
	}
	
	@Override
	public int getOrder() {
		return mOrder;
	}
	
	@Override
	public MenuItem setTitle(CharSequence title) {
		mTitle = title;
		return this;
	}
	
	@Override
	public MenuItem setTitle(int titleRes) {
		return setTitle(mMenu.getResources().getString(titleRes));
	}
	
	@Override
	public CharSequence getTitle() {
		return mTitle;
	}
	
	@Override
	public MenuItem setIcon(Drawable icon) {
		mIconResId = 0;
		mIconDrawable = icon;
		return this;
	}
	
	@Override
	public MenuItem setIcon(int iconResId) {
		mIconDrawable = null;
		mIconResId = iconResId;
		return this;
	}
	
	/**
	 * A resource icon is loaded on first use. Null when the item has none.
	 */
	@Override
	public Drawable getIcon() {
		if (mIconDrawable == null && mIconResId != 0) {
			mIconDrawable = mMenu.getResources().getDrawable(mIconResId);
		}
		return mIconDrawable;
	}
	
	@Override
	public MenuItem setVisible(boolean visible) {
		mVisible = visible;
		return this;
	}
	
	@Override
	public boolean isVisible() {
		return mVisible;
	}
	
	@Override
	public MenuItem setEnabled(boolean enabled) {
		mEnabled = enabled;
		return this;
	}
	
	@Override
	public boolean isEnabled() {
		return mEnabled;
	}
	
	@Override
	public int getGroupId() { return 0; }
	@Override
	public MenuItem setTitleCondensed(CharSequence title) { return this; }
	@Override
	public CharSequence getTitleCondensed() { return mTitle; }
	@Override
	public MenuItem setIntent(Intent intent) { return this; }
	@Override
	public Intent getIntent() { return null; }
	@Override
	public MenuItem setShortcut(char numericChar, char alphaChar) { return this; }
	@Override
	public MenuItem setNumericShortcut(char numericChar) { return this; }
	@Override
	public char getNumericShortcut() { return 0; }
	@Override
	public MenuItem setAlphabeticShortcut(char alphaChar) { return this; }
	@Override
	public char getAlphabeticShortcut() { return 0; }
	@Override
	public MenuItem setCheckable(boolean checkable) { return this; }
	@Override
	public boolean isCheckable() { return false; }
	@Override
	public MenuItem setChecked(boolean checked) { return this; }
	@Override
	public boolean isChecked() { return false; }
	@Override
	public boolean hasSubMenu() { return false; }
	@Override
	public SubMenu getSubMenu() { return null; }
	@Override
	public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) { return this; }
	@Override
	public ContextMenu.ContextMenuInfo getMenuInfo() { return null; }
	@Override
	public void setShowAsAction(int actionEnum) { }
	@Override
	public MenuItem setShowAsActionFlags(int actionEnum) { return this; }
	@Override
	public MenuItem setActionView(View view) { return this; }
	@Override
	public MenuItem setActionView(int resId) { return this; }
	@Override
	public View getActionView() { return null; }
	@Override
	public MenuItem setActionProvider(ActionProvider actionProvider) { return this; }
	@Override
	public ActionProvider getActionProvider() { return null; }
	@Override
	public boolean expandActionView() { return false; }
	@Override
	public boolean collapseActionView() { return false; }
	@Override
	public boolean isActionViewExpanded() { return false; }
	@Override
	public MenuItem setOnActionExpandListener(OnActionExpandListener listener) { return this; }
}
