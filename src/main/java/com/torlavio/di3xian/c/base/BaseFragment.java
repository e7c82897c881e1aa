/*
 * Base fragment for screens in the tab container. About 300 ms after onCreate it calls
 * fragmentDidLoad on the creating thread: a worker thread sleeps, then posts a message to a
 * Handler. pushFragment and presentFragment add a fragment into R.id.realTabContent, hide this one
 * and put the step on the back stack, each with its own animations; popFragment goes back one
 * step. Clicks are debounced and sent to onClickAt only while the host activity exists and is not
 * finishing.
 */
package com.torlavio.di3xian.c.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.torlavio.di3xian.c.R;

public class BaseFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = BaseFragment.class.getName();

	public static final int onFragmentAnimationEnd = 1024;

	private ProgressDialog mLoading;
	private long clickAt = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Handler is bound to the looper of the thread that runs onCreate, so fragmentDidLoad
		// runs there and not on the worker thread.
		final Handler handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				fragmentDidLoad();
				return false;
			}
		});

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// If the sleep is interrupted, the exception is ignored and the message is
					// still sent.
					Thread.sleep(300);
				} catch (Exception e) {
				}
				handler.sendMessage(new Message());
			}
		};

		new Thread(runnable).start();
	}

	public void pushFragment(Fragment fragment) {
		pushFragment(fragment, null);
	}

	public void pushFragment(Fragment fragment, String tag) {
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		// The four animations are, in order: enter, exit, pop enter and pop exit.
		transaction.setCustomAnimations(R.anim.push_in, R.anim.push_out,
				R.anim.pop_in, R.anim.pop_out);
		transaction.add(R.id.realTabContent, fragment);
		transaction.hide(this);
		transaction.show(fragment);
		transaction.addToBackStack(tag);
		transaction.commit();
	}

	public void presentFragment(Fragment fragment) {
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.setCustomAnimations(R.anim.present_up, R.anim.hold,
				R.anim.hold, R.anim.dismiss_down);
		transaction.add(R.id.realTabContent, fragment);
		transaction.hide(this);
		transaction.show(fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void onClick(View v) {
		// clickAt is updated only when a click is accepted. Example: with an accepted click at
		// 1000 ms, a click at 1200 is dropped (200 < 300) and a click at 1300 passes.
		if (System.currentTimeMillis() - clickAt < 300) {
			return;
		}

		clickAt = System.currentTimeMillis();
		if (!isFinished()) {
			onClickAt(v);
		}
	}

	protected void onClickAt(View view) {

	}

	public void fragmentDidLoad() {

	}

	public boolean isFinished() {
		return getActivity() == null || getActivity().isFinishing();
	}

	public void popFragment() {
		// popBackStack is queued rather than run at once, so the count read next still includes
		// the entry being popped. The activity is finished only if that count is already zero.
		getFragmentManager().popBackStack();

		if (getFragmentManager().getBackStackEntryCount() == 0) {
			getActivity().finish();
		}
	}

	public void startLoading() {
		// Closes any dialog still showing first, so repeated calls leave only one dialog on
		// screen.
		stopLoading();
		mLoading = ProgressDialog.show(getActivity(), null,
				getString(R.string.loading_hint));
	}

	public void stopLoading() {
		if (mLoading != null)
			mLoading.dismiss();
	}

}
