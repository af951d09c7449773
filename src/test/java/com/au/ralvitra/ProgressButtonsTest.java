/*
 * Exercises the topic buttons of Progress. A long press starts EditButtonActivity for result; the
 * test fills in that activity and hands its result code and intent back to Progress. It then
 * checks button texts, the Timeline's running tag and the stored totals. Each test begins from a
 * fresh activity built in start. The restart test destroys the controller and calls start again,
 * so saved state is read anew. ActivityButton.buttons is a static map of buttons by id, and hidden
 * filters it for buttons that are not visible.
 */
package com.au.ralvitra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.au.ralvitra.db.TaskDatabase;
import com.au.ralvitra.db.Timeline;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Editing, moving and revealing topic buttons on the phone's launcher, and the editor's naming rule. */
@RunWith(RobolectricTestRunner.class)
public class ProgressButtonsTest {
  /**
   * Kept so that a test can drive the lifecycle down to destroy and then rebuild.
   */
  ActivityController<Progress> ctl;
  Progress p;
  Timeline t;

  @Before
  public void start() {
    ctl = Robolectric.buildActivity(Progress.class).setup();
    p = ctl.get();
    // The Timeline holds the running topic and its start. Tests move that start back to simulate
    // elapsed time.
    t = p.getTimeline();
  }

  ActivityButton btn(int id) { return p.findViewById(id); }
  static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

  /** Long-presses, edits in the editor this opens, returns its result to Progress. */
  EditButtonActivity edit(View pressed, Consumer<EditButtonActivity> edit) {
    // The long press is expected to start the editor for result. Its intent is reused to build the
    // editor, so the editor sees the same extras, such as "buttonId".
    pressed.performLongClick();
    Intent request = shadowOf(p).getNextStartedActivityForResult().intent;
    EditButtonActivity e = Robolectric.buildActivity(EditButtonActivity.class, request).setup().get();
    edit.accept(e);
    // Handing back the editor's own result code and intent lets Progress apply whatever the lambda
    // did, including a cancel.
    shadowOf(p).receiveResult(request, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
    return e;
  }

  void type(EditButtonActivity e, String topic, int button) {
    ((EditText) e.findViewById(R.id.taskName)).setText(topic);
    // The clicked button decides the outcome: add_entry confirms the typed name, and
    // add_entry_cancel gives RESULT_CANCELED.
    e.findViewById(button).performClick();
  }

  List<ActivityButton> hidden() {
    // Anything other than VISIBLE counts as hidden, so both INVISIBLE and GONE buttons are
    // included.
    return ActivityButton.buttons.values().stream().filter(b -> b.getVisibility() != View.VISIBLE).collect(Collectors.toList());
  }

  @Test
  public void longPressEditsTopicRenamingRunningAndStoredEntries() {
    // Clock in on button1, backdate its start by two hours, then clock out. This stores two hours
    // under n-Office work before button1 runs again.
    btn(R.id.button1).performClick();
    t.setSince(t.getSince() - 7_200_000);
    btn(R.id.clockout).performClick();
    btn(R.id.button1).performClick();
    edit(btn(R.id.button1), e -> {
      assertEquals("n-Office work", text(e, R.id.taskName));
      // Matching only "2:0" leaves room for the seconds that pass between the backdating and the
      // editor opening.
      assertTrue(text(e, R.id.timeOnTag).startsWith("Time worked: 2:0"));
      ((CheckBox) e.findViewById(R.id.rename_older)).setChecked(true);
      // With rename_older checked, the stored entries are renamed along with the running one.
      // "Design work" comes back as "Design-work": the first word is joined to the rest by a
      // hyphen.
      type(e, "Design work", R.id.add_entry);
    });
    assertEquals("Design-work", btn(R.id.button1).getText());
    assertEquals("Design-work", t.getActiveTag());
    // The two stored hours now sit under the new name, within a tolerance of one minute.
    assertEquals(7_200_000, new TaskDatabase(p).getTotalForTagSince("Design-work", 0), 60_000);

    edit(btn(R.id.button2), e -> { // Clear, then OK with the empty topic
      ((CheckBox) e.findViewById(R.id.rename_older)).setChecked(true);
      e.findViewById(R.id.add_entry_clear_remove).performClick();
      assertEquals("", text(e, R.id.taskName));
      e.findViewById(R.id.add_entry).performClick();
    });
    // A button emptied this way has no text and shows "+" on its major line.
    assertNull(btn(R.id.button2).getText());
    TextView plus = btn(R.id.button2).findViewById(R.id.major); // "n-Meeting" had only the minor line
    assertEquals("+", plus.getText().toString());
    assertEquals(View.VISIBLE, plus.getVisibility());

    // Cancel leaves the button's topic as it was.
    EditButtonActivity c = edit(btn(R.id.button3), e -> type(e, "Other", R.id.add_entry_cancel));
    assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
    assertEquals("n-Email", btn(R.id.button3).getText());
  }

  @Test
  public void editorNamesTopicsWithProjectPrefix() {
    // Each pair gives the typed text and the expected "topic" extra. "Design" gains "n-", and
    // "Verylongword x" keeps its first word unjoined with the same "n-". " ABC Fix bug " is
    // trimmed and its first word becomes the prefix. "Q-a b" already has a prefix and is kept.
    // Blank input gives an empty topic.
    String[][] cases = {{"Design", "n-Design"}, {"Verylongword x", "n-Verylongword x"},
        {" ABC Fix bug ", "ABC-Fix bug"}, {"Q-a b", "Q-a b"}, {"  ", ""}};
    for (String[] c : cases) {
      EditButtonActivity e = edit(btn(R.id.button4), x -> type(x, c[0], R.id.add_entry));
      assertEquals(c[1], shadowOf(e).getResultIntent().getStringExtra("topic"));
    }
    // The last prefix typed was "Q-" from the fourth case; the blank fifth case does not replace
    // it, so the empty button5 opens with "Q-".
    EditButtonActivity e = edit(btn(R.id.button5), x -> {}); // an empty button offers the last prefix
    assertEquals("Q-", text(e, R.id.taskName));
  }

  @Test
  public void moveSwapsWithTappedButtonOrFreePlace() {
    // Move in the editor puts Progress into a move mode, which it announces in the status line.
    edit(btn(R.id.button3), e -> e.findViewById(R.id.move).performClick());
    assertEquals(p.getString(R.string.long_tap_on_the_free_place_to_move_the_button_there), text(p, R.id.onTag));
    // In move mode, tapping button1 swaps its topic with button3's and does not clock in.
    btn(R.id.button1).performClick();
    assertEquals("n-Email", btn(R.id.button1).getText());
    assertEquals("n-Office work", btn(R.id.button3).getText());
    assertEquals(p.getString(R.string.moved), text(p, R.id.onTag));
    assertFalse(t.isActive());

    List<ActivityButton> before = hidden();
    // Moving button1 and then long-pressing the free area empties button1 and reveals a previously
    // hidden button carrying n-Email.
    edit(btn(R.id.button1), e -> e.findViewById(R.id.move).performClick());
    p.findViewById(R.id.buttons).performLongClick();
    assertNull(btn(R.id.button1).getText());
    // Removing the buttons that are still hidden from the earlier list leaves only the one just
    // revealed.
    before.removeAll(hidden());
    assertEquals("n-Email", before.get(0).getText());
  }

  @Test
  public void aButtonOutsideProgressTakesNoLongPress() {
    // Building the button registers it in the static map. Removing it again keeps hidden() in
    // other tests limited to Progress's own buttons.
    ActivityButton b = new ActivityButton(RuntimeEnvironment.getApplication(), null);
    ActivityButton.buttons.remove(b.getId()); // Progress's buttons stay alone in the map
    new FrameLayout(RuntimeEnvironment.getApplication()).addView(b);
    // Without a Progress host the long press is not handled, so performLongClick returns false.
    assertFalse(b.performLongClick());
  }

  @Test
  public void longPressOnFreePlaceRevealsHiddenButtonThatStaysAfterRestart() {
    List<ActivityButton> before = hidden();
    // A long press on the free area opens the editor for a hidden button, whose id arrives in the
    // "buttonId" extra.
    EditButtonActivity e = edit(p.findViewById(R.id.buttons), x -> type(x, "Design", R.id.add_entry));
    int id = e.getIntent().getIntExtra("buttonId", -1);
    assertTrue(before.contains(btn(id)));
    assertEquals(View.VISIBLE, btn(id).getVisibility());
    // A full teardown and rebuild checks that the topic and the visibility were persisted, not
    // just held in the views.
    ctl.pause().stop().destroy();
    start();
    assertEquals("n-Design", btn(id).getText());
    assertEquals(View.VISIBLE, btn(id).getVisibility());
    // Exactly one button left the hidden set.
    assertEquals(before.size() - 1, hidden().size());
  }
}
