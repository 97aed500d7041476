package si.valrinia.next.mobile.android.dynamic.views;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

// Title of a group of the search form. Its text size is in dp, so only the passed font scale enlarges it.
public class GroupHeader extends TextView {

	private static final float textSizeDp = 18;
	private static final int paddingDp = 8;

	public GroupHeader(String header, Activity hostActivity, float fontScale) {
		super(hostActivity);
		int paddingPx = (int) (paddingDp * hostActivity.getResources().getDisplayMetrics().density);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp * fontScale);
		setText(header);
	}
}
