/*
 * One button starts a store purchase of the pro item. The callback then either stores the pro
 * flag, ends a Mint transaction and closes the screen, or shows a message and leaves the screen
 * open.
 */
package com.teltavel.redmine.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.BillingService;
import com.teltavel.redmine.R;
import com.teltavel.redmine.consts.StringConsts;
import com.teltavel.redmine.utils.PreferenceUtil;
import com.teltavel.redmine.utils.SplunkMintManager;

/**
 * Buys the pro version, which lifts the time counter's five-minute limit. The purchase is
 * recorded only when the store answers that the item is paid.
 */
public class BillingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any PreferenceUtil use, including setPurchaseProVersion in the purchase
		// callback.
		PreferenceUtil.setContext(this);
		setContentView(R.layout.activity_billing);

		findViewById(R.id.btn_billing).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click builds a new BillingService with the licence key.
				new BillingService(StringConsts.BILLING_LICENCE_KEY).purchase(StringConsts.BILLING_PRO_ITEM_ID,
						new BillingService.OnPurchaseFinishedListener() {
							@Override
							public void onPurchaseFinished(String itemId, boolean isPaid) {
								if (isPaid) {
									PreferenceUtil.setPurchaseProVersion(true);
									// Runs only on a paid result, so an unpaid attempt leaves
									// buy_pro_app unstopped.
									SplunkMintManager.getInstance(BillingActivity.this).stopTransaction("buy_pro_app");
									finish();
								} else {
									Toast.makeText(BillingActivity.this, R.string.msg_time_count_pro, Toast.LENGTH_SHORT).show();
								}
							}
						});
			}
		});
	}
}
