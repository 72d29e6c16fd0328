/*
 * Registers a new account from an email and a password typed twice. The sign-up click checks the
 * fields in order and stops at the first failing one, marking it with a hint, focus, a shake and
 * an error dialog. When all pass it posts the trimmed credentials to the user API, with a progress
 * dialog shown from start to finish of the request. An empty Error field in the JSON reply counts
 * as success: the reply is passed to HttpInterface.login and a non-cancelable dialog leads to
 * LogoutActivity. Any other error is shown from the reply, and unparseable JSON falls back to a
 * generic message.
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
import android.widget.TextView;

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

public class RegisterActivity extends BaseActivity {

    private View email,password,cpassword,text_jump_login,text_sign_up;
    private EditText emailInput,passwordInput,cpasswordInput;
    private TextView emailLable,passwordLable,cpasswordLable;
    private View top_bar;
    private ImageView top_bar_right;
    private TextView top_bar_text;
    private ProgressDialog dialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        top_bar = findViewById(R.id.top_bar);
        // The right icon of the top bar closes this screen.
        top_bar_right =(ImageView) top_bar.findViewById(R.id.top_bar_right);
        top_bar_text = (TextView) top_bar.findViewById(R.id.top_bar_text);
        top_bar_text.setText(R.string.sign_up1);
        top_bar_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
            }
        });
        text_jump_login =  findViewById(R.id.text_jump_login);
        text_sign_up =  findViewById(R.id.text_sign_up);

        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        cpassword = findViewById(R.id.cpassword);

        // All three rows use one layout with the same child ids, so each lookup is scoped to its
        // own row view.
        emailInput =(EditText)email.findViewById(R.id.edit_input);
        passwordInput=(EditText)password.findViewById(R.id.edit_input);
        cpasswordInput = (EditText)cpassword.findViewById(R.id.edit_input);

        emailLable =(TextView)email.findViewById(R.id.text_input_lable);
        passwordLable =(TextView)password.findViewById(R.id.text_input_lable);
        cpasswordLable =(TextView)cpassword.findViewById(R.id.text_input_lable);
        emailLable.setText(getString(R.string.email));
        passwordLable.setText(getString(R.string.password));
        cpasswordLable.setText(getString(R.string.confirm_password));

        // Masks both password fields.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        cpasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.registering));
        text_jump_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to login finishes this screen, so going back from login does not
                // return here.
                Intent intent=new Intent();
                intent.setClass(getApplication(),LoginActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
            }
        });

        text_sign_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First check: an empty email stops validation here and nothing is sent.
                if(CodeUtils.isEmpty(emailInput.getText().toString())){
                    emailInput.setHint(getString(R.string.enter_email));
                    emailInput.setFocusable(true);
                    emailInput.setFocusableInTouchMode(true);
                    emailInput.requestFocus();
                    View layoutView =(View) emailInput.getParent();
                    Animation shake = AnimationUtils.loadAnimation(RegisterActivity.this, R.anim.shake);
                    layoutView.startAnimation(shake);
                    Dialog.Error(RegisterActivity.this,getString(R.string.enter_email));
                }else if(CodeUtils.isEmpty(passwordInput.getText().toString())){
                    passwordInput.setHint(getString(R.string.enter_password));
                    passwordInput.setFocusable(true);
                    passwordInput.setFocusableInTouchMode(true);
                    passwordInput.requestFocus();
                    View layoutView =(View) passwordInput.getParent();
                    Animation shake = AnimationUtils.loadAnimation(RegisterActivity.this, R.anim.shake);
                    layoutView.startAnimation(shake);
                    Dialog.Error(RegisterActivity.this,getString(R.string.enter_password));
                }else if(CodeUtils.isEmpty(cpasswordInput.getText().toString()) || !cpasswordInput.getText().toString().equals(passwordInput.getText().toString())){
                    // Clearing the field lets the mismatch hint become visible.
                    cpasswordInput.setText("");
                    cpasswordInput.setHint(getString(R.string.passwords_not_same));
                    cpasswordInput.setFocusable(true);
                    cpasswordInput.setFocusableInTouchMode(true);
                    cpasswordInput.requestFocus();
                    View layoutView =(View) cpasswordInput.getParent();
                    Animation shake = AnimationUtils.loadAnimation(RegisterActivity.this, R.anim.shake);
                    layoutView.startAnimation(shake);
                    Dialog.Error(RegisterActivity.this, getString(R.string.passwords_not_same));
                }else {
                    // Email and password are trimmed before they are sent.
                    final String email = emailInput.getText().toString().trim();
                    final String password = passwordInput.getText().toString().trim();
                    final AsyncHttpClient client = new AsyncHttpClient();
                    String url = "";
                    RequestParams params = new RequestParams();
                    params.put("User", email);
                    params.put("Password", password);
                    // The API selects the action through the m and a query parameters.
                    url = Cfg.apiUrl + "?m=User&a=Register";
                    client.post(url, params, new JSONHttpHelper.JSONHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            // The progress dialog spans the request: shown in onStart and
                            // dismissed in onFinish, which runs on success and on failure.
                            dialog.show();
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            dialog.dismiss();
                        }

                        @Override
                        public void onSuccess(String content) {
                            try {
                                JSONObject jsonObject = new JSONObject(content);
                                String error = jsonObject.get("Error").toString();
                                // An empty Error string means the account was created.
                                if ("".equals(error)) {
                                    //注册成功，登录
                                    HttpInterface.login(jsonObject, RegisterActivity.this,email,password);
                                    // Not cancelable, so the OK button is the only way out; it
                                    // opens LogoutActivity and finishes this screen.
                                    AlertDialog alertDialog =new AlertDialog.Builder(RegisterActivity.this)
                                            .setTitle(getString(R.string.app_name))
                                            .setMessage(getString(R.string.successful_registration))
                                            .setCancelable(false)
                                            .setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener(){
                                                public void onClick(DialogInterface dialog, int id) {
                                                    Intent intent=new Intent();
                                                    intent.setClass(RegisterActivity.this,LogoutActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                    overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
                                                }
                                            }).create();
                                    alertDialog.show();
                                } else if ("ERR_UserExists".equals(error)) {
                                    Dialog.Error(RegisterActivity.this, getString(R.string.email_already_exists));
                                } else {
                                    // Any other error code: the raw reply is kept in the handler's
                                    // response field so Failure can parse it and show the server's
                                    // message.
                                    response = content;
                                    Failure();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A reply that is not JSON or lacks the Error key lands here.
                                Dialog.Error(RegisterActivity.this,getString(R.string.registration_error));
                            }
                        }

                        @Override
                        public void Failure() {
                            try {
                                // Parses the kept reply; a missing Error or ErrorMessage key
                                // throws and falls through to the network message below.
                                JSONObject jsonObject = new JSONObject(response);
                                String error = jsonObject.get("Error").toString();
                                String errormsg = jsonObject.get("ErrorMessage").toString();
                                // With no ErrorMessage the error code itself is shown, e.g. a
                                // reply with Error "ERR_X" and an empty ErrorMessage shows
                                // "ERR_X".
                                if(errormsg.equals("")){
                                    errormsg =error;
                                }
                                // Nothing is shown when the Error field is empty.
                                if (!"".equals(error)) {
                                    Dialog.Error(RegisterActivity.this,errormsg);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A reply that cannot be parsed is reported as a network problem.
                                Dialog.Error(RegisterActivity.this,getString(R.string.please_check_the_network));
                            }
                        }
                    });
                }
            }
        });


    }


}
