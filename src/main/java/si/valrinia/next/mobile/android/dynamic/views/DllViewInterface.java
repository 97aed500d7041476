package si.valrinia.next.mobile.android.dynamic.views;

// A view mimicking a DLL field: it tells its group and whether a code list (lupa) button goes beside it.
public interface DllViewInterface {
	String getGroup();

	boolean getHasButton();
}
