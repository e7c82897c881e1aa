package com.torlavio.di3xian.c.base;

/**
 * Base for activities that host support fragments. Everything else comes from BaseActivity.
 */
public class BaseFragmentActivity extends BaseActivity {

	/**
	 * Leaves the app: every tracked activity finishes, and this one with them.
	 */
	public void exit() {
		clearActivity();
		finish();
	}
}
