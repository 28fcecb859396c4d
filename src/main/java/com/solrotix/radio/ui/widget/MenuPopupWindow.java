package com.solrotix.radio.ui.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solrotix.radio.R;
import com.solrotix.radio.util.SimpleMenu;
import com.solrotix.radio.util.SimpleMenuItem;

import java.util.ArrayList;

/**
 * Custom Popup menu window.  The "PopupWindow" based class that allows 
 * to simulate Android's default menu behaviors.
 * 
 * <p>When the user opens the menu the valid menu values are displayed at the bottom of the screen.
 */

public class MenuPopupWindow extends PopupWindow {
    /** Class Identifier */
	@SuppressWarnings("unused")
	private final static String TAG = "MenuPopupWindow";
	
	/** Context which is used for the local ListView adapter **/
	private Context mContext;
	
	/** Menu list ListView used to display the menu entries **/
	private ListView mMenuList;
	
	/** Simple Menu Adapter used to display the menu items **/
	private SimpleMenuAdapter mAdapter;
	
	/** Listener used to detect if a menu item was selected **/
	private AdapterView.OnItemClickListener mItemClickListener;
	
	/** Value used to detect if the popup window has been shown at least once **/
	public boolean mHasBeenShown = false; 

	/** Custom listener when the MENU button is pressed **/
	public View.OnKeyListener listKeyListener = new ListOnKeyListener();
	
	/** Custom Touch Interceptor used to detect if the touch is outside the popup menu **/
	private MenuPopupTouchInterceptor mTouchInterceptor = new MenuPopupTouchInterceptor();
	
	/**
	 * Constructor
	 * 
	 * @param contentView
	 * @param width
	 * @param height
	 * @param focusable
	 */
	public MenuPopupWindow(View contentView, int width, int height, boolean focusable) {
		// The height argument is replaced below, so the window always wraps its content
		// vertically.
		super(contentView, width, height, focusable);
		
		mContext = contentView.getContext();
		
		// Outside touches are caught here and close the menu; see MenuPopupTouchInterceptor.
		setTouchInterceptor(mTouchInterceptor);
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		setAnimationStyle(android.R.style.Animation_Dialog);
		// PopupWindow needs a non-null background to react to outside touches and the back key; an
		// empty BitmapDrawable gives it one without painting anything.
		setBackgroundDrawable(new BitmapDrawable());
		
		setTouchable(true);
		
		// Get the popup menu list 
		mMenuList = (ListView) contentView.findViewById(android.R.id.list);
		mMenuList.setFocusable(true);
		
		setFocusable(true);
		
		// Set the onKey listener to toggle the popup 
		// when the menu key is pressed 
		getContentView().setOnKeyListener(listKeyListener);
	}
	
	/**
	 * Set the adapter used to display the menu items
	 * 
	 * @param menuId
	 */
	public void setListAdapter(int menuId) {
		// create a menu
		SimpleMenu menu = new SimpleMenu(mContext);
		
		// Get the menu inflater
		MenuInflater menuInflater = new MenuInflater(mContext); 
		
		// Inflate the menu
		menuInflater.inflate(menuId, menu);
		
		// Set the menu adapter
		mAdapter = new SimpleMenuAdapter(mContext, R.layout.list_item_popup, menu.getMenuList());
		
		if (mMenuList != null) {
			mMenuList.setAdapter(mAdapter);
		}
	}
	
	/**
	 * Set the menu items listener
	 * 
	 * @param listener
	 */
	public void setListItemClickListener(AdapterView.OnItemClickListener listener) {
		mItemClickListener = listener;
		
		mMenuList.setOnItemClickListener(mItemClickListener);
	}

	/**
	 * Dismiss the menu
	 */
	public synchronized void dismissOverflowMenu() {
		dismiss();
	}
	
	/**
	 * Return the Popup menu ListView select adapter
	 * 
	 * @return
	 */
	public SimpleMenuAdapter getAdapter() {
		return mAdapter;
	}
	
	/**
	 * Menu list Adapter for storing the menu items for display
	 * 
	 */
	public class SimpleMenuAdapter extends ArrayAdapter<SimpleMenuItem> {
	    /** List of menu items **/
		private ArrayList<SimpleMenuItem> items;

		/**
		 * Constructor
		 * 
		 * @param context
		 * @param textViewResourceId
		 * @param objects
		 */
		public SimpleMenuAdapter(Context context, int textViewResourceId, ArrayList<SimpleMenuItem> objects) {
			super(context, textViewResourceId, objects);
			
			// The same list backs the ArrayAdapter, so the positions getView reads match the
			// adapter's count.
			this.items = objects;
		}
		
		/**
		 * Get the view for an item
		 */
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
	            if (v == null) {
	                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                // Rows are inflated only when there is no recycled view to reuse.
	                v = inflater.inflate(R.layout.list_item_popup, null);
	            }
	            SimpleMenuItem item = items.get(position);
	            // A null entry leaves whatever title the recycled row last showed.
	            if (item != null) {
	                    TextView title = (TextView) v.findViewById(R.id.list_view_title);
	                    title.setText(item.getTitle());
	            }
	            return v;
	    }
    }
	
	/**
	 * On key listener used to handle the popup when the MENU key is pressed
	 * 
	 */
	private class ListOnKeyListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
	        // Toggles on key down only, so the matching key up does not toggle it back.
	        if(keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
	        	if (!isShowing()) {
	        		// Shown at the bottom of the window holding v, with no offset.
	        		showAtLocation(v, Gravity.BOTTOM, 0, 0);
	        		mHasBeenShown = true;
		   		}
		   		else {
		   			dismiss();
		   		}
	        }
	        // The key is never consumed, so other handlers still see it.
	        return false;
		}
	}
	
	/**
	 * Touch Interceptor that dismisses the window when the user touches
	 * outside of it.  
	 *
	 */
    private class MenuPopupTouchInterceptor implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
        	boolean consumed ;
        	
            // Only touches outside the window close it; those are consumed and all others pass on.
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                dismiss();
                consumed = true ;
            } else {
                consumed = false ;
            }
            
            return consumed;
        }
    }

}
