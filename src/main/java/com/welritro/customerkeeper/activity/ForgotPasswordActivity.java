/*
 * Runs a two-step password recovery screen: one form asks the server to email a verification code,
 * and a second form sends the email, new password and that code to reset the password. Each form
 * checks its fields on the client first and shakes the row of the first bad field instead of
 * sending anything. Both requests share one progress dialog, which each response handler shows on
 * start and dismisses on finish. Replies are JSON objects whose "Error" string is empty on success
 * or holds an error code that picks which message the user sees.
 */
package com.welritro.customerkeeper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welritro.customerkeeper.Cfg;
import com.welritro.customerkeeper.R;
import com.bj.utls.CodeUtils;
import com.bj.utls.ValidateUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity{
	private EditText send_email_input;
	private EditText re_email_input;
	private EditText re_password_input;
	private EditText re_password2_input;
	private EditText re_code_input;
	/**
	 * One progress dialog shared by both requests; each button sets its own message before
	 * sending, so the text always matches the request that is running.
	 */
	private ProgressDialog dialog;
	
	private View reset;
	private View send;
	private LinearLayout send_email;
	private LinearLayout re_email;
	private LinearLayout re_password;
	private LinearLayout re_password2;
	private LinearLayout re_code;
	private View top_bar;
	private ImageView top_bar_right;
	private TextView top_bar_text;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);
		top_bar= findViewById(R.id.top_bar);
		top_bar_right= (ImageView) top_bar.findViewById(R.id.top_bar_right);
		top_bar_text= (TextView) top_bar.findViewById(R.id.top_bar_text);
		top_bar_text.setText(R.string.forget_password);
		top_bar_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ForgotPasswordActivity.this.finish();
				ForgotPasswordActivity.this.overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
			}
		});
		
		re_email= (LinearLayout) findViewById(R.id.re_email);
		re_password= (LinearLayout) findViewById(R.id.re_password);
		re_password2= (LinearLayout) findViewById(R.id.re_password2);
		re_code= (LinearLayout) findViewById(R.id.re_code);
		send_email= (LinearLayout) findViewById(R.id.send_email);
		reset= findViewById(R.id.reset);
		send= findViewById(R.id.send);
		// Each row layout holds its own child with the same edit_input id, so the lookup is scoped
		// to the row to get the right field.
		send_email_input= (EditText) send_email.findViewById(R.id.edit_input);
		re_email_input= (EditText) re_email.findViewById(R.id.edit_input);
		re_password_input= (EditText) re_password.findViewById(R.id.edit_input);
		re_password2_input= (EditText) re_password2.findViewById(R.id.edit_input);
		re_code_input= (EditText) re_code.findViewById(R.id.edit_input);
		// Hides the typed characters in both new-password fields; the email and code fields keep
		// the layout's input type.
		re_password_input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		re_password2_input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		TextView send_email_lable=(TextView)send_email.findViewById(R.id.text_input_lable);
		TextView re_email_lable=(TextView)re_email.findViewById(R.id.text_input_lable);
		TextView re_password_lable=(TextView) re_password.findViewById(R.id.text_input_lable);
		TextView re_password2_lable=(TextView) re_password2.findViewById(R.id.text_input_lable);
		TextView re_code_lable=(TextView) re_code.findViewById(R.id.text_input_lable);
		
		send_email_lable.setText(getString(R.string.email));
		re_email_lable.setText(getString(R.string.email));
		re_password_lable.setText(getString(R.string.password));
		re_password2_lable.setText(getString(R.string.confirm_password));
		re_code_lable.setText(getString(R.string.valid_code));
		dialog=new ProgressDialog(this);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a value that passes the email check is sent; anything else goes to the
				// shake branch and no request is made.
				if(ValidateUtils.isEmail(send_email_input.getText().toString())){
					dialog.setMessage(getString(R.string.sending_verification_code));
					AsyncHttpClient client = new AsyncHttpClient();
					// Uri.encode escapes the address for the query string, so characters such as
					// "+" or "&" reach the server as part of the user value and not as separators.
					String params="?m=User&a=PasswordForget&User="+Uri.encode(send_email_input.getText().toString());
					String url=Cfg.apiUrl+params;
					client.get(url, new AsyncHttpResponseHandler(){
						@Override
						public void onStart() {
							super.onStart();
							// The dialog is shown when the request starts and dismissed in
							// onFinish, which runs on both success and failure, so it does not
							// stay on screen.
							dialog.show();
						}

						@Override
						public void onFinish() {
							super.onFinish();
							dialog.dismiss();
						}

						@Override
						public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);
							// Transport failures get only a network hint; server-side errors
							// arrive through onSuccess and are read from the JSON body.
							Toast.makeText(getApplicationContext(), getString(R.string.please_check_the_network), Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(String content) {
							try {
								JSONObject json = new JSONObject(content);
								// get throws when the body has no "Error" key, and new JSONObject
								// throws on a body that is not JSON; both land in the catch below
								// as a send failure.
								String Error=json.get("Error").toString();
								
								// An empty error string means the code was sent; a modal alert is
								// used so the message stays until the user taps OK.
								if("".equals(Error)){
									new AlertDialog.Builder(ForgotPasswordActivity.this)
									.setTitle(getString(R.string.app_name))
									.setMessage(getString(R.string.sending_code_success))
									.setPositiveButton(R.string.ok, null)
									.create()
									.show();	
								}else if("ERR_UserNotExists".equals(Error)){
									// The server's ERR_UserNotExists code gets its own message;
									// every other code falls through to the generic failure toast.
									Toast.makeText(getApplicationContext(), getString(R.string.email_exist), Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(getApplicationContext(), getString(R.string.unable_to_send_the_verification_code), Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
								// A malformed reply is reported to the user the same way as an
								// unknown error code.
								Toast.makeText(getApplicationContext(), getString(R.string.unable_to_send_the_verification_code), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}else{
					// The hint is only visible while the field is empty, so it guides the user
					// after they clear the text; focusing and shaking the row marks which field
					// needs attention.
					send_email_input.setHint(getString(R.string.enter_email));
					send_email_input.setFocusable(true);
					send_email_input.setFocusableInTouchMode(true);
					send_email_input.requestFocus();
					View parent=(View)send_email_input.getParent();
					Animation shake = AnimationUtils.loadAnimation(ForgotPasswordActivity.this, R.anim.shake);
					parent.startAnimation(shake);// 给布局添加动画
				}
			}
		});
		
		reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//验证邮箱
				if(!ValidateUtils.isEmail(re_email_input.getText().toString())){
					// Checks run in order (email, password, confirmation, code) and each failure
					// returns, so only the first bad field is flagged per tap.
					re_email_input.setHint(getString(R.string.enter_email));
					re_email_input.setFocusable(true);
					re_email_input.setFocusableInTouchMode(true);
					re_email_input.requestFocus();
					View parent=(View)re_email_input.getParent();
					Animation shake = AnimationUtils.loadAnimation(ForgotPasswordActivity.this, R.anim.shake);  
					parent.startAnimation(shake); //给布局添加动画
					return ;
				}
				//验证密码
				if(CodeUtils.isEmpty(re_password_input.getText().toString())){
					re_password_input.setHint(getString(R.string.enter_password));
					re_password_input.setFocusable(true);
					re_password_input.setFocusableInTouchMode(true);
					re_password_input.requestFocus();
					View parent=(View)re_password_input.getParent();
					Animation shake = AnimationUtils.loadAnimation(ForgotPasswordActivity.this, R.anim.shake);  
					parent.startAnimation(shake); //给布局添加动画
					return ;
				}else if(CodeUtils.isEmpty(re_password2_input.getText().toString())||!(re_password2_input.getText().toString().equals(re_password_input.getText().toString()))){
					// Clears the confirmation so the mismatch hint set on the next line is visible
					// in place of the wrong text.
					re_password2_input.setText("");
					re_password2_input.setHint(getString(R.string.passwords_not_same));
					re_password2_input.setFocusable(true);
					re_password2_input.setFocusableInTouchMode(true);
					re_password2_input.requestFocus();
					View parent=(View)re_password2_input.getParent();
					Animation shake = AnimationUtils.loadAnimation(ForgotPasswordActivity.this, R.anim.shake);  
					parent.startAnimation(shake); //给布局添加动画
					return ;
				}
				//验证验证码
				if(CodeUtils.isEmpty(re_code_input.getText().toString())){
					re_code_input.setHint(getString(R.string.enter_code));
					re_code_input.setFocusable(true);
					re_code_input.setFocusableInTouchMode(true);
					re_code_input.requestFocus();
					View parent=(View)re_code_input.getParent();
					Animation shake = AnimationUtils.loadAnimation(ForgotPasswordActivity.this, R.anim.shake);  
					parent.startAnimation(shake); //给布局添加动画
					return ;
				}
				
				// Sets the reset message on the shared dialog, replacing whatever the send request
				// left there.
				dialog.setMessage(getString(R.string.resetting_the_password));
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params=new RequestParams();
				// Uses the reset form's own email field, which is separate from the one the code
				// was sent to; the values are sent untrimmed.
				params.put("User", re_email_input.getText().toString());
				params.put("Password", re_password_input.getText().toString());
				params.put("Code", re_code_input.getText().toString());
				// Sent as a POST so the new password travels in the request body and not in the
				// URL.
				String url=Cfg.apiUrl+"?m=User&a=PasswordReset";
				client.post(url, params, new AsyncHttpResponseHandler(){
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
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						// Same network-only message as the send step; server rejections are
						// handled in onSuccess.
						Toast.makeText(getApplicationContext(), getString(R.string.please_check_the_network), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(String content) {
						try {
							JSONObject json = new JSONObject(content);
							String Error=json.get("Error").toString();
							// An empty error string means the password was changed; the alert only
							// confirms it, and the screen stays open until the user leaves.
							if("".equals(Error)){
								new AlertDialog.Builder(ForgotPasswordActivity.this)
								.setTitle(getString(R.string.app_name))
								.setMessage(getString(R.string.password_changed_successfully))
								.setPositiveButton(getString(R.string.ok), null)
								.create()
								.show();	
							}else if("ERR_UserNotExists".equals(Error)){
								// Same unknown-user message as the send step.
								Toast.makeText(getApplicationContext(), getString(R.string.email_exist), Toast.LENGTH_SHORT).show();
							}else if("ERR_CodeError".equals(Error)){
								// A wrong or expired code has its own message so the user knows to
								// request or retype the code, not the password.
								Toast.makeText(getApplicationContext(), getString(R.string.verification_code_error), Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(getApplicationContext(), getString(R.string.not_change_the_password), Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Unparseable replies or a missing "Error" key are treated as an
							// unchanged password.
							Toast.makeText(getApplicationContext(), getString(R.string.not_change_the_password), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}
}
