/*
 * Stand-in for Google Play's in-app billing service, which can't run here. It sells nothing:
 * every item answers unpaid, unless a test's own call to setPurchased says otherwise.
 */
package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;

public class BillingService {
	public interface OnPurchaseFinishedListener {
		void onPurchaseFinished(String itemId, boolean isPaid);
	}

	private static final Set<String> purchased = new HashSet<String>();

	public BillingService(String licenceKey) {
	}

	/** Asks the store to buy the item; the listener hears whether it is paid. */
	public void purchase(String itemId, OnPurchaseFinishedListener listener) {
		listener.onPurchaseFinished(itemId, purchased.contains(itemId));
	}

	/** For tests only: what the store answers for the item from now on. */
	public static void setPurchased(String itemId, boolean isPaid) {
		if (isPaid) {
			purchased.add(itemId);
		} else {
			purchased.remove(itemId);
		}
	}
}
