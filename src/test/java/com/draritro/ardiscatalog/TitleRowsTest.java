/*
 * Robolectric tests of the titles screen's list rows: the favorite heart, the description arrow
 * and the play button. Each test gets a freshly installed catalog, drives rows through helpers
 * that click a row's child view and idle the main looper around the click, and then checks the
 * drawable resource each ImageView was loaded from and the services the activity started or
 * stopped. The tall h2000dp screen gives the ListView room to lay out the first rows as children,
 * which getChildAt needs.
 */
package com.draritro.ardiscatalog;

import static com.draritro.ardiscatalog.CatalogScreensTest.launch;
import static com.draritro.ardiscatalog.CatalogScreensTest.titles;
import static com.draritro.ardiscatalog.Catalogs.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Rows of the titles screen with no extra: Childhood, Eugene Onegin, Fairy Tales (no fragment), ... */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class TitleRowsTest {

    /**
     * The fragment URL that the Childhood row is expected to pass to PlayDemo as its "path" extra.
     */
    private static final String CHILDHOOD_FRAG = "http://www.catalog.example/frag/childhood.mp3";

    @Before
    public void installCatalog() throws Exception {
        Catalogs.install();
    }

    /** Presses a row's button as a user does, through its android:onClick. */
    private static void press(titleactivity activity, int position, int button) {
        // Idling first lets pending layout finish so the row has a child view; idling after
        // applies the click's posted effects before anything is asserted.
        idle();
        ListView list = activity.findViewById(R.id.listofbooksid);
        // The position is a child index among the rows laid out, which matches the adapter
        // position only while the list sits at its top.
        list.getChildAt(position).findViewById(button).performClick();
        idle();
    }

    private static View shown(titleactivity activity, int position, int id) {
        ListView list = activity.findViewById(R.id.listofbooksid);
        return list.getChildAt(position).findViewById(id);
    }

    private static int imageOf(titleactivity activity, int position, int id) {
        // The shadow drawable's creating resource id lets a test compare what is shown with an
        // R.drawable constant.
        return shadowOf(((ImageView) shown(activity, position, id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void heartAddsAndRemovesFavoritesThatLast() {
        ActivityController<titleactivity> screen = Robolectric.buildActivity(titleactivity.class).setup();
        titleactivity activity = screen.get();
        press(activity, 0, R.id.favorite);
        assertEquals(R.drawable.ic_favorite_black, imageOf(activity, 0, R.id.favorite));
        // Two presses on the same row must leave it unfavorited, so the heart toggles rather than
        // only adding.
        press(activity, 1, R.id.favorite);
        press(activity, 1, R.id.favorite);
        assertEquals(R.drawable.ic_favorite_border, imageOf(activity, 1, R.id.favorite));
        // The first screen is destroyed, so the heart a new screen shows can only come from stored
        // favorites.
        screen.pause().stop().destroy();

        idle();
        assertEquals(R.drawable.ic_favorite_black, imageOf(launch(titleactivity.class, null, null), 0, R.id.favorite));
        titleactivity mine = launch(titleactivity.class, "my", "my");
        // With only Childhood favorited, the list after menu item 111 on the "my" screen is
        // expected to hold that title alone.
        shadowOf(mine).clickMenuItem(111);
        assertEquals(Arrays.asList("Childhood"), titles(mine));
    }

    @Test
    public void arrowOpensAndClosesTheDescription() {
        titleactivity activity = launch(titleactivity.class, null, null);
        press(activity, 0, R.id.buttondown);
        assertEquals(View.VISIBLE, shown(activity, 0, R.id.expandlayout).getVisibility());
        assertEquals(R.drawable.ic_expand_less, imageOf(activity, 0, R.id.buttondown));

        press(activity, 0, R.id.buttondown);
        assertEquals(View.GONE, shown(activity, 0, R.id.expandlayout).getVisibility());
        assertEquals(R.drawable.ic_expand_more, imageOf(activity, 0, R.id.buttondown));
    }

    /** Presses a row's play button, or calls playFrag2 with it as the button's onClick would. */
    private static void play(titleactivity activity, int position, boolean second) {
        if (second) {
            idle();
            // Calls playFrag2 directly with the row's play view, bypassing the click, but with the
            // same idling that press does.
            activity.playFrag2(shown(activity, position, R.id.play));
            idle();
        } else {
            press(activity, position, R.id.play);
        }
    }

    /**
     * One body serves both play tests; second picks playFrag2 over a real click, so both paths
     * must behave alike.
     */
    private static void playRows(boolean second) {
        ActivityController<titleactivity> screen = Robolectric.buildActivity(titleactivity.class).setup();
        titleactivity activity = screen.get();
        ShadowActivity shadow = shadowOf(activity);

        play(activity, 0, second);
        Intent started = shadow.getNextStartedService();
        assertEquals(PlayDemo.class.getName(), started.getComponent().getClassName());
        assertEquals(CHILDHOOD_FRAG, started.getStringExtra("path"));
        assertEquals(R.drawable.ic_pause_circle, imageOf(activity, 0, R.id.play));

        // A second play on the playing row stops PlayDemo and restores the play icon.
        play(activity, 0, second);
        assertEquals(PlayDemo.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_play_circle, imageOf(activity, 0, R.id.play));

        play(activity, 0, second);
        // Drains row 0's start so the next call returns the intent that row 1 started.
        shadow.getNextStartedService();
        play(activity, 1, second);
        assertEquals("http://www.catalog.example/frag/onegin.mp3", shadow.getNextStartedService().getStringExtra("path"));
        // Starting another row puts row 0's icon back to play while row 1 shows pause.
        assertEquals(R.drawable.ic_play_circle, imageOf(activity, 0, R.id.play));
        assertEquals(R.drawable.ic_pause_circle, imageOf(activity, 1, R.id.play));

        // Row 2 has no fragment, so playing it must neither start nor stop a service.
        play(activity, 2, second);
        assertNull(shadow.getNextStartedService());
        assertNull(shadow.getNextStoppedService());

        screen.pause().stop().destroy();
        // Destroying the screen while row 1 plays must stop PlayDemo.
        assertEquals(PlayDemo.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void playButtonStartsStopsAndSwitchesTheFragment() {
        playRows(false);
    }

    @Test
    public void playFrag2TogglesTheSameRows() {
        playRows(true);
    }

    @Test
    public void playWorksAfterMyBooksSwitchToAShorterList() throws Exception {
        CatalogScreensTest.installBook("com.example.book.childhood");
        CatalogScreensTest.installBook("com.example.book.onegin");
        titleactivity activity = launch(titleactivity.class, "my", "my");
        // Favoriting only Onegin makes the list after menu item 111 shorter, moving Onegin from
        // row 1 to row 0.
        activity.addFavorites("com.example.book.onegin");
        press(activity, 1, R.id.play);
        shadowOf(activity).clickMenuItem(111);
        // Drains the start from the earlier play so the assertion below reads the start made after
        // the switch.
        shadowOf(activity).getNextStartedService();

        press(activity, 0, R.id.play);
        // Row 0 must now play Onegin's fragment, so play positions are read against the current,
        // shorter list.
        assertEquals("http://www.catalog.example/frag/onegin.mp3", shadowOf(activity).getNextStartedService().getStringExtra("path"));
        assertEquals(R.drawable.ic_pause_circle, imageOf(activity, 0, R.id.play));
    }
}
