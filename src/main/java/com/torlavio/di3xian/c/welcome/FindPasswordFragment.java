/*
 * Collects a phone number for password recovery and hands it to VerifyFindPasswordFragment. The
 * right navigation button checks the trimmed input, then passes the number in a Bundle under
 * "phone" and pushes the verify screen. A listener set on that screen calls popFragment from this
 * fragment when verification reports success. The left button pops this fragment.
 */
package com.torlavio.di3xian.c.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.base.BaseFragment;
import com.torlavio.di3xian.c.base.NavigationBar;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class FindPasswordFragment extends BaseFragment {

	private static final String TAG = FindPasswordFragment.class.getName();

	@ViewInject(R.id.navigation_bar)
	private NavigationBar mNavigationBar;
	@ViewInject(R.id.phone_edt)
	private EditText mPhoneEdt;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.find_password, container,
				false);
		ViewUtils.inject(this, rootView);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void initView() {
		mNavigationBar.setButtonText(getString(R.string.login),
				getString(R.string.input_forget_password),
				getString(R.string.next));
		mNavigationBar.setButtonClickListener(new NavigationBar.NavigationClickListener() {

			@Override
			public void onRightClick() {
				// Empty input and a wrong length show the same toast. Only the trimmed length is
				// tested, so " 13800000000 " passes as 11 characters, while "1380000000" (10) is
				// rejected.
				if (mPhoneEdt.getText().toString().trim().length() == 0) {
					Toast.makeText(
							getActivity(),
							getString(R.string.please)
									+ getString(R.string.input_forget_password),
							Toast.LENGTH_SHORT).show();
				} else {
					if (mPhoneEdt.getText().toString().trim().length() != 11) {
						Toast.makeText(
								getActivity(),
								getString(R.string.please)
										+ getString(R.string.input_forget_password),
								Toast.LENGTH_SHORT).show();
					} else {
						Bundle bundle = new Bundle();
						// The same trimmed value that passed the length check is what the next
						// screen receives.
						bundle.putString("phone", mPhoneEdt.getText().toString().trim());
						VerifyFindPasswordFragment verifyFindPasswordFragment = new VerifyFindPasswordFragment();
						verifyFindPasswordFragment.setArguments(bundle);
						// The listener must be set before pushFragment so the verify screen can
						// report back through it.
						verifyFindPasswordFragment.setVerifyListener(new VerifyFindPasswordFragment.VerifyListener() {

							@Override
							public void onSuccess() {
								popFragment();
							}
						});
						pushFragment(verifyFindPasswordFragment);
					}
				}
			}

			@Override
			public void onLeftClick() {
				// The left button carries the login label and returns by popping this fragment.
				popFragment();
			}

			@Override
			public void onTitleClick() {
			}
		});
	}
}
