/*
 * Tests BiroSearchQueryGuiCreator, which builds a search form from label and view pairs. add
 * appends a [TextView label, view] pair to pairs, and createGroups passes all pairs to createGui.
 * createGroups returns the groups holder's first child, which holds one child per group: a
 * GroupHeader at index 0 and the rows at index 1. Each row keeps its view's container at index 3,
 * with the view at position 0 and an optional lupa at position 1. The creator's two lambdas record
 * the view whose lupa was clicked and each toolbar click as "type/label".
 */
package si.valrinia.next.mobile.android.dynamic;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.android.dynamic.views.CodeListButton;
import si.valrinia.next.mobile.android.dynamic.views.DllViewInterface;
import si.valrinia.next.mobile.android.dynamic.views.GroupHeader;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BiroSearchQueryGuiCreatorTest {

	/**
	 * A minimal form view with a fixed group and a fixed flag saying whether it gets a lupa
	 * button.
	 */
	static class DllEdit extends EditText implements DllViewInterface {
		private final String group;
		private final boolean hasButton;
		DllEdit(Context c, String group, boolean hasButton) { super(c); this.group = group; this.hasButton = hasButton; }
		@Override public String getGroup() { return group; }
		@Override public boolean getHasButton() { return hasButton; }
	}

	/**
	 * A radio form view with a fixed group that never has a lupa button.
	 */
	static class DllRadio extends RadioButton implements DllViewInterface {
		private final String group;
		DllRadio(Context c, String group) { super(c); this.group = group; }
		@Override public String getGroup() { return group; }
		@Override public boolean getHasButton() { return false; }
	}

	private Activity activity;
	private BiroSearchQueryGuiCreator creator;
	private final ArrayList<ArrayList<View>> pairs = new ArrayList<>();
	private final ArrayList<String> toolbarClicks = new ArrayList<>();
	private DllViewInterface lupaClicked;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		creator = new BiroSearchQueryGuiCreator(activity, v -> lupaClicked = v,
				(type, label) -> toolbarClicks.add(type + "/" + label), 2f, 1f);
	}

	private <T extends View> T add(String label, T view) {
		TextView labelView = new TextView(activity);
		labelView.setText(label);
		pairs.add(new ArrayList<>(Arrays.asList(labelView, view)));
		return view;
	}

	/**
	 * Labels each field "Polje" plus its index among the pairs, so every label differs.
	 */
	private DllEdit edit(String group) { return add("Polje " + pairs.size(), new DllEdit(activity, group, false)); }

	private ViewGroup createGroups() {
		creator.createGui(pairs);
		return (ViewGroup) creator.getGroupsHolder().getChildAt(0);
	}

	private static ViewGroup row(ViewGroup groups, int group, int row) {
		return (ViewGroup) ((ViewGroup) ((ViewGroup) groups.getChildAt(group)).getChildAt(1)).getChildAt(row);
	}

	private static void assertGroup(ViewGroup groups, int group, String header, View... views) {
		ViewGroup holder = (ViewGroup) groups.getChildAt(group);
		assertEquals(header, ((GroupHeader) holder.getChildAt(0)).getText().toString());
		assertEquals(views.length, ((ViewGroup) holder.getChildAt(1)).getChildCount());
		for (int i = 0; i < views.length; i++)
			assertSame(views[i], ((ViewGroup) row(groups, group, i).getChildAt(3)).getChildAt(0));
	}

	private static int colour(View row) { return ((ColorDrawable) row.getBackground()).getColor(); }

	@Test
	public void formHasGroupsAlternatingRowsToolbarAndLupa() {
		// The two "Toolbar" views form no group. The remaining fields run A, A, B, A, so only
		// neighbouring fields share a group and the result is three groups.
		DllEdit a1 = edit("A"), a2 = add("Partner", new DllEdit(activity, "A", true)), b1 = edit("B"), a3 = edit("A");
		edit("Toolbar").setTag("search");
		add("Počisti", new DllEdit(activity, "Toolbar", false)).setTag("clear");
		ViewGroup groups = createGroups();

		assertEquals(3, groups.getChildCount());
		assertGroup(groups, 0, "A", a1, a2);
		assertGroup(groups, 1, "B", b1);
		assertGroup(groups, 2, "A", a3);
		int veryLight = activity.getResources().getColor(R.color.verylightgray);
		int light = activity.getResources().getColor(R.color.lightgray);
		// Row colours alternate across the whole form rather than restarting per group: very
		// light, light, then very light for group B and light for the last group A.
		assertEquals(veryLight, colour(row(groups, 0, 0)));
		assertEquals(light, colour(row(groups, 0, 1)));
		assertEquals(veryLight, colour(row(groups, 1, 0)));
		assertEquals(light, colour(row(groups, 2, 0)));

		ArrayList<Button> buttons = new ArrayList<>();
		for (int i = 0; i < creator.getToolbar().getChildCount(); i++)
			if (creator.getToolbar().getChildAt(i) instanceof Button)
				buttons.add((Button) creator.getToolbar().getChildAt(i));
		// Each toolbar view becomes a Button labelled with its pair's label, and a click reports
		// the view's tag with that label.
		assertEquals(2, buttons.size());
		assertEquals("Počisti", buttons.get(1).getText().toString());
		buttons.get(1).performClick();
		assertEquals(Arrays.asList("clear/Počisti"), toolbarClicks);

		assertEquals(1, ((ViewGroup) row(groups, 0, 0).getChildAt(3)).getChildCount()); // no button, no lupa
		// A field created with the button flag set gets a CodeListButton after it, and a click on
		// that button passes the field itself to the callback.
		View lupa = ((ViewGroup) row(groups, 0, 1).getChildAt(3)).getChildAt(1);
		assertTrue(lupa instanceof CodeListButton);
		lupa.performClick();
		assertSame(a2, lupaClicked);
	}

	@Test
	public void radioClickUnchecksOnlyItsIsland() {
		// The edit between the radios splits them into two runs, r0 and r1 then r3 and r4. A click
		// unchecks only the other radios in its own run, so one radio per run can stay checked.
		DllRadio r0 = add("R0", new DllRadio(activity, "A")), r1 = add("R1", new DllRadio(activity, "A"));
		edit("A");
		DllRadio r3 = add("R3", new DllRadio(activity, "A")), r4 = add("R4", new DllRadio(activity, "A"));
		createGroups();

		r0.performClick();
		r3.performClick();
		assertTrue(r0.isChecked() && r3.isChecked());
		r1.performClick();
		assertTrue(r1.isChecked() && r3.isChecked());
		assertFalse(r0.isChecked());
		r4.performClick();
		assertTrue(r1.isChecked() && r4.isChecked());
		assertFalse(r3.isChecked());
	}

	@Test
	public void groupsSplitWhereTheNameChangesAndKeepTheirOwnViews() {
		// The "Toolbar" field between the first two A fields also splits group A, giving four
		// groups although only A and B appear.
		DllEdit a1 = edit("A");
		edit("Toolbar");
		DllEdit a2 = edit("A"), a3 = edit("A"), b1 = edit("B"), a4 = edit("A");
		ViewGroup groups = createGroups();

		assertEquals(4, groups.getChildCount());
		assertGroup(groups, 0, "A", a1);
		assertGroup(groups, 1, "A", a2, a3);
		assertGroup(groups, 2, "B", b1);
		assertGroup(groups, 3, "A", a4);
	}
}
