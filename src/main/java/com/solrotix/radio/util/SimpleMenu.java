package com.solrotix.radio.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/**
 * A plain list of menu items for MenuInflater to fill outside the framework menus: the
 * compatibility action bar, the overflow popup, header drop-downs and the secondary action bars.
 * Items keep the order in which they are added. Groups, sub-menus and shortcuts are not supported.
 */
public class SimpleMenu implements Menu {
	
	private final Resources mResources;
	private final ArrayList<SimpleMenuItem> mItems = new ArrayList<SimpleMenuItem>();
	
	public SimpleMenu(Context context) {
		mResources = context.getResources();
	}
	
	public Resources getResources() {
		return mResources;
	}
	
	public ArrayList<SimpleMenuItem> getMenuList() {
		return mItems;
	}
	
	@Override
	public MenuItem add(CharSequence title) {
		return add(0, 0, 0, title);
	}
	
	@Override
	public MenuItem add(int titleRes) {
		return add(0, 0, 0, mResources.getString(titleRes));
	}
	
	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		return add(groupId, itemId, order, mResources.getString(titleRes));
	}
	
	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		SimpleMenuItem item = new SimpleMenuItem(this, itemId, order, title);
		mItems.add(item);
		return item;
	}
	
	@Override
	public MenuItem findItem(int id) {
		for (SimpleMenuItem item : mItems) {
			if (item.getItemId() == id) {
				return item;
			}
		}
		return null;
	}
	
	@Override
	public int size() {
		return mItems.size();
	}
	
	@Override
	public MenuItem getItem(int index) {
		return mItems.get(index);
	}
	
	@Override
	public void clear() {
		mItems.clear();
	}
	
	@Override
	public void removeItem(int id) {
		mItems.remove(findItem(id));
	}
	
	@Override
	public boolean hasVisibleItems() {
		for (SimpleMenuItem item : mItems) {
			if (item.isVisible()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public SubMenu addSubMenu(CharSequence title) { throw new UnsupportedOperationException("SimpleMenu has no sub-menus"); }
	@Override
	public SubMenu addSubMenu(int titleRes) { throw new UnsupportedOperationException("SimpleMenu has no sub-menus"); }
	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) { throw new UnsupportedOperationException("SimpleMenu has no sub-menus"); }
	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) { throw new UnsupportedOperationException("SimpleMenu has no sub-menus"); }
	@Override
	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) { throw new UnsupportedOperationException("SimpleMenu has no intent options"); }
	@Override
	public void removeGroup(int groupId) { }
	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) { }
	@Override
	public void setGroupVisible(int group, boolean visible) { }
	@Override
	public void setGroupEnabled(int group, boolean enabled) { }
	@Override
	public void close() { }
	@Override
	public boolean performShortcut(int keyCode, KeyEvent event, int flags) { return false; }
	@Override
	public boolean isShortcutKey(int keyCode, KeyEvent event) { return false; }
	@Override
	public boolean performIdentifierAction(int id, int flags) { return false; }
	@Override
	public void setQwertyMode(boolean isQwerty) { }
}
