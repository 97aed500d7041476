package si.valrinia.next.mobile.android.dynamic;

import si.valrinia.next.mobile.android.dynamic.views.DllViewInterface;

// Called when the lupa (code list) button beside a DLL view is clicked.
public interface OnLupaClickListener {
	void onLupaClick(DllViewInterface dllView);
}
