/*
 * Shows Google Play subscription offers for two plans (sub keys 1 and 12), lets the user buy one
 * and keeps a server-side expiry date in sync. onCreate hides the purchase UI, shows the stored
 * expiry, then starts IabHelper setup asynchronously; a successful setup queries the inventory,
 * whose listener marks owned plans, posts their receipts for verification and fills in the plan
 * details. Buying runs the Play purchase flow, whose result comes back through onActivityResult
 * into IabHelper and then to verify. A successful server verification refreshes the expiry text;
 * onDestroy disposes the helper and nulls it so late callbacks stop.
 */
package com.welritro.customerkeeper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welritro.Debug;
import com.welritro.customerkeeper.Cfg;
import com.welritro.customerkeeper.DateHelper;
import com.welritro.customerkeeper.HttpClientHelper;
import com.welritro.customerkeeper.HttpInterface;
import com.welritro.customerkeeper.JSONHttpHelper;
import com.welritro.customerkeeper.R;
import com.welritro.ui.Dialog;
import com.welritro.ui.Loading;
import com.welritro.util.IabHelper;
import com.welritro.util.IabResult;
import com.welritro.util.Inventory;
import com.welritro.util.Purchase;
import com.welritro.util.SkuDetails;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SubscriptionActivity extends BaseActivity {
	private View top_bar;
	private ImageView top_bar_right;
	private TextView top_bar_text;
	private View sub_not_support;
	private View purchase_layout;
	private View button_purchase1;
	private View button_purchase2;
	private View button_restore;
    private TextView purchase_package_name1,purchase_package_desc1,purchase_package_price1;
    private TextView purchase_package_name2,purchase_package_desc2,purchase_package_price2;
    private TextView text_expire;
	private Loading loading;

    /**
     * Set by the inventory query when the matching plan is already owned; the buy buttons then
     * show a notice instead of starting a purchase.
     */
    private boolean hasSubs1=false;
    private boolean hasSubs12=false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscription);
		
		top_bar=findViewById(R.id.top_bar);
		top_bar_right=(ImageView) top_bar.findViewById(R.id.top_bar_right);
		top_bar_text=(TextView) top_bar.findViewById(R.id.top_bar_text);
		top_bar_text.setText(R.string.subscription);
		top_bar_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
			}
		});
		
		
		text_expire=(TextView) findViewById(R.id.text_expire);
        purchase_package_name1=(TextView)findViewById(R.id.purchase_package_name1);
		purchase_package_desc1=(TextView)findViewById(R.id.purchase_package_desc1);
		purchase_package_price1=(TextView)findViewById(R.id.purchase_package_price1);
        purchase_package_name2=(TextView)findViewById(R.id.purchase_package_name2);
        purchase_package_desc2=(TextView)findViewById(R.id.purchase_package_desc2);
        purchase_package_price2=(TextView)findViewById(R.id.purchase_package_price2);

		button_purchase1=findViewById(R.id.button_purchase1);
		button_purchase2=findViewById(R.id.button_purchase2);
		button_restore=findViewById(R.id.button_restore);
		purchase_layout=findViewById(R.id.purchase_layout);
		sub_not_support=findViewById(R.id.sub_not_support);
		
		// Everything purchase-related stays hidden until the inventory query succeeds, so no
		// button works before the helper is ready.
		sub_not_support.setVisibility(View.GONE);
		purchase_layout.setVisibility(View.GONE);
		button_restore.setVisibility(View.GONE);
		setExpired(true);
		
		loading=new Loading(this);

		// The helper is built with the key from Cfg, and setup completes asynchronously through
		// the listener below.
		mHelper=new IabHelper(this, Cfg.getGoogleKey());
		mHelper.enableDebugLogging(true);
		try{
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
				public void onIabSetupFinished(IabResult result){
					if(!result.isSuccess()){
						Debug.Log("iab",result.getMessage());
						Dialog.Show(SubscriptionActivity.this,"",getString(R.string.subscription_error));
					}else if((mHelper!=null)){
                            List<String> additionalSkuList=new ArrayList<String>();
                                // Asks for details of both plan keys so their titles, descriptions
                                // and prices can be shown.
                                additionalSkuList.add(Cfg.getSubKey(1));additionalSkuList.add(Cfg.getSubKey(12));
						mHelper.queryInventoryAsync(true,additionalSkuList,mGotInventoryListener);
					}
				}
			});
		}catch(Exception e){
			e.printStackTrace();
			mHelper=null;
		}

		button_purchase1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if(hasSubs1){
                    Dialog.Show(SubscriptionActivity.this,"",getString(R.string.subscription_active));
                }else{
                    purchase(1);
                }
			}
		});
        button_purchase2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(hasSubs12){
                    Dialog.Show(SubscriptionActivity.this,"",getString(R.string.subscription_active));
                }else{
                    purchase(12);
                }
            }
        });
	}
	
	/**
	 * Starts a purchase of the plan with the given index (1 or 12 here), or shows the
	 * not-supported notice if the device cannot subscribe.
	 */
	private void purchase(int index){
		if(!mHelper.subscriptionsSupported()){
			sub_not_support.setVisibility(View.VISIBLE);
		}else{
			// The loading indicator stays up through the Play flow and server verification; it is
			// ended on purchase failure, on a null purchase, or by setExpire after verification
			// succeeds.
			loading.Start();
            String pid=Cfg.getSubKey(index);
            mHelper.launchSubscriptionPurchaseFlow(this, pid, Cfg.requestCode, new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase info)
                {
                    if (result.isFailure()) {
                        loading.End();
                        Dialog.Show(SubscriptionActivity.this,"",getString(R.string.purchase_notcompleted));
                    }else if(info != null){
                        verify(info.getOriginalJson());
                    }else{
                        loading.End();
                    }
                }
            });
		}
	}
	
	/**
	 * Builds the expiry label from a fixed prefix plus either the formatted expiry date, if it is
	 * strictly later than now, or the expired text; an expiry of yesterday gives prefix plus the
	 * expired text.
	 */
	private void setExpired(boolean v){
		String expired=getString(R.string.subscription_timeout);
		Date time=HttpInterface.getExpiredTime(this);
		if(time.compareTo(new Date())>0){
			expired+=DateHelper.formatDate(time);
		}else{
			expired+=getString(R.string.subscription_expired);
		}
		text_expire.setText(expired);
	}
	
	/**
	 * Called after a successful verification: ends loading and, while the helper is alive,
	 * re-reads the expiry date the server may have extended.
	 */
	private void setExpire(){
		loading.End();
		if(mHelper!=null){
			setExpired(true);
		}
	}

	/**
	 * Owned by this activity; set to null in onDestroy or when setup throws.
	 */
	private IabHelper mHelper;
  	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Skips everything if the activity was destroyed, the user is not logged in, or the
			// query failed, so the purchase layout stays hidden in those cases.
			if(mHelper==null || !HttpInterface.isLogin(SubscriptionActivity.this) || result.isFailure()){
				return;
			}
			if(!mHelper.subscriptionsSupported()){
				sub_not_support.setVisibility(View.VISIBLE);
				return;
			}
			// Each owned plan has its receipt sent to the server again, so a purchase made earlier
			// still updates the expiry shown here.
			Purchase p=inventory.getPurchase(Cfg.getSubKey(1));
			if(p!=null){
                hasSubs1 = true;
				verify(p.getOriginalJson());
			}
            p=inventory.getPurchase(Cfg.getSubKey(12));
            if(p!=null){
                hasSubs12 = true;
                verify(p.getOriginalJson());
            }
			SkuDetails s=inventory.getSkuDetails(Cfg.getSubKey(1));
			if(s!=null){
				purchase_package_name1.setText(s.getTitle());
				purchase_package_desc1.setText(s.getDescription());
				purchase_package_price1.setText(s.getPrice());
			}
            s=inventory.getSkuDetails(Cfg.getSubKey(12));
            if(s!=null){
                purchase_package_name2.setText(s.getTitle());
                purchase_package_desc2.setText(s.getDescription());
                purchase_package_price2.setText(s.getPrice());
            }
			purchase_layout.setVisibility(View.VISIBLE);
		}
	};

	private void verify(String receipt){
		verify(receipt,false);
	}
	
	/**
	 * Posts the Play receipt JSON under "Receipt" to the payment endpoint with login credentials
	 * attached; only the Success callback is handled here.
	 */
	private void verify(String receipt, final boolean notify){
		HttpClientHelper h=new HttpClientHelper();
		h.setUseLogin(true);
		RequestParams param=new RequestParams();
		param.put("Receipt", receipt);
		h.post("?m=Payment&a=VerifyGoogle", param, new JSONHttpHelper.JSONHttpResponseHandler(){
			@Override
			public void Success() {
				setExpire();
				if((mHelper!=null) && (notify)){
					Dialog.Show(SubscriptionActivity.this,"",getString(R.string.purchase_thankyou));
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// The helper gets the result first; only a result it does not handle reaches the base
		// class.
		if ((mHelper != null) && (!mHelper.handleActivityResult(requestCode, resultCode, data))) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Disposing and nulling the helper makes later callbacks that check mHelper do nothing
		// after the activity is gone.
		if(mHelper!=null){
			mHelper.dispose();
			mHelper=null;
		}
	}
}
