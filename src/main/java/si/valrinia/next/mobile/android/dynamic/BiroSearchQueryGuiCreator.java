package si.valrinia.next.mobile.android.dynamic;

import android.app.Activity;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.android.dynamic.views.CodeListButton;
import si.valrinia.next.mobile.android.dynamic.views.DllViewInterface;
import si.valrinia.next.mobile.android.dynamic.views.GroupHeader;
import si.valrinia.next.mobile.android.dynamic.views.ToolbarViewCreator;
import si.valrinia.next.mobile.android.dynamic.views.ToolbarViewCreatorCaller;

public class BiroSearchQueryGuiCreator implements ToolbarViewCreatorCaller {

	/**
	 * The layout weight of the side padding views, also passed to ToolbarViewCreator.
	 */
	private static final int marginWeight = 7;
	Activity hostActivity;

	private ScrollView groupsHolder;
	public LinearLayout toolbar;
	OnLupaClickListener onLupaClicked;
    ToolbarClickListener onToolbarClicked;

    private final LinearLayout.LayoutParams layoutParamsWrapHeight;

	private boolean colorToggle;
	private float rowHeight;
	private float fontScale;

	public BiroSearchQueryGuiCreator(Activity hostActivity,
                                     OnLupaClickListener onLupaClicked,
                                     ToolbarClickListener onToolbarClicked,
                                     float displayMetricsDensity,
                                     float fontScale) {
        this.onLupaClicked = onLupaClicked;
        this.onToolbarClicked = onToolbarClicked;
		this.fontScale = fontScale;
		this.hostActivity = hostActivity;
		colorToggle = true;
		layoutParamsWrapHeight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// This is 50 dp in pixels. At density 2 and fontScale 1.3 it gives 100 * 1.3 = 130 px.
		// Font scales of 1 or below leave it at 100 px.
		rowHeight = displayMetricsDensity * 50;

		// this lets the layout scale vertically, so the contents are not squished, if the font is bigger
		if (fontScale > 1)
			rowHeight *= fontScale;
	}

	/**
	 * Prepares views and saves them to later be used for gui creation
	 *
	 * @param nativePartOfDll List of representations with a View. They have a pair: Native View - Dll mimicing view,
	 *                        with rest info such as name, innerValue, etc. Will be an ArrayList of same sized ArrayLists.
	 */
	public void createGui(ArrayList<ArrayList<View>> nativePartOfDll) {

        ArrayList<ArrayList<ArrayList<View>>> dividedNative = putNativeViewsIntoGroups(nativePartOfDll);
		ArrayList<String> headersArray = extractHeadersFromNativeViewsGroups(dividedNative);

		ArrayList<ArrayList<ArrayList<View>>> dividedNativeShorter = new ArrayList<ArrayList<ArrayList<View>>>();
		ArrayList<String> headersArrayShorter = new ArrayList<String>();
		ArrayList<ArrayList<View>> toolbarViews = new ArrayList<ArrayList<View>>();
		for (int i = 0; i < headersArray.size(); i++) {
			// The "Toolbar" group is taken out of the scrollable groups. If several groups carry
			// that name, the last one wins; with none, the toolbar is built from an empty list.
			if (!headersArray.get(i).equals("Toolbar")) {
				dividedNativeShorter.add(dividedNative.get(i));
				headersArrayShorter.add(headersArray.get(i));
			} else {
				toolbarViews = dividedNative.get(i);
			}
		}

		groupsHolder = createGroupsHolder(hostActivity, dividedNativeShorter, headersArrayShorter);

		toolbar = createToolbar(hostActivity, toolbarViews);
	}

    /**
     * Returns null until createGui has run.
     */
    public ScrollView getGroupsHolder() {
        return groupsHolder;
    }

    public LinearLayout getToolbar() {
        return toolbar;
    }

	// Divides group headers and views into separate groups respectively. Makes groups of headers, views of which are
	// contained also in a group. In other words divides and saves the passed native views ArrayList into one or more
	// groups as dictated by the group parameter in the passed native views
	private static ArrayList<ArrayList<ArrayList<View>>> putNativeViewsIntoGroups(ArrayList<ArrayList<View>> nativeViews) {
		ArrayList<ArrayList<ArrayList<View>>> dividedNativeViews = new ArrayList<ArrayList<ArrayList<View>>>();
		dividedNativeViews.add(new ArrayList<ArrayList<View>>());

		int matchingGroup = 0;
		int insideMatchingGroup = 0;
		// Throws on an empty list, since the first entry seeds the group comparison. Each inner
		// list holds the label at index 0 and the DllViewInterface view at index 1.
		String previousGroup = ((DllViewInterface) nativeViews.get(0).get(1)).getGroup();
		for (int i = 0; i < nativeViews.size(); i++) {
			String currentGroup = ((DllViewInterface) nativeViews.get(i).get(1)).getGroup();
			// Groups split only where the group name changes between consecutive entries. Entries
			// A, A, B, A give three groups, with the second A group separate from the first.
			if (!(currentGroup.equals(previousGroup))) {
				dividedNativeViews.add(new ArrayList<ArrayList<View>>());
				previousGroup = currentGroup;
				matchingGroup++;
				insideMatchingGroup = 0;
			}
			// Each member keeps the pair order from the input, label first and then the Dll view,
			// which createRow relies on.
			dividedNativeViews.get(matchingGroup).add(new ArrayList<View>());
			dividedNativeViews.get(matchingGroup).get(insideMatchingGroup).add(nativeViews.get(i).get(0));
			dividedNativeViews.get(matchingGroup).get(insideMatchingGroup).add(nativeViews.get(i).get(1));
			insideMatchingGroup++;
		}

		return dividedNativeViews;
	}

	// Returns a Strings list of headers in an ArrayList of views in the passed ArrayList of ArrayLists of the same
	// sized views lists
	private static ArrayList<String> extractHeadersFromNativeViewsGroups(ArrayList<ArrayList<ArrayList<View>>> dividedNativeViews) {
		ArrayList<String> headers = new ArrayList<String>();
		for (ArrayList<ArrayList<View>> groupDividedNativeViews : dividedNativeViews) {
			// Every group holds at least one member by construction, so get(0) exists; the header
			// is the group name of its first member.
			headers.add(((DllViewInterface) groupDividedNativeViews.get(0).get(1)).getGroup());
		}
		return headers;
	}

	// Creates group holder, containing group header and views holder. Returns it.
	private View createGroupHolder(String groupHeader, ArrayList<ArrayList<View>> groupViews) {

		LinearLayout groupHolder = new LinearLayout(hostActivity);
		groupHolder.setOrientation(LinearLayout.VERTICAL);
		groupHolder.setLayoutParams(layoutParamsWrapHeight);
		groupHolder.addView(new GroupHeader(groupHeader, hostActivity, fontScale));
		groupHolder.addView(createGroupViewsHolder(groupViews));

		return groupHolder;
	}

	// View holds the rows, headers excluded, of a group. Returns it.
	private View createGroupViewsHolder(ArrayList<ArrayList<View>> groupViews) {

		LinearLayout groupViewsHolder = new LinearLayout(hostActivity);
		groupViewsHolder.setOrientation(LinearLayout.VERTICAL);
		groupViewsHolder.setLayoutParams(layoutParamsWrapHeight);

		for (ArrayList<View> groupViewsMember : groupViews)
			groupViewsHolder.addView(createRow(groupViewsMember));

		return handleRadioButtons(groupViewsHolder);
	}

	// Fills a horizontal row with 5 parts. The outer spaces have weight marginWeight, the middle one weight 5.
	// The row always holds a text label, a view of a different type and often a button.
	// At the beginning places a padding view of weight marginWeight, then a label via CreateLabel, then a padding view again,
	// then a view created via CreateView, then a padding view again. Returns this.
	private View createRow(ArrayList<View> groupViewsMember) {

		LinearLayout groupRow = new LinearLayout(hostActivity);
		// The label at index 0 must be a TextView; its character count selects the label height
		// factor.
		int visibleTextLength = ((TextView) groupViewsMember.get(0)).length();

		groupRow.setOrientation(LinearLayout.HORIZONTAL);
		// First space view, which is same as margin.
		View viewPaddingLeft = createPaddingView(marginWeight);
		// Label view to the left.
		View viewLabel = createLabel(groupViewsMember.get(0), 35, visibleTextLength);
		// Second, middle space view, which is smaller.
		View viewPaddingMiddle = createPaddingView(5);

		// Main view to the right side, with button.
		View viewGroupViewsMember = createView((DllViewInterface) groupViewsMember.get(1), 40, 40, 10);
		// Final space view for margin on the right side.
		View viewPaddingRight = createPaddingView(marginWeight);

		groupRow.addView(viewPaddingLeft);
		groupRow.addView(viewLabel);
		groupRow.addView(viewPaddingMiddle);
		groupRow.addView(viewGroupViewsMember);
		groupRow.addView(viewPaddingRight);

		if (colorToggle)
			groupRow.setBackgroundColor(hostActivity.getResources().getColor(R.color.verylightgray));
		else
			groupRow.setBackgroundColor(hostActivity.getResources().getColor(R.color.lightgray));
		// colorToggle is never reset, so the alternating row colors continue across group
		// boundaries and across repeated createGui calls.
		colorToggle = !colorToggle;

		groupRow.setGravity(Gravity.CENTER_VERTICAL);

		return groupRow;
	}

	// Creates view with width weight, height match_parent. returns it
	private View createPaddingView(int weight) {

		LinearLayout.LayoutParams layoutParamsWeight = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
		View padding = new View(hostActivity);
		padding.setLayoutParams(layoutParamsWeight);

		return padding;
	}

	// Prepares row label. Method returns the label view
	private View createLabel(View label, int weight, int visibleTextLength) {
		double scaleFactor = getScaleFactor(visibleTextLength);
		// The label height is the row height times the length factor. For a 45-character label at
		// density 2 this is 100 * 2.0 = 200 px. The row centers its shorter view holder
		// vertically.
		label.setLayoutParams(new LinearLayout.LayoutParams(0, (int) (rowHeight * scaleFactor), weight));
		return label;
	}

	// Prepares and returns a view and keep in mind can have sibling, a button
	private View createView(DllViewInterface viewDllData, int viewHolderWeight, int viewWeight, int buttonWeight) {

		LinearLayout viewHolder = new LinearLayout(hostActivity);
		// The view holder keeps the unscaled row height regardless of label length. Row weights
		// are 7 + 35 + 5 + 40 + 7 = 94 in total.
		viewHolder.setLayoutParams(new LinearLayout.LayoutParams(0, (int) rowHeight, viewHolderWeight));

		LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, viewWeight);
		View nativeView = (View) viewDllData;
		nativeView.setLayoutParams(viewLayoutParams);
		viewHolder.addView(nativeView);

		// Inside the holder the view has weight 40 and the button 10. Without a button, the view
		// is the only weighted child and takes the full width.
		if (viewDllData.getHasButton()) {
			ImageButton button = new CodeListButton(hostActivity, onLupaClicked, viewDllData);
			button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, buttonWeight));
			viewHolder.addView(button);
		}

		return viewHolder;
	}

	// Creates groups holder, that is a view to put multiple created groups holders created via CreateGroupHolder.
	// Returns it.
	private ScrollView createGroupsHolder(Activity host, ArrayList<ArrayList<ArrayList<View>>> dividedNativeViewsShortened, ArrayList<String> headersArrayShortened) {

        LinearLayout groupsHolder = new LinearLayout(host);
		groupsHolder.setOrientation(LinearLayout.VERTICAL);
		groupsHolder.setLayoutParams(layoutParamsWrapHeight);

        groupsHolder = fillGroupsHolder(groupsHolder, headersArrayShortened, dividedNativeViewsShortened);

        // ScrollView wrapped around groupsHolder to make it scrollable
        ScrollView scrollView = new ScrollView(host);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        // Fill-viewport stretches the groups holder to the full height when its content is shorter
        // than the screen.
        scrollView.setFillViewport(true);
        scrollView.addView(groupsHolder);

		return scrollView;
	}

	// Creates a horizontal LinearLayout holding the passed toolbar views and returns it
	public static LinearLayout createToolbarFromToolbarViews(Activity hostActivity, ArrayList<View> toolbarViews) {

		LinearLayout toolbarHolder = new LinearLayout(hostActivity);
		LinearLayout.LayoutParams viewHolderLayoutParams =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		toolbarHolder.setLayoutParams(viewHolderLayoutParams);
		toolbarHolder.setOrientation(LinearLayout.HORIZONTAL);

		for (int i = 0; i < toolbarViews.size(); i++) {
			toolbarHolder.addView(toolbarViews.get(i));
		}

		return toolbarHolder;
	}

	// Creates a toolbar from the buttons and returns it. Does not take into account the header of the toolbar.
	private LinearLayout createToolbar(Activity host, ArrayList<ArrayList<View>> toolbarParts) {

        LinearLayout toolbarHolder = new LinearLayout(host);
		LinearLayout.LayoutParams viewHolderLayoutParams =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		toolbarHolder.setLayoutParams(viewHolderLayoutParams);
		toolbarHolder.setOrientation(LinearLayout.HORIZONTAL);

        ArrayList<View> arrayButtons = ToolbarViewCreator.createButtonsArray(
                hostActivity,
                this,
                toolbarParts,
                marginWeight,
                false);

		for (int i = 0; i < arrayButtons.size(); i++) {
			toolbarHolder.addView(arrayButtons.get(i));
		}

		return toolbarHolder;
	}

	// Adds a group holder for every header, with the views of the group at the header's position (names repeat: A, B, A).
	private LinearLayout fillGroupsHolder(LinearLayout groupsHolder, ArrayList<String> headersArrayShort, ArrayList<ArrayList<ArrayList<View>>> dividedNativeViewsShort) {
		for (int i = 0; i < headersArrayShort.size(); i++) {
			groupsHolder.addView(createGroupHolder(headersArrayShort.get(i), dividedNativeViewsShort.get(i)));
		}
		return groupsHolder;
	}

	// If the group views holder is that of a group which contains radiobuttons, handles these. Otherwise returns the
	// view given to it
	private LinearLayout handleRadioButtons(LinearLayout groupViewsHolder) {
		if (groupContainsRadioButtonRows(groupViewsHolder))
			return addListenersToRadioButtonRows(groupViewsHolder);
		return groupViewsHolder;
	}

	// Checks if any row of a groupViewsHolder holds a radiobutton as its main view.
	private boolean groupContainsRadioButtonRows(LinearLayout groupViewsHolder) {
		View retrieved;
		for (int i = 0; i < groupViewsHolder.getChildCount(); i++) {
			// Index 3 is the view holder added by createRow (left padding, label, middle padding,
			// holder, right padding), and its child 0 is the native view. Reordering createRow
			// breaks this lookup.
			retrieved = ((LinearLayout) ((LinearLayout) groupViewsHolder.getChildAt(i)).getChildAt(3)).getChildAt(0);
			if (retrieved instanceof RadioButton)
				return true;
		}
		return false;
	}

	// Adds selector behavior to radioButtons
	private LinearLayout addListenersToRadioButtonRows(LinearLayout groupViewsHolder) {
		// Pair in which first member is index of starting row of group, second is index after end row
		ArrayList<Pair<Integer, Integer>> radioButtonIslands = extractRadioButtonIslands(groupViewsHolder);

		for (Pair<Integer, Integer> island : radioButtonIslands) {
			for (int i = island.first; i < island.second; i++) {
				RadioButton radioButtonRetrieved = getRadioButtonFromRow(groupViewsHolder, i);
				// Only focusable radio buttons get a listener. Non-focusable ones in the island
				// are still unchecked when a sibling is clicked.
				if (radioButtonRetrieved.isFocusable())
					radioButtonRetrieved.setOnClickListener(createRadioButtonOnClickListener(radioButtonRetrieved, groupViewsHolder, island));
			}
		}
		return groupViewsHolder;
	}

	// Returns a ArrayList that represents a list groups of adjacent rows that contain a radioButton. These groups of
	// radioButtons are called islands in other comments. The islands are as wide as possible. In the returned ArrayList
	// the islands are represented as Pairs. Pair first member is the start of the group, second is the index of
	// first row after the group. indexes are 0-based.
	private static ArrayList<Pair<Integer, Integer>> extractRadioButtonIslands(LinearLayout groupViewsHolder) {

		ArrayList<Pair<Integer, Integer>> radioButtonsGroups = new ArrayList<>();
		// islandStart holds the index of the last non-radio row seen, with -1 meaning none yet.
		int islandStart = -1;

		for (int i = 0; i < groupViewsHolder.getChildCount(); i++) {
			try {
				getRadioButtonFromRow(groupViewsHolder, i);
				// An island reaching the final row has no closing non-radio row, so it is recorded
				// here.
				if (i == groupViewsHolder.getChildCount() - 1)
					radioButtonsGroups.add(new Pair<>(islandStart + 1, i + 1));
			} catch (Exception e) {
				// A non-radio row closes an island only if the previous row was a radio row. For
				// rows R, R, T, R this yields (0,2) at row 2 and (3,4) at the last row.
				if (!(islandStart == i - 1)) {
					radioButtonsGroups.add(new Pair<>(++islandStart, i));
				}
				islandStart = i;
			}
		}
		return radioButtonsGroups;
	}

	// Assumes radio button passed in is member of radio button group, that is its grandparent is a row of the passed
	// groupViewsHolder. Returns radioButtons onClick listener that checks the radioButton clicked and unchecks others
	public static View.OnClickListener createRadioButtonOnClickListenerFindIsland(RadioButton radioButtonClicked, LinearLayout groupViewsHolder) {

		int groupIndex = groupViewsHolder.indexOfChild((View) radioButtonClicked.getParent().getParent());
		int islandStart = groupIndex;
		int islandEnd = groupIndex;
		boolean success = true;
		do {
			try {
				// Past the last row, getChildAt returns null and the cast chain throws, which
				// stops the scan. islandEnd ends one past the last radio row.
				getRadioButtonFromRow(groupViewsHolder, islandEnd);
				islandEnd++;
			} catch (Exception e) {
				success = false;
			}
		} while (success);
		success = true;
		do {
			try {
				getRadioButtonFromRow(groupViewsHolder, islandStart);
				// Stepping below row 0 also throws through the null child, and the increment in
				// the catch steps back onto the first radio row. With radio rows 1 to 3 and row 2
				// clicked, the span is (1,4).
				islandStart--;
			} catch (Exception e) {
				success = false;
				islandStart++;
			}
		} while (success);

		return createRadioButtonOnClickListener(radioButtonClicked, groupViewsHolder, new Pair<>(islandStart, islandEnd));
	}

	// returns radioButtons onClick listener that checks the radioButton clicked and unchecks others from same island.
	// The same island is determined by setting the indexSpan pair members to the first radioButton of an
	// island containing the radioButton clicked and the index of first row after the island
	private static View.OnClickListener createRadioButtonOnClickListener(RadioButton radioButtonClicked,
																		 LinearLayout groupViewsHolder,
																		 Pair<Integer, Integer> indexSpan) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The span includes the clicked button, so unchecking must run before it is
				// checked; the reverse order would leave it unchecked.
				uncheckRadioButtonsInGroupViewsHolderWithSpan(groupViewsHolder, indexSpan);
				radioButtonClicked.setChecked(true);
			}
		};
	}

	private static void uncheckRadioButtonsInGroupViewsHolderWithSpan(LinearLayout groupViewsHolder, Pair<Integer, Integer> span) {
		for (int i = span.first; i < span.second; i++) {
			getRadioButtonFromRow(groupViewsHolder, i).setChecked(false);
		}
	}

	// Returns the radiobutton held in the view holder (fourth child) of a row. Throws if the row holds none.
	private static RadioButton getRadioButtonFromRow(LinearLayout groupViewsHolder, int row) {
		// A non-radio main view throws ClassCastException. The island code uses this throw as its
		// test for "not a radio row".
		return (RadioButton) ((LinearLayout) ((LinearLayout) groupViewsHolder.getChildAt(row)).getChildAt(3)).getChildAt(0);
	}

    @Override
    public void onToolbarBaseClick(String type, String label) {
        onToolbarClicked.onToolbarButtonClick(type, label);
    }

	/**
	 * Long labels get taller rows in 10-character steps of 0.5, up to 3 from 60 characters on.
	 * Lengths below 30 fall back to 1.
	 */
	private double getScaleFactor(int labelLength) {
		if (labelLength >= 30 && labelLength < 40)
			return 1.5;
		if (labelLength >= 40 && labelLength < 50)
			return 2.0;
		if (labelLength >= 50 && labelLength < 60)
			return 2.5;
		if (labelLength >= 60)
			return 3;
		else return 1;
	}

}
