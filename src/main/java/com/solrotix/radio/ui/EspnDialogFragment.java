/*
 * Builds one dialog layout whose visible parts and buttons depend on an integer dialog type, and
 * reports the user's choice back through a Handler. newInstance puts the type, a text resource, a
 * reply message id, a cancelable flag and an optional date into the fragment arguments. onCreate
 * reads these back into fields and sets flags for each type. onCreateView then shows the parts
 * those flags select and sets up the buttons. The Handler is kept only in a field set by the
 * private constructor, and every click listener checks it for null before sending.
 */
package com.solrotix.radio.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrotix.radio.R;

import java.util.Calendar;

public class EspnDialogFragment extends DialogFragment
{
	private static final String TAG = "EspnDialogFragment";

	/**
	 * Dialog types, stored under "num" and switched on in onCreate; ERROR_MESSAGE and TEXT_MESSAGE
	 * have no case of their own, so they get the default: text with a close button.
	 */
	public static final int MY_STATION_DIALOG = 0;
	public static final int LOGIN_ERROR_DIALOG = 1;
	public static final int ERROR_MESSAGE = 2;
	public static final int TEXT_INPUT = 3;
	public static final int CHOICE_INPUT = 4;
	public static final int DATE_INPUT = 5;
	public static final int TEXT_MESSAGE = 6;
	public static final int LOADING_MESSAGE = 7;
	public static final int DISMISS_MESSAGE = 105;
	
	public static final int DELETE_STATION = 102;
	public static final int RENAME_STATION = 103;
	public static final int RENAME_DUPLICATE_STATION = 104;
	
	private static InputMethodManager mgr;

	private int mDialogId;
	private int mTextResource;
	private int mImageResource;
	private int mMessageId;
	/**
	 * Initial date for DATE_INPUT in epoch milliseconds, or -1 when newInstance was given no
	 * Calendar.
	 */
	private long mTime;
	private boolean mHasTextInput = false;
	private boolean mHasDateInput = false;
	private boolean mDisplaySave = false;
	private boolean mHideButtons = false;
	private boolean mIsCancelable;

	/**
	 * Receiver of result messages; an instance built by the no-argument constructor leaves it
	 * null, so its buttons only dismiss.
	 */
	private Handler mHandler;

	/**
	 * Creates a dialog that reports its results to the given handler.
	 */
	private EspnDialogFragment(Handler handler)
	{
		mHandler = handler;
	}

	/**
	 * Public no-argument constructor, which the framework needs to re-create the fragment; it sets
	 * no Handler.
	 */
	public EspnDialogFragment()
	{
		
	}
	
	/**
	 * The Handler goes into the fragment through the private constructor rather than the argument
	 * Bundle. A null Calendar is stored as -1, which onCreateView reads as "use the default date".
	 */
	public static EspnDialogFragment newInstance(int dialogId, int resId, Handler handler, int messageId, Calendar c, InputMethodManager manager, boolean cancelable)
	{
		EspnDialogFragment f = new EspnDialogFragment(handler);
		mgr = manager;
		
		Log.d("FOCUS", "newInstanbce cancelable: " + cancelable);
		
		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", dialogId);
		args.putInt("textRes", resId);
		args.putInt("msgId", messageId);
		args.putBoolean("cancelable", cancelable);
		if (c != null)
		{
			args.putLong("date", c.getTimeInMillis());
		}
		else
		{
			args.putLong("date", -1);
		}
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		mDialogId = getArguments().getInt("num");
		// A resId of -1 means no text message; for LOGIN_ERROR_DIALOG the switch below replaces
		// whatever was passed with the login error string.
		mTextResource = getArguments().getInt("textRes");
		mMessageId = getArguments().getInt("msgId");
		mIsCancelable = getArguments().getBoolean("cancelable");
		Log.d("FOCUS", "onCreate cancelable: " + mIsCancelable);
		setCancelable(mIsCancelable);

		// -1 means no image; only MY_STATION_DIALOG sets one, so only that type shows the image
		// view.
		mImageResource = -1;
		// Content options depend on the dialog type.
		int style = DialogFragment.STYLE_NO_FRAME, theme = R.style.CustomDialog;
		switch (mDialogId)
		{
		case MY_STATION_DIALOG:
			mImageResource = R.drawable.tooltip_my_station;
			break;

		case LOGIN_ERROR_DIALOG:
			mTextResource = R.string.login_error;
			break;
			
		case TEXT_INPUT:
			mHasTextInput = true;
			break;
			
		case CHOICE_INPUT:
			mDisplaySave = true;
			break;
			
		case DATE_INPUT:
			mHasDateInput = true;
			// The date argument is read only for this type; for every other type mTime stays at 0
			// and is not used.
			mTime = getArguments().getLong("date");
			break;
			
		case LOADING_MESSAGE:
			mHideButtons = true;
			break;
			
		default:
			break;
		}
		// Every type gets the same frameless style and custom theme; DialogFragment requires
		// setStyle before the dialog is created, which is why it is called in onCreate.
		setStyle(style, theme);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{		
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		 					 Bundle savedInstanceState)
	{		
		final Button button;
		// The one layout holds every optional part, each shown only when a flag below asks for it;
		// the close button is reused, and its label and click action change with the input type.
		final View v = inflater.inflate(R.layout.fragment_dialog_message, container, false);
		
		button = (Button)v.findViewById(R.id.dialog_close);
		final LinearLayout buttons = (LinearLayout)v.findViewById(R.id.button_wrapper);
		final View seperator = v.findViewById(R.id.dialog_seperator);
		
		// Image message
		if (mImageResource != -1)
		{
			final ImageView message = (ImageView)v.findViewById(R.id.dialog_message);
			message.setImageDrawable(getActivity().getResources().getDrawable(mImageResource));
			message.setVisibility(View.VISIBLE);
		}
		// Text message
		if (mTextResource != -1)
		{
			final TextView textMessage = (TextView)v.findViewById(R.id.dialog_text_message);
			textMessage.setText(mTextResource);
			textMessage.setVisibility(View.VISIBLE);
		}
		// CHOICE_INPUT sets neither input flag, so the close button relabelled "no" keeps the
		// plain dismiss listener from the final else branch, while "yes" sends an empty message
		// with mMessageId and then dismisses.
		if (mDisplaySave)
		{
			final Button yesButton = (Button)v.findViewById(R.id.dialog_save);
			yesButton.setVisibility(View.VISIBLE);
			yesButton.setText(R.string.dialog_yes);
			
			button.setText(R.string.dialog_no);
			yesButton.setOnClickListener(new OnClickListener()
			{
		
				@Override
				public void onClick(View v)
				{
					if (mHandler != null)
					{
						Message m = mHandler.obtainMessage(mMessageId);
						mHandler.sendMessage(m);
					}
					dismiss();				
				}
			});
		}
		if (mHasTextInput)
		{
			final EditText edit = (EditText)v.findViewById(R.id.dialog_edit_text);
			edit.setHint(R.string.rename_station);
			edit.setVisibility(View.VISIBLE);
			edit.requestFocus();
			button.setText(R.string.dialog_save);
			// Dismisses first and then sends mMessageId with the field's Editable, not a String,
			// as obj.
			button.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					dismiss();
					if (mHandler != null)
					{
						Message m = mHandler.obtainMessage(mMessageId);
						m.obj = edit.getText();
						mHandler.sendMessage(m);
					}
				}
			});
		}
		else if (mHasDateInput)
		{
			final DatePicker date = (DatePicker)v.findViewById(R.id.dialog_date_picker);

			if (mTime != -1)
			{
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(mTime);
				date.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
			}
			else
			{
				// DatePicker months count from 0, so the fallback opens the picker on 15 July
				// 1990.
				date.init(1990, 6, 15, null);
			}
			
			date.setVisibility(View.VISIBLE);
			
			button.setText(R.string.dialog_set_birthday);
			button.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					if (mHandler != null)
					{
						date.clearFocus();
						// Unlike the other branches, this builds its own Message with what fixed
						// to DATE_INPUT, ignoring mMessageId. Its obj is a Calendar that holds the
						// picked date together with the current time of day, since set(y, m, d)
						// leaves the hour, minute and second from getInstance.
						Message m = new Message();
						Calendar c = Calendar.getInstance();
						c.set(date.getYear(), date.getMonth(), date.getDayOfMonth());
						m.obj = c;
						m.what = DATE_INPUT;
						mHandler.sendMessage(m);
					}
					dismiss();
				}
			});
		}
		else
		{
			button.setOnClickListener(new OnClickListener()
			{
	
				@Override
				public void onClick(View view)
				{
					dismiss();
					
				}
			});
		}
		
		// LOADING_MESSAGE removes the whole button row and separator, so the dialog has no close
		// button and, when not cancelable, closes only when code dismisses it.
		if (mHideButtons)
		{
			buttons.setVisibility(View.GONE);
			seperator.setVisibility(View.GONE);
		}
		
		return v;
	}
}
