package si.valrinia.next.mobile.android.dynamic.views;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

import si.valrinia.next.mobile.android.dynamic.OnLupaClickListener;

// The lupa button beside a DLL view, opening its code list: a click hands that view to the listener.
public class CodeListButton extends ImageButton {

	public CodeListButton(Activity hostActivity, final OnLupaClickListener onLupaClicked, final DllViewInterface dllView) {
		super(hostActivity);
		setImageResource(android.R.drawable.ic_menu_search);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onLupaClicked.onLupaClick(dllView);
			}
		});
	}
}
