package si.valrinia.next.mobile.android.dynamic;

// Called when a button of the search form's toolbar is clicked, with the type and label of its part.
public interface ToolbarClickListener {
	void onToolbarButtonClick(String type, String label);
}
