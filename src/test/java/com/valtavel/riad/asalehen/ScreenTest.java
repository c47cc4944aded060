/*
 * Robolectric tests drive the audio player screen and check what a user sees: the toolbar title,
 * track rows, control tints, toasts, menu check states and the share intent. The helpers at the
 * top turn raw views and menus into comparable values. colors reads the toolbar theme's primary
 * and secondary text colours, and tint wraps one as the filter the controls are expected to carry.
 * checked rebuilds the options menu to read its check states. Most tests get their screen from the
 * shared Host field, and several call it a second time to confirm that a setting survives a
 * restart.
 */
package com.valtavel.riad.asalehen;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Host h = new Host();

    private int[] colors(Audio221421 a) {
        // Both attributes are resolved against the toolbar style rather than the activity's own
        // theme, because the controls are expected to use the toolbar's colours; a missing
        // attribute reads as 0.
        TypedArray t = new ContextThemeWrapper(a, R.style.ToolbarTheme).obtainStyledAttributes(
                new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        int[] c = {t.getColor(0, 0), t.getColor(1, 0)};
        // Releases the pooled attribute array; the colours are already copied into c, so it can go
        // back before returning.
        t.recycle();
        return c;
    }

    /**
     * SRC_IN keeps the drawable's shape and replaces its colour, so comparing filters compares the
     * colour applied to an icon.
     */
    private static PorterDuffColorFilter tint(int c) {
        return new PorterDuffColorFilter(c, PorterDuff.Mode.SRC_IN);
    }

    private static ImageView view(Audio221421 a, int id) {
        return a.findViewById(id);
    }

    private static int icon(ImageView v) {
        // Compares icons by the resource id the drawable was inflated from, since two drawables
        // from the same resource are separate objects.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static boolean checked(Audio221421 a, int id) {
        // A fresh menu needs both calls: create inflates the items and prepare sets their check
        // marks from the activity's current state, so a stale menu cannot leak between screens.
        Menu m = new MenuBuilder(a);
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        return m.findItem(id).isChecked();
    }

    private String shared(Audio221421 a) {
        shadowOf(a).clickMenuItem(R.id.share);
        h.run();
        // Returns the latest launched intent, so a share that starts nothing leaves it null and
        // the action check fails.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        return i.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The screen opens with its title, the five tracks and the controls in the toolbar theme's colours. */
    @Test
    public void opens() {
        Audio221421 a = h.open().get();
        assertEquals("Audio Player", a.getSupportActionBar().getTitle());
        RecyclerView list = a.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Every adapter position must already be laid out, or findViewHolderForAdapterPosition
        // returns null; all five rows have to fit on the test screen.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView t = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_title);
            rows.add(t.getText().toString());
        }
        assertEquals(Arrays.asList("Intro", "Chime", "Bell", "Remote Tone", "Live Radio"), rows);
        int[] c = colors(a);
        // The two colours must differ, or the on/off tint checks below and in other tests could
        // not tell the states apart.
        assertNotEquals(c[0], c[1]);
        assertEquals(tint(c[0]), view(a, R.id.play).getColorFilter());
        assertEquals(c[0], ((TextView) a.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(tint(c[1]), view(a, R.id.indicator_shuffle).getColorFilter());
        assertEquals(tint(c[1]), view(a, R.id.indicator_repeat).getColorFilter());
    }

    /** The shuffle button and the Shuffle menu items turn shuffle on and off, kept across a restart. */
    @Test
    public void shuffle() {
        Audio221421 a = h.open().get();
        int[] c = colors(a);
        ImageView b = view(a, R.id.indicator_shuffle);
        b.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Enabled shows the primary colour and disabled the secondary, matching the opening state
        // where shuffle starts off.
        assertEquals(tint(c[0]), b.getColorFilter());
        b.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(c[1]), b.getColorFilter());
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(tint(c[0]), b.getColorFilter());
        // The button state is read from the newly opened screen, while b still points into the
        // previous one.
        a = h.open().get();
        assertEquals(tint(c[0]), view(a, R.id.indicator_shuffle).getColorFilter());
        assertTrue(checked(a, R.id.shuffle_mode_on));
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(checked(h.open().get(), R.id.shuffle_mode_off));
    }

    /** The repeat button cycles off, one, all, off; the Repeat menu items set it, kept across a restart. */
    @Test
    public void repeat() {
        Audio221421 a = h.open().get();
        int[] c = colors(a);
        ImageView b = view(a, R.id.indicator_repeat);
        // Row i holds the expected result of click i+1: click 1 gives repeat-one with the primary
        // tint, click 2 gives repeat-all with the plain icon and primary tint, and click 3 gives
        // off with the same icon and the secondary tint. Only the tint tells repeat-all from off.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        int[] tints = {c[0], c[0], c[1]};
        for (int i = 0; i < 3; i++) {
            b.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], icon(b));
            assertEquals(tint(tints[i]), b.getColorFilter());
        }
        // clickMenuItem returns whether the activity handled the item, so a true result confirms
        // the click was accepted.
        assertTrue(shadowOf(a).clickMenuItem(R.id.repeat_mode_single));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(b));
        a = h.open().get();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(view(a, R.id.indicator_repeat)));
        assertTrue(checked(a, R.id.repeat_mode_single));
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        assertTrue(checked(h.open().get(), R.id.repeat_mode_all));
    }

    /** Share sends the screen's title with nothing loaded, and the now-playing text while a track plays. */
    @Test
    public void share() {
        // Built directly instead of through the shared field, so the screen starts with nothing
        // loaded and the title is what gets shared.
        Audio221421 a = Robolectric.buildActivity(Audio221421.class).setup().get();
        assertEquals("Listening to Audio Player", shared(a));
        // Position 0 is Intro; the service must report a loaded track before the shared text
        // switches from the screen title to the track title.
        a.onItemClick(0);
        h.run();
        assertTrue(h.service(AudioService.class).isTrackLoaded());
        assertEquals("Listening to Intro", shared(a));
    }

    /** "Go to current track" answers its toast. */
    @Test
    public void gotoCurrentTrack() {
        Audio221421 a = h.open().get();
        assertTrue(shadowOf(a).clickMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /** A long press on a row opens its context menu with the track title and its items; ringtone needs a phone. */
    @Test
    public void contextMenu() {
        Audio221421 a = h.open().get();
        RecyclerView list = a.findViewById(R.id.recycler);
        // The first list is taken under the default phone type, which counts as a phone, before
        // the type is switched to none for the second.
        List<String> phone = titles(list), none;
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        none = titles(list);
        assertEquals(Arrays.asList("Chime", "Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share", "Play", "Rewind"), phone);
        assertFalse(none.contains("Set as ringtone"));
        // One fewer entry proves that only the ringtone item depends on having a phone and all
        // other items stay.
        assertEquals(phone.size() - 1, none.size());
    }

    private static List<String> titles(RecyclerView list) {
        ContextMenuBuilder m = new ContextMenuBuilder(list.getContext());
        // Row 1 is Chime; inflating its context menu puts the track title into the header, which
        // becomes the first entry of the list.
        list.findViewHolderForAdapterPosition(1).itemView.createContextMenu(m);
        List<String> t = new ArrayList<>();
        t.add(m.getHeaderTitle().toString());
        for (int i = 0; i < m.size(); i++) {
            t.add(m.getItem(i).getTitle().toString());
        }
        return t;
    }

    /** Repeat menu items need a playlist: before it loads they are left alone. */
    @Test
    public void repeatNeedsPlaylist() {
        Audio221421 a = Robolectric.buildActivity(Audio221421.class).setup().get();
        // False means the activity did not handle the click, and after the pending work runs the
        // Off item is still the checked one.
        assertFalse(shadowOf(a).clickMenuItem(R.id.repeat_mode_all));
        h.run();
        assertTrue(checked(a, R.id.repeat_mode_off));
    }
}
