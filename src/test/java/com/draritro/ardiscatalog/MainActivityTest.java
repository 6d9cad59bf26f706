/*
 * Tests MainActivity's start-up: checking, downloading and unzipping the catalog. It also tests
 * the new-book dialog, the menu, ZipUnzip, and ChekBookIsNewAssync.ageOfBooks. Tests that use the
 * network start local hosts on one of three roots: the real www tree, a temporary copy they can
 * alter, or an empty folder so every request fails. stopHosts closes the hosts after each test.
 * Downloads are queued in the shadow DownloadManager and finished on demand by
 * DeviceDownloads.completeAll, after which the test reads activity fields such as file, waitWindow
 * and sBannerurl.
 */
package com.draritro.ardiscatalog;

import static com.draritro.ardiscatalog.Catalogs.context;
import static com.draritro.ardiscatalog.Catalogs.idle;
import static com.draritro.ardiscatalog.Catalogs.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.draritro.ardiscatalog.stubs.DeviceDownloads;
import com.draritro.ardiscatalog.stubs.StubHosts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String CATALOG_URL = "https://www.catalog.example/data/files/catalog/bookcatalog.zip";
    /**
     * Every test checks all five buttons together, and each must have a non-empty label whether
     * enabled or not.
     */
    private static final int[] BUTTONS = {R.id.ImageButton1, R.id.ImageButton2, R.id.ImageButton3,
            R.id.ImageButton4, R.id.ImageButton5};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private StubHosts hosts;

    /**
     * The hosts are kept in a field so stopHosts can close them. It stays null in tests that never
     * start hosts, hence the null check.
     */
    private StubHosts startHosts(File root) throws Exception {
        hosts = new StubHosts(root).start();
        return hosts;
    }

    @After
    public void stopHosts() throws Exception {
        if (hosts != null) {
            hosts.stop();
        }
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void assertButtonsEnabled(MainActivity activity, boolean enabled) {
        for (int id : BUTTONS) {
            Button button = activity.findViewById(id);
            assertEquals(enabled, button.isEnabled());
            assertFalse(button.getText().toString().isEmpty());
        }
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void launchesOfflineWithDisabledButtonsAndSearch() {
        // With no network and no installed catalog, the buttons stay disabled and a needconnection
        // toast shows. The action bar and search view are still created.
        Catalogs.offline();
        MainActivity activity = launch();

        assertTrue(activity.getSupportActionBar().isShowing());
        assertButtonsEnabled(activity, false);
        assertEquals(activity.getString(R.string.needconnection), ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.mSearchView);
    }

    @Test
    public void firstStartDownloadsAndUnzipsTheCatalog() throws Exception {
        // The unaltered www tree is served and no catalog is installed, so the first start must
        // queue exactly one download, for the catalog zip URL.
        startHosts(StubHosts.WWW);
        MainActivity activity = launch();

        assertEquals(1, downloads().getRequestCount());
        // downLoadID is the id returned when the download was queued, used here to fetch that
        // exact request.
        assertEquals(CATALOG_URL, shadowOf(downloads().getRequest(activity.downLoadID)).getUri().toString());
        assertTrue(activity.waitWindow.isShowing());
        assertButtonsEnabled(activity, false);

        // completeAll returns how many downloads it finished. Afterwards the unzipped XML must
        // equal the sample byte for byte, and the banner URL must have been read from it.
        assertEquals(1, DeviceDownloads.completeAll(activity));

        assertArrayEquals(Files.readAllBytes(Catalogs.SAMPLE.toPath()), Files.readAllBytes(activity.file.toPath()));
        assertEquals("http://www.catalog.example/pics/banner.png", activity.sBannerurl);
        assertFalse(activity.waitWindow.isShowing());
        assertButtonsEnabled(activity, true);
    }

    @Test
    public void laterStartDownloadsOnlyANewerCatalog() throws Exception {
        File www = Catalogs.copyOfWww(temp.newFolder());
        startHosts(www);
        File served = hosts.fileFor(CATALOG_URL + "/bookcatalog.xml");
        File local = Catalogs.install();

        // The local copy was just made, so a served file one day (86,400,000 ms) older queues no
        // download.
        served.setLastModified(local.lastModified() - 86_400_000L);
        launch();
        assertEquals(0, downloads().getRequestCount());

        // One day newer queues exactly one.
        served.setLastModified(local.lastModified() + 86_400_000L);
        launch();
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void serverErrorOnFirstStartAsksForConnection() throws Exception {
        // An empty folder serves nothing, so the first-start check fails before any download is
        // queued.
        startHosts(temp.newFolder());
        MainActivity activity = launch();

        assertEquals(0, downloads().getRequestCount());
        assertEquals(activity.getString(R.string.needconnection), ShadowToast.getTextOfLatestToast());
        assertButtonsEnabled(activity, false);
    }

    @Test
    public void failedDownloadShowsCheckInternet() throws Exception {
        File www = Catalogs.copyOfWww(temp.newFolder());
        startHosts(www);
        MainActivity activity = launch();
        File served = hosts.fileFor(CATALOG_URL + "/bookcatalog.xml");
        // The served XML is removed after the download was queued, so completion finds nothing.
        // The activity must then show checkinternet, close the wait window and keep no local file.
        served.delete();
        served.getParentFile().delete();

        DeviceDownloads.completeAll(activity);

        assertEquals(activity.getString(R.string.checkinternet), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.waitWindow.isShowing());
        assertFalse(activity.file.exists());
        assertButtonsEnabled(activity, false);
    }

    @Test
    public void newBookDialogShowsOncePerBook() throws Exception {
        Catalogs.install();
        Catalogs.offline();
        // The scenario runs twice, once closing the dialog with the negative button and once with
        // the positive. Preferences are cleared first so each round treats the book as unseen.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            PreferenceManager.getDefaultSharedPreferences(context()).edit().clear().commit();
            MainActivity activity = launch();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Eugene Onegin", ((TextView) dialog.findViewById(R.id.texTitle)).getText().toString());
            // The author only has to appear in some visible TextView under texInfo.
            assertTrue(shows(dialog.findViewById(R.id.texInfo), "Alexander Pushkin"));

            dialog.getButton(button).performClick();
            // Dialog button clicks reach their handler through the main looper, so it is idled
            // before the started intent is read.
            idle();
            Intent store = shadowOf(activity).getNextStartedActivity();
            if (button == DialogInterface.BUTTON_POSITIVE) {
                assertEquals("market://details?id=com.example.book.onegin", store.getDataString());
            } else {
                assertNull(store);
            }

            // reset forgets earlier dialogs. A second launch that shows none proves the dialog
            // appears once per book, whichever button closed it.
            ShadowDialog.reset();
            launch();
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void menuSearchesRefreshesAndShowsAboutPolicyAndVote() throws Exception {
        File www = Catalogs.copyOfWww(temp.newFolder());
        startHosts(www);
        // The local catalog is dated a day ahead, so the served one is never newer and launch
        // queues nothing, while action_refresh queues a download anyway.
        Catalogs.install().setLastModified(System.currentTimeMillis() + 86_400_000L);
        MainActivity activity = launch();
        assertEquals(0, downloads().getRequestCount());

        // Submitting the query must open titleactivity with the text under the search extra.
        activity.mSearchView.setQuery("onegin", true);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(titleactivity.class.getName(), search.getComponent().getClassName());
        assertEquals("onegin", search.getStringExtra("search"));

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(1, downloads().getRequestCount());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // shows walks the dialog's whole decor view, so the about text only has to appear in some
        // visible TextView.
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.about)));
        shadowOf(activity).clickMenuItem(R.id.action_policy);
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.policy)));

        shadowOf(activity).clickMenuItem(R.id.action_vote);
        assertEquals(activity.getString(R.string.uri_to_web), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void zipAndUnzipRoundTripAndRefuseAnEntryOutsideTheDirectory() throws Exception {
        ZipUnzip zu = new ZipUnzip(context());
        File dir = context().getExternalFilesDir(null);
        File source = temp.newFile("catalog.xml");
        Files.write(source.toPath(), "<catalog/>".getBytes("UTF-8"));

        // The archive is expected at the source path plus ".zip", since that is the path unzip
        // reads next. The round trip must leave book.xml in the files folder with the original
        // text.
        zu.zipmyFile(source.getPath());
        zu.unzip(source.getPath() + ".zip");
        assertEquals("<catalog/>", new String(Files.readAllBytes(new File(dir, "book.xml").toPath()), "UTF-8"));

        // The entry named "../escaped.xml" would resolve one level above the files folder. unzip
        // must throw IOException and must not create the file there.
        File evil = temp.newFile("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil))) {
            out.putNextEntry(new ZipEntry("../escaped.xml"));
            out.write(1);
        }
        assertThrows(IOException.class, () -> zu.unzip(evil.getPath()));
        assertFalse(new File(dir.getParentFile(), "escaped.xml").exists());
        // A plain XML file that is not a zip must also fail with IOException.
        assertThrows(IOException.class, () -> zu.unzip(source.getPath()));
    }

    @Test
    public void brokenDownloadKeepsTheCatalogAndClosesTheScreen() throws Exception {
        File www = Catalogs.copyOfWww(temp.newFolder());
        startHosts(www);
        File local = Catalogs.install();
        // The served zip path is emptied and deleted. A zip with one 100,000-byte entry is then
        // written there cut to half its length, so the download arrives truncated. Dating it a day
        // after the local copy makes launch download it.
        File served = hosts.fileFor(CATALOG_URL);
        for (File f : served.listFiles()) {
            f.delete();
        }
        served.delete();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("bookcatalog.xml"));
            out.write(new byte[100_000]);
        }
        Files.write(served.toPath(), Arrays.copyOf(zip.toByteArray(), zip.size() / 2));
        served.setLastModified(local.lastModified() + 86_400_000L);

        MainActivity activity = launch();
        DeviceDownloads.completeAll(activity);

        // The local catalog must still equal the sample, the needconnection toast must show, and
        // the activity must be finishing.
        assertArrayEquals(Files.readAllBytes(Catalogs.SAMPLE.toPath()), Files.readAllBytes(local.toPath()));
        assertEquals(activity.getString(R.string.needconnection), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ageOfBooksIsLastModifiedOrZero() throws Exception {
        startHosts(StubHosts.WWW);
        File served = hosts.fileFor(CATALOG_URL + "/bookcatalog.xml");
        ChekBookIsNewAssync check = new ChekBookIsNewAssync();

        // The expected age is the served file's time cut to whole seconds, as HTTP dates carry no
        // milliseconds: 1,234,567 ms becomes 1,234,000. A URL the hosts do not serve gives 0.
        assertEquals(served.lastModified() / 1000 * 1000, (long) check.ageOfBooks(CATALOG_URL));
        assertEquals(0L, (long) check.ageOfBooks("http://www.catalog.example/missing.zip"));
    }
}
