package si.valrinia.next.mobile.android.dynamic.views;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

// Makes the views of a horizontal toolbar out of the parts of the "Toolbar" group.
public class ToolbarViewCreator {

	private static final int buttonWeight = 40;

	/**
	 * Makes a button for each part, [label TextView, DllViewInterface view]. The button shows the label's
	 * text; a click calls caller.onToolbarBaseClick(type, label), the type being the Dll view's tag (null
	 * without one). margin is a layout weight, as in BiroSearchQueryGuiCreator: padding views of that weight
	 * go at both ends, and with paddingBetweenButtons also between neighbouring buttons.
	 */
	public static ArrayList<View> createButtonsArray(Activity hostActivity,
													 ToolbarViewCreatorCaller caller,
													 ArrayList<ArrayList<View>> toolbarParts,
													 int margin,
													 boolean paddingBetweenButtons) {
		ArrayList<View> views = new ArrayList<>();
		views.add(createPaddingView(hostActivity, margin));
		for (int i = 0; i < toolbarParts.size(); i++) {
			if (paddingBetweenButtons && i > 0)
				views.add(createPaddingView(hostActivity, margin));
			views.add(createButton(hostActivity, caller, toolbarParts.get(i)));
		}
		views.add(createPaddingView(hostActivity, margin));
		return views;
	}

	private static View createButton(Activity hostActivity, final ToolbarViewCreatorCaller caller, ArrayList<View> toolbarPart) {
		final String label = ((TextView) toolbarPart.get(0)).getText().toString();
		Object tag = toolbarPart.get(1).getTag();
		final String type = tag == null ? null : tag.toString();

		Button button = new Button(hostActivity);
		button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, buttonWeight));
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				caller.onToolbarBaseClick(type, label);
			}
		});
		return button;
	}

	private static View createPaddingView(Activity hostActivity, int weight) {
		View padding = new View(hostActivity);
		padding.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight));
		return padding;
	}
}
