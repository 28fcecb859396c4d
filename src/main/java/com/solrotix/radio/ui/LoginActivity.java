/*
 * Login screen that starts a login with the stored details and, depending on the answer, opens the
 * main screen or reveals the sign-in form. onCreate calls attemptLogin on AuthenticationService
 * and listens for a local broadcast that carries an isAuthenticated flag. mAuthReceiver then moves
 * on to the main screen, animates in the form, or shows the no-connection image. Manual sign-in
 * goes through handleLogin, which validates the fields and runs UserLoginTask, whose result
 * reaches onAuthenticationResult on the UI thread. The sign-in button stays disabled while a task
 * runs.
 */
package com.solrotix.radio.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.solrotix.radio.R;
import com.solrotix.radio.api.ApiManager;
import com.solrotix.radio.io.NotificationRegistrationTask;
import com.solrotix.radio.service.authentication.AuthenticationService;
import com.solrotix.radio.ui.widget.RobotoButton;
import com.solrotix.radio.util.AppDetails;

import java.util.HashMap;

public class LoginActivity extends BaseActivity
{

	private static final String TAG = "LoginActivity";

	private TextView mAppVersion;
	private TextView mBlurb;
	private ImageView mLogo;
	private LinearLayout mLoginForm;
	private LinearLayout mBottomForm;
	private ImageView mNoConnection;
	private EditText mUsernameEdit;
	private EditText mPasswordEdit;
	private RobotoButton mSignIn;
	private RobotoButton mRegister;
	private RobotoButton mForgotPassword;
	private Intent mRegistrationIntent;
	private final boolean isKeyboardOpen = false;

	private RelativeLayout mRoot;

	private AuthenticationService mAuthService;
	private UserLoginTask mAuthTask = null;
	private final Boolean mConfirmCredentials = false;
	protected boolean mRequestNewAccount = false;
	private Activity mActivity;
	private Intent mMainActivityIntent;
	private final Handler mHandler = new Handler();
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mActivity = this;

		mAuthService = AuthenticationService.getInstance(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_login);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage("Authenticating...");
		mProgressDialog.setCancelable(false);

		// Both intents are built once and reused for every navigation.
		mMainActivityIntent = new Intent(this, BaseMainActivity.class);
		mRegistrationIntent = new Intent(this, RegistrationActivity.class);

		mRoot = (RelativeLayout) findViewById(R.id.root_container);

		mAppVersion = (TextView) findViewById(R.id.splash_app_version);
		mBlurb = (TextView) findViewById(R.id.splash_blurb);

		mUsernameEdit = (EditText) findViewById(R.id.username);
		mPasswordEdit = (EditText) findViewById(R.id.password);
		mLogo = (ImageView) findViewById(R.id.splash_logo);
		mLoginForm = (LinearLayout) findViewById(R.id.splash_login);
		mBottomForm = (LinearLayout) findViewById(R.id.login_bottom_wrapper);
		mSignIn = (RobotoButton) findViewById(R.id.splash_sign_in);
		mRegister = (RobotoButton) findViewById(R.id.splash_sign_up);
		mForgotPassword = (RobotoButton) findViewById(R.id.splash_forgot_password);
		mNoConnection = (ImageView) findViewById(R.id.no_connection);

		OnEditorActionListener listener = new OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				// The "done" action, or a key-down event on the "enter" button
				if ((actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
				{
					// Capture soft enters in a singleLine EditText that is the
					// last EditText.
					handled = true;
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden before handleLogin so it does not stay open over the
					// screen or dialog that follows.
					imm.hideSoftInputFromWindow(mPasswordEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					handleLogin();
				}
				// Returning true consumes the action, so the editor's own handling of done or
				// enter does not also run.
				return handled;
			}
		};

		// Only the password field gets this listener, so done in the username field does not
		// submit.
		mPasswordEdit.setOnEditorActionListener(listener);

		// The receiver is registered before attemptLogin is called, so a reply broadcast cannot
		// arrive before anything listens.
		LocalBroadcastManager.getInstance(this).registerReceiver(mAuthReceiver, new IntentFilter("com.solrotix.radio.auth_broadcast"));

		mAuthService.attemptLogin();

		// Fills in whatever the service holds, so after a failed stored login the user can correct
		// the details instead of retyping them.
		if (mAuthService.getUserName() != null)
		{
			mUsernameEdit.setText(mAuthService.getUserName());
		}
		if (mAuthService.getPassword() != null)
		{
			mPasswordEdit.setText(mAuthService.getPassword());
		}
		
		
		mSignIn.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				handleLogin();
			}
		});

		mRegister.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mActivity.startActivity(mRegistrationIntent);

			}
		});

		mForgotPassword.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				openDialog(1076, R.string.forgot_password_text);

			}
		});

		// Display version
		mAppVersion.setText(AppDetails.getAppVersion(this));

	}

	private void setFormAnimations()
	{
		// Used when the stored login fails while connected: the logo slides into place and then
		// the form fades in.
		setLogoAnimation();
		setFormAnimation();
	}

	private void setLogoAnimation()
	{

		// ABSOLUTE values are pixels: the logo starts 65 px below its laid-out spot and rises to
		// it, beginning after 1000 ms and lasting 200 ms.
		TranslateAnimation spMove = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 65, Animation.ABSOLUTE, 0);
		spMove.setInterpolator(new DecelerateInterpolator());
		spMove.setDuration(200);
		spMove.setStartOffset(1000);
		mLogo.setAnimation(spMove);
	}

	private void setFormAnimation()
	{
		AlphaAnimation alpha = new AlphaAnimation(0, 1);

		alpha.setInterpolator(new LinearInterpolator());
		alpha.setDuration(200);
		// The 1200 ms offset starts the fade just as the logo move ends (1000 + 200 ms).
		alpha.setStartOffset(1200);

		mLoginForm.setAnimation(alpha);
		// One animation object drives both views, so they fade in together; they are made visible
		// while the animation's start alpha of 0 still hides them.
		mBottomForm.setAnimation(alpha);
		mLoginForm.setVisibility(View.VISIBLE);
		mBottomForm.setVisibility(View.VISIBLE);
	}

	/**
	 * Same 200 ms fade at 1200 ms as the form, applied to the no-connection image when the stored
	 * login fails offline.
	 */
	private void setConnectionAnimation()
	{

		AlphaAnimation alpha = new AlphaAnimation(0, 1);

		alpha.setInterpolator(new LinearInterpolator());
		alpha.setDuration(200);
		alpha.setStartOffset(1200);
		alpha.setAnimationListener(new AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
			}

		});
		mNoConnection.setAnimation(alpha);
		mNoConnection.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back sends the whole task to the background instead of finishing this activity;
			// every other key gets the default handling.
			moveTaskToBack(true);
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;

	}

	// Registered in onCreate, so it stays until the screen is destroyed: a result that arrives while
	// the screen is paused still shows the form.
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mAuthReceiver);
	}


	@Override
	protected void onConnectionChange(boolean connected)
	{
	}

	public void handleLogin()
	{
		// The button is disabled before the task starts so repeated taps cannot start a second
		// login; a failed result or a cancel turns it back on.
		if (validateFormFields())
		{
			mSignIn.setEnabled(false);

			mAuthTask = new UserLoginTask();
			mAuthTask.execute();
		}
	}

	private boolean validateFormFields()
	{
		// -1 means no error. The username is checked first, so when both fields are blank only the
		// missing user name message shows. Text made only of spaces counts as empty.
		int errorMessage = -1;

		if (TextUtils.isEmpty(mUsernameEdit.getText().toString().trim()))
		{
			errorMessage = R.string.missing_user_name;
		}
		else if (TextUtils.isEmpty(mPasswordEdit.getText().toString().trim()))
		{
			errorMessage = R.string.missing_password;
		}

		if (errorMessage != -1)
		{
			openDialog(1365, errorMessage);

			return false;
		}

		return true;
	}

	/**
	 * Called with the result of the login task.
	 * 
	 * On success opens the main screen, otherwise shows the login error dialog.
	 * 
	 * @param result
	 */
	public void onAuthenticationResult(boolean result)
	{
		
		// The task reference is cleared in either case. finish only marks the activity to close,
		// so the notification registration after it still runs.
		mAuthTask = null;
		if (result)
		{
			startActivity(mMainActivityIntent);
			finish();
			
			new NotificationRegistrationTask(this).execute(NotificationRegistrationTask.REGISTER_USER);
		}
		else 
		{
			mSignIn.setEnabled(true);
			// The loading view is closed before the error dialog opens so the two are not shown
			// together.
			dismissLoadingDialog();
			openDialog(EspnDialogFragment.LOGIN_ERROR_DIALOG);
		}
		
	}

	public void onAuthenticationCancel()
	{
		mAuthTask = null;
		mSignIn.setEnabled(true);
	}
	
	/**
	 * Builds the parameters for authenticate. Username and password are sent exactly as typed, not
	 * trimmed, even though validation trimmed them to test for emptiness.
	 */
	protected HashMap <String, String> getFormFields()
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", mUsernameEdit.getText().toString());
		params.put("password", mPasswordEdit.getText().toString());
		params.put("apikey", "YOUR_API_KEY");
		params.put("secret", "YOUR_API_SECRET");
		params.put("context", ApiManager.generateDeviceContext(this));
		
		return params;
	}

	/**
	 * doInBackground runs off the UI thread; onPostExecute and onCancelled run on it, which is why
	 * the activity's UI callbacks are called only from those two.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean result = false;

			try
			{
				openLoadingDialog(R.id.loading_fragment);
				result = mAuthService.authenticate(getFormFields());
			}
			catch (Exception e)
			{
				// Any failure counts as a failed login.
			}

			return result;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			onAuthenticationResult(success);
		}

		@Override
		protected void onCancelled()
		{
			onAuthenticationCancel();
		}
	}

	private final BroadcastReceiver mAuthReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			
			// A missing isAuthenticated extra counts as false. The loading view is closed in every
			// case before one of three outcomes: the main screen, the form when connected, or the
			// logo with the no-connection image.
			boolean authorized = intent.getBooleanExtra("isAuthenticated", false);
			dismissLoadingDialog();
			  if (authorized)
			  {
			  startActivity(mMainActivityIntent);
			  finish();
			  }
			  else if(isConnected)
			  {
				  setFormAnimations();
			  }
			  else
			  {
				  setLogoAnimation();
				  setConnectionAnimation();
			  }
			 

		}
	};

}
