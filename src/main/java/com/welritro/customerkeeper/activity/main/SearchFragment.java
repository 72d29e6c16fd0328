/*
 * Searches clients by the text in a search box and shows the matches in a swipeable list. One
 * instance is kept statically, and its view is inflated once and reused. refreshClientList reloads
 * the list when the text changes to something other than the value seen at view creation, when the
 * keyboard's search action fires, when the clear button is pressed, on resume if the static
 * refresh flag is set, and when a broadcast with SearchAdapter.action arrives. The receiver for
 * that broadcast is registered in onResume and unregistered in onPause, so it only reacts while
 * the fragment is resumed.
 */
package com.welritro.customerkeeper.activity.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.adapter.SearchAdapter;
import com.welritro.customerkeeper.service.ManagerService;
import com.welritro.listview.SwipeListView;
import com.welritro.ui.DensityUtil;

public class SearchFragment extends Fragment {

    private static SearchFragment searchFragment = null;
    private ManagerService managerService;
    private SearchAdapter searchAdapter;
    private static final String TAG = "SearchFragment";
    private View view;
    private int width;
    public static boolean refresh = false;
    private MyBroadcastReceiver myBroadcastReceiver;
    private SwipeListView list_search;
    private EditText edit_search;
    private ImageButton img_cancel;
    private ImageButton img_search;
    /**
     * Text of the search box captured in onCreateView; afterTextChanged does not reload the list
     * while the text equals this value.
     */
    private String keyword = "";

    public static Fragment newInstance(Object... params) {
        if (searchFragment == null) {
            searchFragment = new SearchFragment();
            Bundle bundle = new Bundle();
            searchFragment.setArguments(bundle);
        }
        return searchFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myBroadcastReceiver = new MyBroadcastReceiver();
        managerService = ManagerService.instance(getActivity());
        width = DensityUtil.getWidth(getActivity());
        width = DensityUtil.px2dip(getActivity(), width);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the inflation and view lookups are guarded; the swipe settings and the listeners
        // below are applied on every call.
        if (view == null) {
            view = inflater.inflate(R.layout.search, container, false);
            edit_search = (EditText) view.findViewById(R.id.edit_search);
            img_cancel = (ImageButton) view.findViewById(R.id.img_cancel);
            img_search = (ImageButton) view.findViewById(R.id.img_search);
            list_search = (SwipeListView) view.findViewById(R.id.list_search);
        }
        list_search.setOffsetLeft(DensityUtil.dip2px(getActivity(), width - 200));
        list_search.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
        list_search.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_REVEAL);
        keyword = edit_search.getText().toString();
        edit_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String s = edit_search.getText().toString();
                // Empty text only hides the clear button. Non-empty text reloads the list when it
                // differs from keyword: with keyword "" at view creation, typing "a" reloads with
                // the key "a".
                if (s.isEmpty()) {
                    img_cancel.setVisibility(View.GONE);
                } else {
                    if (!keyword.equals(edit_search.getText().toString())) {
                        img_cancel.setVisibility(View.VISIBLE);
                        refreshClientList();
                    }
                }
            }
        });
        edit_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning false lets the editor go on with its default handling of the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    refreshClientList();
                    hideSoftWindow();
                }
                return false;
            }
        });
        img_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This triggers afterTextChanged with empty text, which does not reload the list,
                // so refreshClientList below reloads it.
                edit_search.setText("");
                img_cancel.setVisibility(View.GONE);
                hideSoftWindow();
                refreshClientList();
            }
        });
        return view;
    }

    private void hideSoftWindow() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit_search.getWindowToken(), 0);
    }

    /**
     * The first call creates the adapter and attaches it; later calls give the same adapter a new
     * result list and notify it. The search key is always the current box text, so onCreateView
     * must have run first.
     */
    public void refreshClientList() {
        if (list_search != null) {
            list_search.closeOpenedItems();
        }
        if (searchAdapter == null) {
            searchAdapter = new SearchAdapter(getActivity(), managerService.getClientService().
                    findSearchListByKey(edit_search.getText().toString()));
            list_search.setAdapter(searchAdapter);
            list_search.setItemsCanFocus(false);
        } else {
            searchAdapter.setList(managerService.getClientService().
                    findSearchListByKey(edit_search.getText().toString()));
            searchAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refresh) {
            refreshClientList();
            refresh = false;
        }
        if (list_search != null) {
            list_search.closeOpenedItems();
        }
        // This registration is matched by unregisterReceiver in onPause, so each resume registers
        // the receiver exactly once.
        IntentFilter filter = new IntentFilter();
        filter.addAction(SearchAdapter.action);
        getActivity().registerReceiver(myBroadcastReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // relies on the onResume registration.
        getActivity().unregisterReceiver(myBroadcastReceiver);
    }

    /**
     * The kept view must be detached from its old parent before onCreateView returns it again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Reloads the search results whenever a broadcast with SearchAdapter.action is received,
     * keeping the current key.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SearchAdapter.action)) {
                refreshClientList();
            }
        }
    }
}
