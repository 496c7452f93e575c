/*
 * Collects account sign-up details from a form, checks them, submits them and reports the outcome.
 * Tapping sign-up shows a cancelable progress dialog and starts a thread running signUpRun, which
 * calls signUp. signUp either stores a validation message in signUpErr or stores the parsed server
 * reply in signUpRsp. It then always posts signUpDone to the UI thread, which closes the dialog
 * and picks one alert or follow-up action from those two fields. A status of "0" stores the
 * username and password through OSLWUtil.setUserInfo, and the screen closes when the user
 * confirms.
 */
package com.belranex.lwp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OSLWRegister extends Activity {

	private Button btSignup, btCancel;
	private EditText etUsername, etPassword, etPassword2, etEmail, etEmail2;
	private RadioGroup rgGender;
	private RadioButton rbMale, rbFemale;
	private DatePicker dpDOB;

	private ProgressDialog dlgConnecting = null;
	/**
	 * Written by signUp on the background thread and read by signUpDone on the UI thread; an empty
	 * string means validation passed.
	 */
	private String signUpErr = "";
	/**
	 * Key/value map parsed from the server reply; null is reported as a network error.
	 */
	private Hashtable signUpRsp;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		// Caps the username at 20 characters and drops any inserted chunk that holds a character
		// other than a letter or digit. Returning an empty string replaces the chunk and returning
		// null keeps it, so pasting "ab-c" inserts nothing.
		InputFilter[] ifilter = new InputFilter[] { new InputFilter.LengthFilter(20), new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					if (!Character.isLetterOrDigit(source.charAt(i))) {
						return "";
					}
				}
				return null;
			}
		} };

		etUsername = (EditText) findViewById(R.id.loginuser);
		etUsername.setFilters(ifilter);
		etPassword = (EditText) findViewById(R.id.loginpswd);
		etPassword2 = (EditText) findViewById(R.id.loginpswd2);
		etEmail = (EditText) findViewById(R.id.email);
		etEmail2 = (EditText) findViewById(R.id.email2);

		rgGender = (RadioGroup) findViewById(R.id.gender);
		rbMale = (RadioButton) findViewById(R.id.male);
		rbFemale = (RadioButton) findViewById(R.id.female);

		dpDOB = (DatePicker) findViewById(R.id.pickdob);
		// DatePicker months count from zero, so 6 presets July 15, 1990.
		dpDOB.updateDate(1990, 6, 15);

		btSignup = (Button) findViewById(R.id.signup);
		btCancel = (Button) findViewById(R.id.cancel);

		btSignup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlgConnecting = ProgressDialog.show(OSLWRegister.this, null, getString(R.string.accessos), true, true);
				Thread thread = new Thread(null, signUpRun, "MagnetoBackground");
				thread.start();
			}
		});

		btCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private String getText(EditText et) {
		String s = et.getText().toString();
		if (s== null) s = "";
		// Trimming means input such as "  abc " counts as three characters in the length checks.
		return s.trim();
	}

	private Runnable signUpRun = new Runnable() {
		public void run() {
			signUp();
		}
	};

	private void signUp() {

		try
		{
			// Checks stop at the first failure, in this order: username of at least four
			// characters, matching passwords, password of at least four characters, matching
			// emails, then a non-empty email.
			signUpErr = "";
			String username = getText(etUsername);
			if (username.length() < 4) {
				signUpErr = getString(R.string.signuperr1);
				return;
			}
			String pass1 = getText(etPassword);
			String pass2 = getText(etPassword2);
			if (!pass1.equals(pass2)) {
				signUpErr = getString(R.string.signuperr2);
				return;
			}
			if (pass1.length() < 4) {
				signUpErr = getString(R.string.signuperr3);
				return;
			}
			String email1 = getText(etEmail);
			String email2 = getText(etEmail2);
			if (!email1.equals(email2)) {
				signUpErr = getString(R.string.signuperr4);
				return;
			}
			if (email1.length() == 0) {
				signUpErr = getString(R.string.signuperr5);
				return;
			}

			int igender = rgGender.getCheckedRadioButtonId();
			// Any state other than the male button being checked, including no selection, is sent
			// as "f".
			String s = (igender == rbMale.getId()) ? "m" : "f";

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("email", email1));
			nameValuePairs.add(new BasicNameValuePair("username", username));
			nameValuePairs.add(new BasicNameValuePair("password1", pass1));
			nameValuePairs.add(new BasicNameValuePair("password2", pass2));
			nameValuePairs.add(new BasicNameValuePair("country", Locale.getDefault().getCountry()));
			nameValuePairs.add(new BasicNameValuePair("gender", s));
			nameValuePairs.add(new BasicNameValuePair("birthday_day", String.valueOf(dpDOB.getDayOfMonth())));
			// Adds one to the zero-based month, so the preset July is sent as 7.
			nameValuePairs.add(new BasicNameValuePair("birthday_mon", String.valueOf(dpDOB.getMonth() + 1)));
			nameValuePairs.add(new BasicNameValuePair("birthday_yr", String.valueOf(dpDOB.getYear())));
			signUpRsp = OSLWUtil.parseXML(OSLWUtil.httpPost("https://www.lwp-service.example/lwp_phone_signup.jsp", nameValuePairs));
		}
		finally {
			// Runs after an early return or a thrown exception too, so signUpDone always gets to
			// close the progress dialog.
			runOnUiThread(signUpDone);
		}
	}

	private Runnable signUpDone = new Runnable() {
		public void run() {
			try {
				// A failure while dismissing is ignored so the result is still shown.
				dlgConnecting.dismiss();
			}
			catch (Exception e) {
			}

			final OSLWRegister act = OSLWRegister.this;

			// A validation message takes precedence, then a missing reply, then a name suggestion,
			// then the status code.
			if (signUpErr.length() > 0) {
				showAlert(signUpErr);
			}
			else if (signUpRsp == null) {
				showAlert(getString(R.string.neterr));
			}
			else {
				String nicksugg = (String)signUpRsp.get("nicksugg");
				if (nicksugg != null && nicksugg.length() > 0) {
					showAlert(getString(R.string.nickuse) + " " + nicksugg);
					// Putting the suggested name in the field means the next tap on sign-up
					// submits it.
					etUsername.setText(nicksugg);
					etUsername.requestFocus();
				}
				else {
					String status = (String)signUpRsp.get("signuprsp");
					if ("0".equals(status)) {
						// Credentials are saved only on status "0".
						OSLWUtil.setUserInfo(act, getText(etUsername), getText(etPassword));

						AlertDialog dlg = new AlertDialog.Builder(act)
							.setIcon(R.drawable.option)
							.setTitle(R.string.signup)
							.setMessage(R.string.signupgood)
							.setPositiveButton("OK", new  DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										act.finish();
									}
								}).create();
						dlg.show();
					}
					else if ("9999".equals(status)) {
						showAlert(getString(R.string.neterr));
					}
					else if ("9009".equals(status)) { //nickname is used
						showAlert(getString(R.string.nickuse2));
						etUsername.setText("");
						etUsername.requestFocus();
					}
					else if ("9001".equals(status)) { //invalid email format
						showAlert(getString(R.string.emailerr));
						etEmail.setText("");
						etEmail.requestFocus();
					}
					else if ("9007".equals(status) || "9008".equals(status)) { //invalid birth date
						showAlert(getString(R.string.doberr));
					}
					else {
						showAlert(getString(R.string.signuperr) + " " + status);
					}
				}
			}
		}
	};

	/**
	 * The null listener means OK only closes the dialog.
	 */
	public void showAlert(String s) {
		final OSLWRegister act = this;
		AlertDialog dlg = new AlertDialog.Builder(act)
			.setIcon(R.drawable.warning)
			.setTitle(R.string.attention)
			.setMessage(s)
			.setPositiveButton("OK", null).create();
		dlg.show();
	}

}
