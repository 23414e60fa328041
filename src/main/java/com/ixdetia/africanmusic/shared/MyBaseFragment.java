/*
 * Fragment base with empty onReceive and onClick handlers, so subclasses override only the ones
 * they need.
 */
package com.ixdetia.africanmusic.shared;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

public class MyBaseFragment extends Fragment implements View.OnClickListener {

	public void onReceive(Context context, Intent intent) {
	}

	@Override
	public void onClick(View v) {
	}
}
