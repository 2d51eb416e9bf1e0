/*
 * Drives phone-number sign-in: on creation it signs in an anonymous Parse user, fills the country
 * spinner from the SIM country, and shows the privacy dialog on first run. The phone button trims
 * the number and sends it to the "createNewUser" cloud function, then waits for a verification
 * SMS. The SMS, a typed code, or a code inside the server error all reach onDataChange, which
 * derives a password from the message. It then calls "varifyUser", logs in with phone and
 * password, stores the user's details and opens MainActivity. tempPhone, tempPass and isWaiting
 * carry state between these asynchronous steps.
 */
package com.raldedex.ag.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.google.analytics.tracking.android.MapBuilder;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.raldedex.ag.R;
import com.raldedex.ag.components.DlgPrivacyPolicy;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.CountryCodes;
import com.raldedex.ag.utils.IUIUpdateInterface;
import com.raldedex.ag.utils.PreferenceUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, IUIUpdateInterface {
	
	/**
	 * Shortest phone entry accepted; it also keeps the three-character "000" check in onClick
	 * within the string.
	 */
	private final int MIN_CHARS_FOR_PHONE = 5;
	/**
	 * Seconds before the manual code box appears; showManualValidationWithDelay multiplies by
	 * 1000, so it posts after 5000 ms.
	 */
	private static final int DELAY_TO_SHOW_CODE_BOX_IN_SECOND = 5;
	private TextView tv_login_signup_phone_title;
	private Button b_login_signup_phone, b_login_signup_code;
	private EditText et_login_signup_phone, et_login_signup_prefix, et_login_signup_code;
	private TextView tv_plus;
	private ProgressBar pb_login_signup_phone_title;
	private Spinner s_login_signup_country;
	private CountryCodes countryCodes;
	private TextView tv_login_signup__weAreGoodTxt;
	private RelativeLayout rl_codeValidation;
	private final int REQUEST_CODE_GOOGLE_SERVICES_ERROR_DIALOG = 101;
	/**
	 * Full number (prefix plus trimmed phone) from onClick, later used as the login username in
	 * varifyUser and logIn.
	 */
	private String tempPhone;
	/**
	 * Password derived in onDataChange, held until varifyUser succeeds and passes it to logIn.
	 */
	private String tempPass;
	/**
	 * True from setWaitingForCodeView until resetView; while set, the phone button resets the form
	 * instead of sending again.
	 */
	private boolean isWaiting = false;
	/**
	 * mHandler posts mRunnable to reveal the code box; resetView and onDestroy remove the pending
	 * post.
	 */
	private Handler mHandler;
	private Runnable mRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// apply tracking metric
		mApp.getEasyTracker().send(MapBuilder.createEvent("login", "login", "start", 1L).build());
		
		setContentView(R.layout.activity_login);
		
		// Views must be bound before listeners and the spinner adapter use them. initData runs
		// last but still inside onCreate, so mHandler exists before onDestroy or resetView touch
		// it.
		InitViews();
		InitListeners();
		handleUserRegistration();
		initData();
	}

	/**
	 * Only builds the delayed task that makes the manual code-entry layout visible; nothing is
	 * posted until showManualValidationWithDelay.
	 */
	private void initData() {
		mHandler = new Handler();
		mRunnable = new Runnable() {
			@Override
			public void run() {				
				rl_codeValidation.setVisibility(View.VISIBLE);
			}
		};
	}

	/**
	 * Shows the dialog only while the "isFirst" preference is unset or true. It cannot be
	 * cancelled, and only the Yes button stores false, so it appears again on each launch until
	 * accepted.
	 */
	private void showPrivacyPolicy() {
		//Alert Dialog which explain the privacy policy
		boolean isFirst = mPreferenceUtils.GetBooleanFromSharedPrefs("isFirst", true);
		if (isFirst){
				
			final DlgPrivacyPolicy dlgPrivacyPolicy = new DlgPrivacyPolicy(mSelfContext);
		    dlgPrivacyPolicy.setTitle("Privacy Policy");
		    dlgPrivacyPolicy.setMessage("Please read and approve our terms and conditions\nhttp://www.app-terms.example/ag/contract.html");
	        dlgPrivacyPolicy.setCancelable(false);
	        dlgPrivacyPolicy.setCanceledOnTouchOutside(false);
			dlgPrivacyPolicy.getBtnYes().setOnClickListener(new View.OnClickListener()
			{
				public void onClick( final View v )
				{
		        	mPreferenceUtils.SaveBooleanToSharedPrefs("isFirst", false);	
		        	dlgPrivacyPolicy.dismiss();
				}
			});
	        dlgPrivacyPolicy.show();
		}			
	}

	/**
	 * Runs the anonymous login in the background, then builds the country spinner while that call
	 * is pending, and finally shows the privacy dialog.
	 */
	private void handleUserRegistration() {
		
		mLoggingUtils.logI("User is not registered");
		mApp.getEasyTracker().send(MapBuilder.createEvent("login", "login", "start", 1L).build());

		// create temp user and store in preferences
		parseTempLogin();
		
		// Retrieve Country Code from Device
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM's ISO country code is matched against the country list to preselect the spinner;
		// a value with no match leaves the default selection.
		String countryCode = tm.getSimCountryIso();
		mLoggingUtils.logI("Country code: " + countryCode );
		
		// Create ArrayList with countries
		countryCodes = new CountryCodes();
		ArrayAdapter<CountryCodes.CountryInfoClass> adapter = new CountryCodeArrayAdapter(this, countryCodes.getAsArrayList());
		s_login_signup_country.setAdapter(adapter);
		
		// Selecting a country also fires CountrySelectedListener, which fills the dial-prefix
		// field.
		int countryIndex = countryCodes.getCountryIndex(countryCode);
		if (countryIndex > -1)
			s_login_signup_country.setSelection(countryIndex);
			
		showPrivacyPolicy();
		
	}
	
	@Override
	protected void onDestroy() 
	{
		// clean possible anonymous user that was created
		if ( !mPreferenceUtils.isUserRegistered() && mModelData.getMe() != null)
		{
			// Only an unregistered session with a user in the model is logged out, so the
			// anonymous user made by parseTempLogin does not outlive an abandoned sign-in.
			ParseUser.logOut();
		}
		// Drops a pending code-box reveal so it cannot run against a destroyed activity.
		mHandler.removeCallbacks(mRunnable);
		
		super.onDestroy();
	}
	
	/**
	 * Unregistering here and registering in onResume means onDataChange gets model events only
	 * while the screen is in the foreground.
	 */
	@Override
	protected void onPause() {
		mModelData.unRegisterUIUpdateChange(this); // TODO: move to base activity. need to think again where and how to use the register / ungister
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mModelData.registerUIUpdateChange(this); // TODO: move to base activity. need to think again where and how to use the register / ungister
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 101 is handled: any result other than RESULT_OK closes the login
		// screen. Other codes go straight to the superclass.
		if (requestCode == REQUEST_CODE_GOOGLE_SERVICES_ERROR_DIALOG) {
			mLoggingUtils.logI("Got back from google dialig - result: " + resultCode);
			if (resultCode != RESULT_OK) {
				finish();
			}
		} 
		
		super.onActivityResult(requestCode, resultCode, data);
	} 
	
	private void InitViews() {
		tv_login_signup_phone_title = (TextView)findViewById(R.id.tv_login_signup_phone_title);
		b_login_signup_phone = (Button)findViewById(R.id.b_login_signup_phone);
		et_login_signup_phone = (EditText)findViewById(R.id.et_login_signup_phone);
		et_login_signup_prefix = (EditText)findViewById(R.id.et_login_signup_prefix);
		tv_plus = (TextView)findViewById(R.id.tv_plus);
		pb_login_signup_phone_title = (ProgressBar)findViewById(R.id.pb_login_signup_phone_title);
		s_login_signup_country = (Spinner)findViewById(R.id.s_login_signup_country);	
		rl_codeValidation = (RelativeLayout)findViewById(R.id.rl_codeValidation);
		b_login_signup_code = (Button)findViewById(R.id.b_login_signup_code);
		et_login_signup_code = (EditText)findViewById(R.id.et_login_signup_code);
		tv_login_signup__weAreGoodTxt = (TextView)findViewById(R.id.tv_login_signup__weAreGoodTxt);
	}
	
	private void InitListeners() {
		b_login_signup_phone.setOnClickListener(this);
		b_login_signup_code.setOnClickListener(this);
		s_login_signup_country.setOnItemSelectedListener(CountrySelectedListener);
		et_login_signup_prefix.addTextChangedListener(CountryCodeTextListener);
		et_login_signup_phone.setOnEditorActionListener(onSignupPhoneAction);
	}
	
	private AdapterView.OnItemSelectedListener CountrySelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// the placeholder row (a prefix that is no country yet) leaves the typed prefix as it is
			if (position == 0)
				return;
	        // Spinner positions index the same list the adapter was built from, so position maps
	        // directly to a country entry.
	        CountryCodes.CountryInfoClass countryInfoClass = countryCodes.getAsArrayList().get(position);
	        et_login_signup_prefix.setText(countryInfoClass.getDialCodeWithoutPlus());
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};
	
	private TextWatcher CountryCodeTextListener = new TextWatcher(){
		
	    public void onTextChanged(CharSequence s, int start, int before, int count){
	    	// The field holds digits without "+", so typing "44" looks up "+44". An unknown prefix
	    	// selects row 0, the placeholder, which onItemSelected ignores, so the typed text is
	    	// kept.
	    	String dialCode = "+" + s;
	    	int countryIndex = countryCodes.getCountryByDialCode(dialCode);
	    	if (countryIndex == -1)
	    		countryIndex = 0;
	    	s_login_signup_country.setSelection(countryIndex);
	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after){
	    }

	    public void afterTextChanged(Editable s) {
	    }

	};
	
	private TextView.OnEditorActionListener onSignupPhoneAction = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Every editor action on the phone field acts as a press of the phone button and is
			// consumed.
			onClick(b_login_signup_phone);
			return true;
		}
	};
	
	private void parseTempLogin() {
		mLoggingUtils.logI("");
		// An already authenticated user is kept as is; otherwise an anonymous user is created so
		// the app has a session before the phone is verified.
		if (mModelData.getMe() != null && mModelData.getMe().isAuthenticated()) {
			mLoggingUtils.logI("User is authenticated");
		} else {
			mLoggingUtils.logI("User not authenticated. creating anonymous user");
			
			enablePreloader(true, "Please wait, Loading...");
			ParseAnonymousUtils.logIn(new LogInCallback() {
				@Override
				  public void done(ParseUser user, ParseException ex) {
					// The callback can arrive after the activity has closed; returning early
					// avoids touching its views.
					if (isFinishing())
						return;					
					
			    	enablePreloader(false);				    	
			    	
					if (ex == null) {
						mLoggingUtils.logI("saving temp user id to shared preference");
						// The temporary user's object id and the isTemp flag mark it as the
						// anonymous user created for login; saveEventually retries the save when
						// the network allows.
						mPreferenceUtils.SaveStringToSharedPrefs("tempLoginObjectId", user.getObjectId());
			    		// tmp field to indicate that this user was created when going to login
						user.put("isTemp", true);
						user.saveEventually();
					} else {
						mLoggingUtils.logE("Error creating temp user with message: " + ex.getMessage());
						showErrorMessage();
					}
			    }});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.b_login_signup_phone:
				mLoggingUtils.logI("");
				
				// A second press while waiting for the code acts as "edit number": it re-enables
				// the inputs and cancels the delayed code box.
				if (isWaiting) {
					resetView();
					return;
				}
				
				if (!et_login_signup_phone.getText().toString().isEmpty()
						) {
					// Row 0 is the placeholder entry, so a country or a known prefix must be
					// chosen first.
					if (s_login_signup_country.getSelectedItemPosition() != 0) {
						if (et_login_signup_phone.getText().toString().length() >= MIN_CHARS_FOR_PHONE) {
							String countryPrefix = et_login_signup_prefix.getText().toString();
							String phone = et_login_signup_phone.getText().toString();
							
							//check if the phone number start with 000 so we won't crop the phone number
							if (!phone.substring(0, 3).equals("000")) {
								//check if the first char is 0, if so need to delete it  
								if (phone.substring(0, 1).equals("0"))
									phone = phone.substring(1);
							}
							// A single leading zero is dropped unless the number starts with
							// "000". For example, prefix "44" and phone "012345" give "4412345",
							// while "000123" is kept whole.
							tempPhone = countryPrefix + phone;
							
							mLoggingUtils.logI("The phone number is: " + tempPhone);
							PhoneNumberUtils.formatNumber(tempPhone);
							mLoggingUtils.logI("The formated phone number is: " + tempPhone);
							// The button's job ends here; the rest of the flow continues in the
							// cloud callback.
							savePhoneNumberToParse(tempPhone);
							hideKeyboard();
							//Hide welcome text
							tv_login_signup__weAreGoodTxt.setVisibility(View.GONE);
						} else
							mApp.showToast(getResources().getString(R.string.login__toast__phone_num_min));
					} else
						mApp.showToast(getResources().getString(R.string.login__toast__please_choose_country));
				} else 
					mApp.showToast(getResources().getString(R.string.login__toast__choose_phone_num));
			break;
			
			case R.id.b_login_signup_code:
				// A typed code goes through the same path as a received SMS, using the sender id
				// onDataChange checks. Its last space-separated word is decoded like the SMS text,
				// so the user must enter the encoded form.
				String code = et_login_signup_code.getText().toString();
				Intent data = new Intent();
				data.putExtra("senderId", "+15555550100");
				data.putExtra("message", code);
				onDataChange(Constants.UIActions.uiaGotNewSMS, true, data);
			break;
		}
	}
	
	private void showManualValidationWithDelay() {		
		// Re-posting while a reveal is pending adds a second run; resetView removes all pending
		// runs of mRunnable.
		mHandler.postDelayed(mRunnable, DELAY_TO_SHOW_CODE_BOX_IN_SECOND * 1000);
	}

	private void logIn(final String userName, final String pass) {
		mLoggingUtils.logI("");
		
		// Show progress bar
		enablePreloader(true);
		
		// Logging out first ends the anonymous session from parseTempLogin before signing in as
		// the phone-number user.
		ParseUser.logOut();
		ParseUser.logInInBackground(userName, pass, new LogInCallback() {
		  @Override
		  public void done(ParseUser user, ParseException ex) {
				if (isFinishing())
					return;
						
		    	// Hide progress bar
		    	enablePreloader(false);	    	
		    	
		    	if (ex == null) 
		    	{
		    		mLoggingUtils.logI("login success, updating installations and going to main activity");
		    		// save the users installation details
		    		ParseInstallation.getCurrentInstallation().saveInBackground();

		    		// check if user is blocked
	                if (user.containsKey("isBlockedFromLobby"))
	                {
	                	// The blocked flag is always written, defaulting to false, so a value left
	                	// by an earlier account is not reused.
	                	boolean isLobbyBlocked = user.getBoolean("isBlockedFromLobby");
	                	mPreferenceUtils.SaveBooleanToSharedPrefs("isBlockedFromLobby", isLobbyBlocked);
	                }
	                else
	                {
	                	mPreferenceUtils.SaveBooleanToSharedPrefs("isBlockedFromLobby", false);
	                }	    		
	                
	                // get app version
	                String appVersion = "";
	                try 
	                {
						PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
						appVersion = pInfo.versionName;
					} 
	                catch (PackageManager.NameNotFoundException e) 
					{
						e.printStackTrace();
					}
	                
	                if (appVersion != null && !appVersion.isEmpty())
	                {	                
						user.put("appVersion", appVersion);
	                }	    		
	    		
		    		// add app version field
					user.put("appVersion", appVersion);  
					
					// add android version field
					user.put("androidVersion", Build.VERSION.RELEASE);
					
					// add andoid SDK
					user.put("androidSDK", Build.VERSION.SDK_INT);
					
					// add current installation to user
		    		ParseInstallation pi = ParseInstallation.getCurrentInstallation();
		    		// Linking the current installation to the user record is done before the
		    		// single saveEventually below.
		    		user.put("installation", pi);
			    	
		    		// save user
			    	user.saveEventually();

			    	// update model
			    	mModelData.setMe(user);
			    	mLoggingUtils.logI("Anonymous user logged in with ID " + mModelData.getMe().getObjectId());
			    	// Phone and password go to preferences so later sessions can log in again
			    	// without a new SMS.
			    	mPreferenceUtils.setPhoneNumber(userName);
			    	mPreferenceUtils.setPassword(pass);

					//CRITTERCISM - set phoneNumber as username 
					Crittercism.setUsername(userName);

					// The prefix field is still filled at this point, as the inputs were only
					// disabled while waiting.
					PreferenceUtils.getSingletonObject(LoginActivity.this).setUserCountryPrefix(et_login_signup_prefix.getText().toString());
					
			    	GoToMainActivity();	    		
		    	} 
		    	else
		    	{
		    		// in case of wrong credentials error - show message according to error string
		    		if (ex.getCode() == ParseException.OBJECT_NOT_FOUND) {
		    			// OBJECT_NOT_FOUND from login means the phone/password pair did not match,
		    			// so the verification-code message is shown.
		    			mLoggingUtils.logE("wrong cradentials " + ex.getMessage());
		    			
		    			showErrorMessage(getString(R.string.login__error_verification_code));
		    		}
		    		else
		    		{
		    			showErrorMessage();
		    			mLoggingUtils.logE("Login error with message " + ex.getMessage());
		    			ex.printStackTrace();
		    		}
		    	}
		    }
		});
	}
	
	private void GoToMainActivity() {
		mLoggingUtils.logI("");
		
		Intent goToMain = new Intent(this, MainActivity.class);
		startActivity(goToMain);
		finish();		
	}

	private void savePhoneNumberToParse(String phoneNumber) {
		mLoggingUtils.logI("");
		
		mApp.getEasyTracker().send(MapBuilder.createEvent("login", "login", "sendPhone", 1L).build());
		
		// Show progress bar
		enablePreloader(true);
		
		// Try to save phone number to parse
	    HashMap<String, String> params = new HashMap<String, String>();
	    params.put("phoneNumber", phoneNumber);
	    // The result value is ignored; only success or failure matters. On success the UI switches
	    // to waiting for the SMS, and the manual code box appears after the delay.
	    ParseCloud.callFunctionInBackground("createNewUser", params, new FunctionCallback<Object>() {
	        public void done(Object foreverNull, ParseException e) {
	        	if (isFinishing())
	        		return;
	        	
	        	// Hide progress bar
	        	enablePreloader(false);
	        	
			    boolean bShowGeneralError = false;	        	
	            if (e == null) {
					// show code validation view and hide all other views
       				mApp.getEasyTracker().send(MapBuilder.createEvent("login", "login", "waitForCode", 1L).build());
					hideKeyboard();
					// Sets isWaiting, so a later press of the phone button resets instead of
					// resending.
					setWaitingForCodeView();
					showManualValidationWithDelay();
	            }
	            else
	            {
	            	String errorMessage = e.getMessage();
	            	try {
						JSONObject errorMessageJson = new JSONObject(errorMessage);
						// The error message is parsed as JSON. Code 145 carries the SMS text in an
						// "sms" field, which is fed to onDataChange as if it had arrived. Any
						// other code, a missing field, or text that is not JSON falls to the
						// general error below.
						switch (errorMessageJson.getInt("code"))
						{
							case 145:
								// fake login
								mLoggingUtils.logI("Faking login");
								
								try {
									String smsString = errorMessageJson.getString("sms");
									Intent data = new Intent();
									data.putExtra("senderId", "+15555550100");
									data.putExtra("message", smsString);
									onDataChange(Constants.UIActions.uiaGotNewSMS, true, data);
								} catch (JSONException e1) {
									bShowGeneralError = true;
						            e1.printStackTrace();
								}
								
								break;
								
							default:
								
								// apply tracking metric
								bShowGeneralError = true;
				       			mApp.getEasyTracker().send(MapBuilder.createEvent("login", "login", "loginError", 1L).build());
				       			break;
						}
					} catch (JSONException e1) {
						bShowGeneralError = true;
			            e1.printStackTrace();
					}
	            }
	            
	            // One flag collects all failure branches so the error is logged and shown once.
	            if (bShowGeneralError)
	            {
	            	mLoggingUtils.logE("general error: " + e.getMessage());
   	       			showErrorMessage();
	            }
	        }
	    });
	}
	
	/**
	 * Locks every input that forms the phone number so tempPhone cannot change while the code is
	 * pending.
	 */
	private void setWaitingForCodeView(){
		tv_login_signup_phone_title.setText(getResources().getString(R.string.login__sign_up_title_waiting));
		b_login_signup_phone.setText(getResources().getString(R.string.login__sign_up_button_waiting));
		et_login_signup_phone.setEnabled(false);
		et_login_signup_prefix.setEnabled(false);
		s_login_signup_country.setEnabled(false);
		tv_plus.setEnabled(false);
		isWaiting = true;
	}	
	
	/**
	 * Undoes setWaitingForCodeView and also hides the progress bar and cancels the delayed code
	 * box.
	 */
	private void resetView(){		
		tv_login_signup_phone_title.setText(getResources().getString(R.string.login__sign_up_title));
		b_login_signup_phone.setText(getResources().getString(R.string.login__sign_up_button));
		et_login_signup_phone.setEnabled(true);
		et_login_signup_prefix.setEnabled(true);
		s_login_signup_country.setEnabled(true);
		tv_plus.setEnabled(true);
		pb_login_signup_phone_title.setVisibility(View.INVISIBLE);
		mHandler.removeCallbacks(mRunnable);
		isWaiting = false;
	}

	@Override
	public void onDataChange(Constants.UIActions action, boolean bSuccess, Intent data) {
		// Only successful new-SMS events from the expected sender are handled; every other action
		// is ignored.
		if (action.equals(Constants.UIActions.uiaGotNewSMS)) {
			if (bSuccess)
			{		
				String senderId = data.getStringExtra("senderId");
				String message = data.getStringExtra("message");
				if (senderId.equals("+15555550100")) {
					// The code is the last space-separated word, so any leading text in the SMS is
					// skipped.
					String[] messageSplit = message.split(" ");
					String password = messageSplit[messageSplit.length - 1];
					
					mApp.getEasyTracker().send(MapBuilder.createEvent("login", "login", "gotSMS", 1L).build());
					// last two digits are a multiplier; the rest divided by it gives the verification code
					String verCodeStr;
					try {
						// For example, "246005": the multiplier "05" is 5 and "2460" / 5 gives
						// 492, with integer division. A word shorter than two characters, exactly
						// two characters (empty number), non-digits, or multiplier "00" throws and
						// is caught below.
						String multiplierStr = password.substring(password.length() - 2, password.length());
						int multuplierInt = Integer.parseInt(multiplierStr);
						String verNumStr = password.substring(0, password.length() - 2);
						int verNumInt = Integer.parseInt(verNumStr);
						int verCode = verNumInt/multuplierInt;
						verCodeStr = Integer.toString(verCode);
					} catch (IndexOutOfBoundsException | NumberFormatException | ArithmeticException e) {
						// a typed code that is not one: shown as a wrong code
						showErrorMessage(getString(R.string.login__error_verification_code));
						return;
					}
					
					// Stored in both the field and preferences before verification, since logIn
					// reads tempPass after the async varifyUser call returns.
					tempPass = verCodeStr;
					mPreferenceUtils.setPassword(verCodeStr);
					
					varifyUser(tempPhone);	
				}
			}
		}
	}

	private void varifyUser(String theUserName) {
		HashMap<String, String> params = new HashMap<String, String>();
	    params.put("username", theUserName);
	    // Confirms the user on the server; only on success does logIn run with the stored phone
	    // and derived password.
	    ParseCloud.callFunctionInBackground("varifyUser", params, new FunctionCallback<ParseObject>() {
	    	@Override
	    	public void done(ParseObject result, ParseException ex) {
	    		if (ex == null) {
	    			mApp.showCustomToast(LoginActivity.this, "Verified!", R.drawable.ag_v);
	    			// Uses the fields rather than theUserName, so tempPhone and tempPass must
	    			// still hold the values set by onClick and onDataChange.
	    			logIn(tempPhone, tempPass);
	    		} else {
	    			mLoggingUtils.logE("error verifying user with: " + ex.getMessage());
	    			showErrorMessage();
	    		}
	    }});	
	}
}
