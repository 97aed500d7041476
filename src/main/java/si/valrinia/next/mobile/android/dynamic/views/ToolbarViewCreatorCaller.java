package si.valrinia.next.mobile.android.dynamic.views;

// Receives the clicks of the buttons made by ToolbarViewCreator.
public interface ToolbarViewCreatorCaller {
	void onToolbarBaseClick(String type, String label);
}
