package com.teltavel.redmine;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Around every test of the app: a clean start, and nothing left running for the next test. */
public abstract class RedmineTest {
	protected Application app;

	@Before
	public void startClean() throws Exception {
		Redmine.reset();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void leaveNothingRunning() throws Exception {
		Redmine.settle();
	}
}
