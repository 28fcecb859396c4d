/*
 * Collects a new member's details, checks them on the UI thread, and submits them in the
 * background to the authentication service. The birthdate comes from a picker dialog that posts
 * the chosen Calendar back to a Handler, which caches year, month and day for the age check and
 * for the submitted form. Pressing register validates first, disables the button and runs one
 * RegistrationTask. Its result returns to onRegistrationResult, which opens the main screen on
 * success, or re-enables the button and shows a toast on failure.
 */
package com.solrotix.radio.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrotix.radio.R;
import com.solrotix.radio.api.ApiManager;
import com.solrotix.radio.service.authentication.AuthenticationService;
import com.solrotix.radio.service.authentication.RegistrationException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RegistrationActivity extends BaseActivity {

	private static final String TAG = "RegistrationActivity";
	
	private EditText mFirstNameEdit;
	private EditText mLastNameEdit;
	private EditText mEmailEdit;
	private EditText mMemberNameEdit;
	private EditText mPasswordEdit;
	private TextView mBirthdate;
	private Button mRegisterButton;
	private String mUsername;
	private String mPassword;
	/**
	 * Birthdate parts cached by the handler from the picker. The month is zero-based as
	 * Calendar.MONTH returns it, so January is 0. All three stay 0 until a date is picked.
	 */
	private int mYear;
	private int mDay;
	private int mMonth;
	
	/**
	 * Assigned when a registration starts and cleared in onRegistrationResult.
	 */
	private RegistrationTask mAuthTask = null;
	private AuthenticationService mAuthService;
	
	/**
	 * Null before the first pick, and passed to the picker dialog each time it opens.
	 */
	private Calendar mBirthdateCalendar;
	/**
	 * Formats the shown birthdate, for example as "Mar 05, 2001" in an English locale.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
	
	private Intent mMainActivityIntent;
	
	private Handler mHandler;
	
    /**
     * Runs the blocking register call off the UI thread and hands the boolean result back on the
     * UI thread.
     */
    public class RegistrationTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... args) {
            boolean result = false;
            try {
            	// The form fields are read from the views here, on the background thread.
            	result = mAuthService.register(getFormFields());
            } catch (RegistrationException re) {
            	// A RegistrationException carries a message resource for the error dialog. Result
            	// stays false, so onPostExecute still goes through onRegistrationResult and
            	// re-enables the button.
            	openDialog(1365, re.mMessageResource);
            } catch (Exception e) {
            	// Any other failure is reported only as false, which leads to the generic toast.
            	result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
        	onRegistrationResult(success);
        }

        @Override
        protected void onCancelled() {
        	// Cancellation skips onPostExecute, so the button has to be re-enabled here or it
        	// would stay disabled.
        	mRegisterButton.setEnabled(true);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		mAuthService = AuthenticationService.getInstance(this);
		mMainActivityIntent = new Intent(this, BaseMainActivity.class);

		mFirstNameEdit = (EditText)findViewById(R.id.register_first_name);
		mLastNameEdit = (EditText)findViewById(R.id.register_last_name);
		mEmailEdit = (EditText)findViewById(R.id.register_email);
		mMemberNameEdit = (EditText)findViewById(R.id.register_member_name);
		mPasswordEdit = (EditText)findViewById(R.id.register_password);
		mBirthdate = (TextView)findViewById(R.id.register_birthdate);
		// Receives the date chosen in the birthdate picker dialog
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// DATE_INPUT carries the Calendar chosen in the picker. Its fields are cached for
				// isOfAge and getFormFields.
				if(msg.what == EspnDialogFragment.DATE_INPUT) {
					mBirthdateCalendar = (Calendar)msg.obj;
					Date date = mBirthdateCalendar.getTime();
					mMonth = mBirthdateCalendar.get(Calendar.MONTH);
					mDay = mBirthdateCalendar.get(Calendar.DAY_OF_MONTH);
					mYear = mBirthdateCalendar.get(Calendar.YEAR);
					mBirthdate.setText(dateFormat.format(date));
				}
			}
		};
		
		// The IME next action on the password field opens the birthdate picker, because the
		// birthdate is a clickable TextView rather than an editable field.
		mPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					mBirthdate.performClick();
					handled = true;
				}
				return handled;
			}
		});
		
		mBirthdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chosen date comes back through mHandler as a DATE_INPUT message.
				openDialog(EspnDialogFragment.DATE_INPUT, -1, mHandler, 2, mBirthdateCalendar);
			}
			
		});
		
		mRegisterButton = (Button)findViewById(R.id.register_button);
		mRegisterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleRegistration();
			}
		});
	}

	public void handleRegistration() {
		if (validateFormFields()) {
			// The button stays disabled until the task reports back, so repeated taps cannot start
			// a second task.
			mRegisterButton.setEnabled(false);
			mAuthTask = new RegistrationTask();
			mAuthTask.execute();
		}
	}

	private boolean validateFormFields() {
		// Checks run in form order and only the first failure is reported. -1 means no error was
		// found.
		int error = -1;
		if (TextUtils.isEmpty(mFirstNameEdit.getText().toString().trim())) {
			error = R.string.missing_first_name;
		} else if (TextUtils.isEmpty(mLastNameEdit.getText().toString().trim())) {
			error = R.string.missing_last_name;
		} else if (TextUtils.isEmpty(mEmailEdit.getText().toString().trim())) {
			error = R.string.missing_email;
		} else if (TextUtils.isEmpty(mMemberNameEdit.getText().toString().trim())) {
			error = R.string.missing_user_name;
		} else if (TextUtils.isEmpty(mPasswordEdit.getText().toString().trim())) {
			error = R.string.missing_password;
		} else if (TextUtils.isEmpty(mBirthdate.getText()) || mBirthdate.getText().equals("Birthdate")) {
			error = R.string.missing_birthdate;
		} else if (!isOfAge()) {
			error = R.string.birthdate_too_young;
		}

		if (error != -1) {
			openDialog(1365, error);
			return false;
		}

		return true;
	}

	// True only if the 18th birthday lies before today
	public boolean isOfAge() {
		Calendar c = Calendar.getInstance();
		// If the current year is Y, a birth year after Y-18 fails. For year Y-18, a later month
		// fails, and in the same month a day on or after today's fails. So someone turning 18
		// today is still refused.
		if (mYear > c.get(Calendar.YEAR) - 18) {
			return false;
		} else if (mYear == c.get(Calendar.YEAR) - 18 && mMonth > c.get(Calendar.MONTH)) {
			return false;
		} else if (mYear == c.get(Calendar.YEAR) - 18 && mMonth == c.get(Calendar.MONTH) && mDay >= c.get(Calendar.DAY_OF_MONTH)) {
			return false;
		} else {
			return true;
		}
	}

	public void onRegistrationResult(boolean success) {
		// Cleared first so that a later tap builds a fresh task.
		mAuthTask = null;
		
        if (success) {
        	// Finishing removes the registration screen, so back does not return to it after
        	// success.
        	startActivity(mMainActivityIntent);
        	finish();
        } else {
        	mRegisterButton.setEnabled(true);
        	Toast.makeText(this, "Registration failed", 500).show();
        }
    }
	
	protected Map<String, String> getFormFields() {
		// Builds the request body. Text goes out as typed, without the trimming that validation
		// applies.
		Map<String, String> formFields = new HashMap<String, String>();

		formFields.put("firstname", mFirstNameEdit.getText().toString());
		formFields.put("lastname", mLastNameEdit.getText().toString());
		formFields.put("emailAddress", mEmailEdit.getText().toString());
		formFields.put("username", mMemberNameEdit.getText().toString());
		formFields.put("password", mPasswordEdit.getText().toString());
		// passwordConfirm repeats the single password field.
		formFields.put("passwordConfirm", mPasswordEdit.getText().toString());
		formFields.put("birthDay-year", "" + mYear);
		// The month is sent zero-based, for example "0" for January.
		formFields.put("birthDay-month", "" + mMonth);
		formFields.put("birthDay-day", "" + mDay);
		formFields.put("apikey", "YOUR_API_KEY");
		formFields.put("secret", "YOUR_API_SECRET");
		formFields.put("context", ApiManager.generateDeviceContext(this));
		return formFields;
	}
}
