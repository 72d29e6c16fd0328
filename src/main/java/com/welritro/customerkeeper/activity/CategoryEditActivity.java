/*
 * Renames or soft-deletes a single category chosen on another screen. onCreate reads the
 * categoryID and categoryName extras, and initView prefills the name box and wires three controls:
 * the back arrow closes the screen, save writes the new name, and delete marks the row deleted.
 * Both write paths re-read the category by ID, stamp its update date, store it through the
 * category service, broadcast an intent and close with the same slide animation. Other screens
 * therefore learn of the change from the broadcast, not from an activity result.
 */
package com.welritro.customerkeeper.activity;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welritro.customerkeeper.DateHelper;
import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.enter.Category;
import com.welritro.customerkeeper.service.ManagerService;
import com.welritro.ui.DialogDelete;
import com.bj.utls.CodeUtils;

import java.util.Date;

/**
 * 编辑交易-更改交易名称
 */
public class CategoryEditActivity extends BaseActivity {

	private Button btn_save, btn_delete;
	private ImageView top_bar_left;
	private TextView top_bar_text;
	private EditText edit_group_name;
	private TextView txt_group_name;
	
	/**
	 * ID of the category being edited; it stays 0 when the extra is missing, and then findById is
	 * asked for ID 0.
	 */
	private Long CategoryID=0l;
	private String CategoryName="";
	private ManagerService managerService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_group);
		managerService = ManagerService.instance(this);
		// getExtras can return null when the intent carries no extras, so this screen must be
		// started with the category extras attached.
		Bundle bundle = getIntent().getExtras();
		CategoryID = bundle.getLong("categoryID", 0);
		CategoryName = bundle.getString("categoryName");
		
		initView();
	}

	private void initView() {
		top_bar_text = (TextView) findViewById(R.id.top_bar_text);
		top_bar_left = (ImageView) findViewById(R.id.top_bar_left);
		txt_group_name = (TextView) findViewById(R.id.txt_group_name);
		edit_group_name = (EditText) findViewById(R.id.edit_group_name);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_delete = (Button) findViewById(R.id.btn_delete);
		
		// Prefilling with the current name means saving without any edits keeps it unchanged.
		edit_group_name.setText(CategoryName);

		top_bar_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden before finish so it does not stay on screen over the next
				// activity.
				hideSoftWindow();
				finish();
				overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
			}
		});

		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a name that CodeUtils.isNotEmpty accepts is saved; otherwise the field
				// shakes, a toast asks for a name and the screen stays open.
				if (CodeUtils.isNotEmpty(edit_group_name.getText().toString())) {
					//修改分类
					Category dbCategory = managerService.getCategoryService().findById(CategoryID);
					// The category is re-read from the service rather than built here, so only the
					// name and update date change and its other fields are kept.
					dbCategory.setName(edit_group_name.getText().toString());
					dbCategory.setDateUpdate(DateHelper.getUTCByLocal(new Date()));
					managerService.getCategoryService().update(dbCategory, true);
					// The new name is shared through a static field on CategoryDetailActivity,
					// which that class can read after this screen closes.
					CategoryDetailActivity.group_name = edit_group_name.getText().toString();
					// The rename is announced with an intent whose action is "group edit"; only
					// receivers registered for that action react to it.
					Intent intent = new Intent("group edit");
					sendBroadcast(intent);
					finish();
					overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
				} else {
					//给用户提示，请输入交易名称
					edit_group_name.setFocusable(true);
					// Focus is forced onto the empty name box so the user can type straight away.
					edit_group_name.setFocusableInTouchMode(true);
					edit_group_name.requestFocus();
					Animation shake = AnimationUtils.loadAnimation(CategoryEditActivity.this, R.anim.shake);
					edit_group_name.startAnimation(shake);
					Toast.makeText(CategoryEditActivity.this, getString(R.string.please_input_category_name),
								Toast.LENGTH_SHORT).show();
				}
			}
		});

		btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The write runs inside the listener handed to DialogDelete.Delete, so nothing
				// changes unless that dialog invokes it.
				DialogDelete.Delete(CategoryEditActivity.this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Category dbCategory = managerService.getCategoryService().findById(CategoryID);
						// Deletion is soft: the row is kept with its delete state set to 1, and
						// its update date is stamped just as on save.
						dbCategory.setDeleteState(1);
						dbCategory.setDateUpdate(DateHelper.getUTCByLocal(new Date()));
						managerService.getCategoryService().update(dbCategory, true);
						// The action "group delete" lets registered receivers react to the removal
						// before this screen finishes.
						Intent intent = new Intent("group delete");
						sendBroadcast(intent);
						finish();
						overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
					}
				});
			}
		});
	}

	/**
	 * Closes the on-screen keyboard for this window; the title view is used only for its window
	 * token.
	 */
	private void hideSoftWindow() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(top_bar_text.getWindowToken(), 0);
	}
}
