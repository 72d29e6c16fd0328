/*
 * Edits ten custom rows, each a text field plus a checkbox, stored in the app's Setting record.
 * onCreate wires the top bar and defers initView by 50 ms through a Handler. initView maps the ten
 * row layouts into parallel arrays and fills every row with a hint, its stored text and its stored
 * tick. Tapping the right top-bar button copies the arrays back into Setting through UpdateSet,
 * hides the keyboard and closes; nothing else in this class saves.
 */
package com.welritro.customerkeeper.activity;

import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welritro.customerkeeper.DateHelper;
import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.enter.Setting;
import com.welritro.customerkeeper.service.ManagerService;

import java.util.Date;

/**
 * 自定義
 */
public class CustomActivity extends BaseActivity {
	private View top_bar;
	private ImageView top_bar_right;
	private TextView top_bar_text;
	private LinearLayout custom1;
	private LinearLayout custom2;
	private LinearLayout custom3;
	private LinearLayout custom4;
	private LinearLayout custom5;
	private LinearLayout custom6;
	private LinearLayout custom7;
	private LinearLayout custom8;
	private LinearLayout custom9;
	private LinearLayout custom10;
	/**
	 * Row containers in screen order; index i lines up with setInputs[i], setCheckBoxs[i], the
	 * i-th hint and Setting slot i.
	 */
	private LinearLayout[] customs = null;
	private EditText[] setInputs = null;
	private CheckBox[] setCheckBoxs = null;
	private ManagerService managerService;
	/**
	 * Last save worker, kept so a new one is created only when none exists or the previous one is
	 * not alive.
	 */
	private UpdateSet updateSet = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom);

		top_bar = findViewById(R.id.top_bar);
		top_bar_right = (ImageView) top_bar.findViewById(R.id.top_bar_right);
		top_bar_text = (TextView) top_bar.findViewById(R.id.top_bar_text);

		top_bar_text.setText(R.string.custom);

		top_bar_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The worker's run() is called directly, so the save finishes on this thread
				// before the keyboard is hidden and the screen closes.
				if (updateSet == null || updateSet.isAlive() == false) {
					updateSet = new UpdateSet();
					updateSet.run();
				}
				hideSoftWindow();
				finish();
				overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
			}
		});
		// A Handler created here posts to this thread's queue, so initView runs on the UI thread
		// about 50 ms after onCreate returns; until then the three arrays are still null.
		final Handler handler = new Handler();
		Runnable load = new Runnable() {
			@Override
			public void run() {
				initView();
			}
		};
		handler.postDelayed(load, 50);
	}

	private void initView() {
		managerService = ManagerService.instance(this);
		// The hint array must hold at least ten strings, one per row, or the loop below indexes
		// past its end.
		String[] custom_hint = this.getResources().getStringArray(R.array.custom_hint);
		Setting setting = managerService.getSetService().getAppSetting();
		custom1 = (LinearLayout) findViewById(R.id.custom1);
		custom2 = (LinearLayout) findViewById(R.id.custom2);
		custom3 = (LinearLayout) findViewById(R.id.custom3);
		custom4 = (LinearLayout) findViewById(R.id.custom4);
		custom5 = (LinearLayout) findViewById(R.id.custom5);
		custom6 = (LinearLayout) findViewById(R.id.custom6);
		custom7 = (LinearLayout) findViewById(R.id.custom7);
		custom8 = (LinearLayout) findViewById(R.id.custom8);
		custom9 = (LinearLayout) findViewById(R.id.custom9);
		custom10 = (LinearLayout) findViewById(R.id.custom10);

		// Fixed at ten entries; the loops here and in UpdateSet take their bounds from this
		// array's length.
		customs = new LinearLayout[10];
		customs[0] = custom1;
		customs[1] = custom2;
		customs[2] = custom3;
		customs[3] = custom4;
		customs[4] = custom5;
		customs[5] = custom6;
		customs[6] = custom7;
		customs[7] = custom8;
		customs[8] = custom9;
		customs[9] = custom10;

		setInputs = new EditText[10];
		setCheckBoxs = new CheckBox[10];

		// Each row layout contains its own set_input and set_checkBox, so the same IDs are looked
		// up inside each row instead of on the activity.
		for (int i = 0; i < customs.length; i++) {
			LinearLayout custom = customs[i];
			setInputs[i] = (EditText) custom.findViewById(R.id.set_input);
			setCheckBoxs[i] = (CheckBox) custom.findViewById(R.id.set_checkBox);
			setInputs[i].setHint(custom_hint[i]);
			// Row i shows setting.getSn(i) as its text and setting.getS(i) as its tick, the same
			// slots UpdateSet writes back.
			setInputs[i].setText(setting.getSn(i));
			setCheckBoxs[i].setChecked(setting.getS(i));
		}
	}

	/**
	 * Closes the keyboard for this window; the title view only supplies the window token.
	 */
	private void hideSoftWindow() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Service.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(top_bar_text.getWindowToken(), 0);
	}

	/**
	 * 更新设置
	 */
	public class UpdateSet extends Thread {
		/**
		 * Re-reads Setting, overwrites all ten slots from the current widgets and stamps the
		 * update date before storing. It reads views, so it needs initView to have filled the
		 * arrays first.
		 */
		@Override
		public void run() {
			Setting setting = managerService.getSetService().getAppSetting();
			for (int i = 0; i < customs.length; i++) {
				setting.setS(i, setCheckBoxs[i].isChecked());
				setting.setSn(i, setInputs[i].getText().toString());
			}
			setting.setDateUpdate(DateHelper.getUTCByLocal(new Date()));
			managerService.getSetService().update(setting, true);
		}
	}
}
