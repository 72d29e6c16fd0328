/*
 * Runs the sign-in screen: it collects an email and password, checks that neither is blank, and
 * posts them to the server's login action. From here the user can also open the password-recovery
 * or registration screens, each with a slide-in transition. A reply with an empty "Error" string
 * hands the JSON and credentials to HttpInterface.login, then a confirmation dialog moves on to
 * LogoutActivity and starts synchronization. Rejections and transport errors are shown through
 * Dialog.Error.
 */
package com.welritro.customerkeeper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welritro.customerkeeper.Application;
import com.welritro.customerkeeper.Cfg;
import com.welritro.customerkeeper.HttpInterface;
import com.welritro.customerkeeper.JSONHttpHelper;
import com.welritro.customerkeeper.R;
import com.welritro.ui.Dialog;
import com.bj.utls.CodeUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	private EditText emailInput = null;
	private EditText passwordInput=null;
	/**
	 * Created once in onCreate with a fixed signing-in message and reused for every login attempt.
	 */
	private ProgressDialog dialog=null;
	private LinearLayout login_email;
	private LinearLayout login_password;
	private View text_forget_password;
	private View text_register;
	private View text_login;
	private View top_bar;
	private ImageView top_bar_right;
	private TextView top_bar_text;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		top_bar= findViewById(R.id.top_bar);
		top_bar_right= (ImageView) top_bar.findViewById(R.id.top_bar_right);
		top_bar_text= (TextView) top_bar.findViewById(R.id.top_bar_text);
		top_bar_text.setText(R.string.login);
		text_forget_password=findViewById(R.id.text_forget_password);
		text_register=findViewById(R.id.text_register);
		login_email=(LinearLayout)findViewById(R.id.login_email);
		login_password=(LinearLayout)findViewById(R.id.login_password);
		text_login=findViewById(R.id.text_login);
		TextView emailText=(TextView)login_email.findViewById(R.id.text_input_lable);
		TextView passwordText=(TextView)login_password.findViewById(R.id.text_input_lable);
		emailInput=(EditText)login_email.findViewById(R.id.edit_input);
		passwordInput=(EditText)login_password.findViewById(R.id.edit_input);
		emailText.setText(getString(R.string.email));
		passwordText.setText(getString(R.string.password));
		dialog=new ProgressDialog(this);
		dialog.setMessage(getString(R.string.signing_in));
		top_bar_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginActivity.this.finish();
				LoginActivity.this.overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
			}
		});
		text_forget_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Built from the application context; the slide animations are applied after
				// startActivity so they affect this transition.
				intent.setClass(getApplication(), ForgotPasswordActivity.class);
				LoginActivity.this.startActivity(intent);
				LoginActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
			}
		});
		
		text_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplication(), RegisterActivity.class);
				LoginActivity.this.startActivity(intent);
				LoginActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
			}
		});
		// In sandbox mode the fields are prefilled with test credentials so a build can be signed
		// into without typing.
		if(Cfg.mode.equals("sandbox")){
			emailInput.setText("tester@mail.example");
			passwordInput.setText("TEST_PASSWORD");
		}
		
		// Password input type is set in code, so whatever the layout declares for this field is
		// replaced.
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		/*检验邮箱地址是否输入
		 * 检验密码是否输入
		 */
		text_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both values are trimmed, so input of only spaces counts as empty; they are final
				// because the response handler below captures them.
				final String email = emailInput.getText().toString().trim();
				final String password = passwordInput.getText().toString().trim();
				
				if(CodeUtils.isEmpty(email)){
					emailInput.setHint(getString(R.string.enter_email));
					emailInput.setFocusable(true);
					emailInput.setFocusableInTouchMode(true);
					emailInput.requestFocus();
					View parent=(View)emailInput.getParent();
					Animation shake = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.shake);  
					parent.startAnimation(shake); //给布局添加动画
					// Besides shaking the row, an error dialog is shown, since the hint is hidden
					// while the field still has text.
					Dialog.Error(LoginActivity.this,getString(R.string.enter_email));
				}else if(CodeUtils.isEmpty(password)){
					passwordInput.setHint(getString(R.string.enter_password));
					passwordInput.setFocusable(true);
					passwordInput.setFocusableInTouchMode(true);
					passwordInput.requestFocus();
					View parent=(View)passwordInput.getParent();
					Animation shake = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.shake);  
					parent.startAnimation(shake); //给布局添加动画
					Dialog.Error(LoginActivity.this,getString(R.string.password_not_null));
				}else{
					// Reached only when both fields have content after trimming.
					AsyncHttpClient client = new AsyncHttpClient();
					RequestParams params=new RequestParams();
					params.put("User", email);
					params.put("Password", password);
					String url=Cfg.apiUrl+"?m=User&a=Login";
					// The JSON handler calls Success or Failure itself and exposes the raw reply
					// in the inherited response field that both hooks parse.
					client.post(url, params, new JSONHttpHelper.JSONHttpResponseHandler(){
						@Override
						public void onStart() {
							super.onStart();
							dialog.show();
						}

						@Override
						public void onFinish() {
							super.onFinish();
							dialog.dismiss();
						}

						@Override
						public void Failure() {
							try {
							// On failure the body is still read as JSON to get the server's error
							// code and message.
							JSONObject json = new JSONObject(response);
							String Error=json.get("Error").toString();
							String ErrorMessage=json.get("ErrorMessage").toString();
							
							// Falls back to the bare error code when the server gives no readable
							// message, for example showing the code itself instead of an empty
							// dialog.
							if(ErrorMessage.equals("")){
								ErrorMessage=Error;
							}
							// With an empty error code no dialog is shown at all.
							if(!"".equals(Error)){
								Dialog.Error(LoginActivity.this,ErrorMessage);
							}
							} catch (JSONException e) {
								e.printStackTrace();
								// A body that is not JSON, or lacks either key, is reported as a
								// network problem.
								Dialog.Error(LoginActivity.this,getString(R.string.please_check_the_network));
							}
						}

						@Override
						public void Success() {
							try {
								JSONObject json = new JSONObject(response);
								String Error=json.get("Error").toString();
								
								// Only an empty error string counts as a successful login; any
								// code here gets the generic wrong-credentials message.
								if("".equals(Error)){
									// Stores the session from the reply together with the typed
									// credentials before the user is told the login worked.
									HttpInterface.login(json,LoginActivity.this,email,password);
									// Not cancelable, so the only way out is OK, which always runs
									// the hand-off below.
									new AlertDialog.Builder(LoginActivity.this)
							        .setTitle(getString(R.string.app_name))
							        .setMessage(getString(R.string.login_successful))
							        .setCancelable(false)
							        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							            @Override
							            public void onClick(DialogInterface dialog, int id) {
							            	// Opens LogoutActivity and finishes this screen so
							            	// Back does not return to the login form, then starts
							            	// synchronization with the new session.
							            	Intent intent = new Intent();
											intent.setClass(LoginActivity.this, LogoutActivity.class);
											LoginActivity.this.startActivity(intent);
											LoginActivity.this.finish();
									        Application.startSynchronize(true);
							            }
							        })
							        .create()
							        .show();			

								}else{
									Dialog.Error(LoginActivity.this,getString(R.string.username_or_password_is_incorrect));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// A reply that cannot be parsed is shown to the user as wrong
								// credentials, the same as a rejected login.
								Dialog.Error(LoginActivity.this,getString(R.string.username_or_password_is_incorrect));
							}
						}
					});
				}
			}
		});
	}
}
