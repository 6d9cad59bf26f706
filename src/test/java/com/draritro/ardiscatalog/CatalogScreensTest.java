/*
 * Robolectric tests for the catalog list screens. Before each test the sample catalog is copied
 * into the app's files folder. Each test then launches a screen with at most one string extra. It
 * either reads the rows back through the ListView adapter or taps a row and reads the intent the
 * activity started. Installed books are faked through ShadowPackageManager, so titles can show as
 * installed and be launched.
 */
package com.draritro.ardiscatalog;

import static com.draritro.ardiscatalog.Catalogs.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CatalogScreensTest {

    /**
     * Runs before every test, so each test reads the same catalog. A test that deletes the file
     * affects only itself, because the next setup copies it again.
     */
    @Before
    public void installCatalog() throws Exception {
        Catalogs.install();
    }

    /**
     * The screen class is the explicit component of the intent. A null extra name launches the
     * screen with no extras, which noExtraListsEveryTitle expects to list every title. setup()
     * runs the lifecycle up to a visible activity, so the list is already filled when the test
     * reads it.
     */
    static <T extends Activity> T launch(Class<T> screen, String extra, String value) {
        Intent intent = new Intent(context(), screen);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static List<String> column(Activity activity, int listId, String key) {
        ListAdapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // The key is used only for Map rows; other rows are read through toString. A null key
            // is for lists of plain items, because a Map row without the key yields null, and
            // toString on it throws NullPointerException.
            values.add(item instanceof Map ? ((Map<?, ?>) item).get(key).toString() : item.toString());
        }
        return values;
    }

    static List<String> titles(Activity activity) {
        return column(activity, R.id.listofbooksid, "titlebook");
    }

    static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listofbooksid);
        // No convertView is passed, so the adapter binds a fresh row exactly as it does for a new
        // one.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a row; returns the screen it opened, or null. */
    static Intent tap(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // Runs the list's item-click listener with the row view, the position, and the position
        // again as the id. getNextStartedActivity pops the shadow's queue, so it is null when the
        // tap only showed a toast.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Registers a fake installed package whose activity is the package name plus ".Main".
     */
    static void installBook(String pack) throws Exception {
        ShadowPackageManager pm = shadowOf(context().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pack;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pack;
        pm.installPackage(info);
        // Installing alone gives no launchable activity, so the activity and a MAIN/LAUNCHER
        // filter are added to let the package's launcher resolve.
        ComponentName main = new ComponentName(pack, pack + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    private static int imageOf(View row, int id) {
        ImageView image = row.findViewById(id);
        // Returns the resource id the drawable was created from, or 0 for an empty ImageView, so a
        // missing badge can be asserted as 0.
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void authorsAreSortedAndOpenTheirTitles() {
        authorsactivity activity = launch(authorsactivity.class, null, null);
        // Sorting is on the whole string, so first names decide the order: Alexander, Anton, Leo.
        assertEquals(Arrays.asList("Alexander Pushkin", "Anton Chekhov", "Leo Tolstoy"),
                column(activity, R.id.listofaftors, "aftor"));
        assertEquals("http://www.catalog.example/pics/author.png", column(activity, R.id.listofaftors, "pic").get(0));

        // Position 1 in that sorted list is Anton Chekhov, so the intent must carry that name
        // under author.
        Intent titles = tap(activity, R.id.listofaftors, 1);
        assertEquals(titleactivity.class.getName(), titles.getComponent().getClassName());
        assertEquals("Anton Chekhov", titles.getStringExtra("author"));
    }

    @Test
    public void readersAreSortedAndOpenTheirTitles() {
        readeractivity activity = launch(readeractivity.class, null, null);
        assertEquals(Arrays.asList("Irina Volkova", "Sergei Orlov"), column(activity, R.id.listofreadersid, "reader"));
        assertEquals("http://www.catalog.example/pics/reader.png", column(activity, R.id.listofreadersid, "pic").get(1));

        // After sorting, position 1 is Sergei Orlov, sent under the reader extra.
        assertEquals("Sergei Orlov", tap(activity, R.id.listofreadersid, 1).getStringExtra("reader"));
    }

    @Test
    public void genresAreDistinctSortedAndOpenTheirTitlesOrNoneWithoutACatalog() throws Exception {
        zhanractivity activity = launch(zhanractivity.class, null, null);
        // Genre rows are plain values, hence the null key. Duplicates appear once, and Poetry
        // sorts before Poetry for children because a prefix sorts first.
        assertEquals(Arrays.asList("Humour", "Poetry", "Poetry for children", "Prose"),
                column(activity, R.id.listofzhanresid, null));

        assertEquals("Poetry", tap(activity, R.id.listofzhanresid, 1).getStringExtra("zhanr"));

        // install() returns the copied file. Deleting it leaves the genre screen without a
        // catalog, and it must then show an empty list rather than fail.
        Catalogs.install().delete();
        assertEquals(0, column(launch(zhanractivity.class, null, null), R.id.listofzhanresid, null).size());
    }

    @Test
    public void titlesFilterByAuthorGenreAndReader() {
        assertEquals(Arrays.asList("Short Stories", "The Steppe"),
                titles(launch(titleactivity.class, "author", "Anton Chekhov")));
        assertEquals(Arrays.asList("Eugene Onegin", "Fairy Tales"),
                titles(launch(titleactivity.class, "zhanr", "Poetry")));
        assertEquals(Arrays.asList("Eugene Onegin", "The Steppe"),
                titles(launch(titleactivity.class, "reader", "Irina Volkova")));
    }

    @Test
    public void newBooksComeNewestFirstThenAToZ() {
        // The all extra yields three of the five titles, newest first, so Childhood comes last
        // although it sorts first.
        titleactivity activity = launch(titleactivity.class, "all", "all");
        assertEquals(Arrays.asList("Eugene Onegin", "The Steppe", "Childhood"), titles(activity));

        // Menu item 101 re-sorts the same three titles A to Z on the open screen, without a new
        // launch.
        shadowOf(activity).clickMenuItem(101);
        assertEquals(Arrays.asList("Childhood", "Eugene Onegin", "The Steppe"), titles(activity));
    }

    @Test
    public void myBooksListInstalledBooksThenFavorites() throws Exception {
        installBook("com.example.book.tales");
        installBook("com.example.book.childhood");
        // Tales was installed before Childhood, but the my list comes back ordered by title, not
        // by install order.
        titleactivity activity = launch(titleactivity.class, "my", "my");
        assertEquals(Arrays.asList("Childhood", "Fairy Tales"), titles(activity));

        // The favorite is stored first. Menu item 111 then lists only favorites, so the two
        // installed books drop out.
        activity.addFavorites("com.example.book.onegin");
        shadowOf(activity).clickMenuItem(111);
        assertEquals(Arrays.asList("Eugene Onegin"), titles(activity));
    }

    @Test
    public void searchMatchesAuthorTitleAndDescriptionInAnyCase() {
        // CHEKHOV in capitals still finds both of that author's titles. Child hits a title, and
        // Verse is expected to match only through the description.
        assertEquals(Arrays.asList("Short Stories", "The Steppe"), titles(launch(titleactivity.class, "search", "CHEKHOV")));
        assertEquals(Arrays.asList("Childhood"), titles(launch(titleactivity.class, "search", "Child")));
        assertEquals(Arrays.asList("Eugene Onegin"), titles(launch(titleactivity.class, "search", "Verse")));
    }

    @Test
    public void noExtraListsEveryTitle() {
        assertEquals(Arrays.asList("Childhood", "Eugene Onegin", "Fairy Tales", "Short Stories", "The Steppe"),
                titles(launch(titleactivity.class, null, null)));
    }

    @Test
    public void rowBadgesShowInstalledNewSaleFragmentAndDescription() throws Exception {
        installBook("com.example.book.childhood");
        titleactivity activity = launch(titleactivity.class, null, null);

        // The rows are A to Z: 0 Childhood, 1 Eugene Onegin, 2 Fairy Tales, 3 Short Stories, 4 The
        // Steppe. Childhood is installed, so it gets ic_sd, together with a new ribbon, a play
        // icon and a visible buttondown.
        View childhood = row(activity, 0);
        assertEquals(R.drawable.ic_sd, imageOf(childhood, R.id.iconbook1));
        assertEquals(R.drawable.newbook, imageOf(childhood, R.id.ribbon));
        assertEquals(R.drawable.ic_play_circle, imageOf(childhood, R.id.play));
        assertEquals(View.VISIBLE, childhood.findViewById(R.id.buttondown).getVisibility());

        // Fairy Tales is not installed and has no badges: a shop icon, no ribbon, no play icon,
        // empty play text, and buttondown GONE.
        View tales = row(activity, 2);
        assertEquals(R.drawable.ic_shop, imageOf(tales, R.id.iconbook1));
        assertEquals(0, imageOf(tales, R.id.ribbon));
        assertEquals(0, imageOf(tales, R.id.play));
        assertEquals("", ((TextView) tales.findViewById(R.id.playtext)).getText().toString());
        assertEquals(View.GONE, tales.findViewById(R.id.buttondown).getVisibility());

        // Short Stories carries the action ribbon, and The Steppe carries the new ribbon.
        assertEquals(R.drawable.action, imageOf(row(activity, 3), R.id.ribbon));
        assertEquals(R.drawable.newbook, imageOf(row(activity, 4), R.id.ribbon));
    }

    @Test
    public void rowTapLaunchesAnInstalledBookOrOpensTheStore() throws Exception {
        installBook("com.example.book.childhood");
        titleactivity activity = launch(titleactivity.class, null, null);

        // Row 0 is the installed Childhood, so the tap launches its package. Row 1, Eugene Onegin,
        // is not installed, so the tap opens the store details URI for its package.
        Intent book = tap(activity, R.id.listofbooksid, 0);
        assertEquals("com.example.book.childhood", book.getComponent().getPackageName());
        assertEquals("market://details?id=com.example.book.onegin", tap(activity, R.id.listofbooksid, 1).getDataString());

        // Once offline, the same tap starts nothing, and the needconnection toast is the only
        // result.
        Catalogs.offline();
        assertNull(tap(activity, R.id.listofbooksid, 1));
        assertEquals(activity.getString(R.string.needconnection), ShadowToast.getTextOfLatestToast());
    }
}
