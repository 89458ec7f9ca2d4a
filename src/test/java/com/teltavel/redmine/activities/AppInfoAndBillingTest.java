/*
 * Checks two screens outside the project lists. The app info button in the project list's drawer
 * starts CreditTitleActivity, which shows the app name with version 1.0. The billing button, when
 * no payment completes, leaves the pro flag off and keeps the billing screen open.
 */
package com.teltavel.redmine.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.teltavel.redmine.R;
import com.teltavel.redmine.Redmine;
import com.teltavel.redmine.RedmineTest;
import com.teltavel.redmine.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppInfoAndBillingTest extends RedmineTest {

	@Test
	public void appInfoOpensFromDrawerWithVersion() throws Exception {
		// The project list needs a saved site that has already logged in; the "siteName" extra
		// names it.
		Redmine.loggedInSite(app, "info");
		ProjectListActivity projects = Robolectric.buildActivity(ProjectListActivity.class,
				new Intent(app, ProjectListActivity.class).putExtra("siteName", "info")).setup().get();

		projects.findViewById(R.id.btn_menu_app_info).performClick();
		// Under Robolectric the click only records the started intent, so the next screen is built
		// by hand from that intent.
		Intent next = shadowOf(projects).getNextStartedActivity();
		assertEquals(CreditTitleActivity.class.getName(), next.getComponent().getClassName());
		CreditTitleActivity credit = Robolectric.buildActivity(CreditTitleActivity.class, next).setup().get();
		assertEquals(app.getString(R.string.app_name) + " 1.0",
				((TextView) credit.findViewById(R.id.text_app_info)).getText().toString());
	}

	@Test
	public void unpaidPurchaseLeavesFreeVersion() {
		// Nothing pays during the test, so the purchase never completes.
		BillingActivity billing = Robolectric.buildActivity(BillingActivity.class).setup().get();
		billing.findViewById(R.id.btn_billing).performClick();
		assertFalse(PreferenceUtil.getPurchaseProVersion());
		assertFalse(billing.isFinishing());
	}
}
