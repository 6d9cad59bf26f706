/*
 * Shared helpers for the Robolectric tests. They copy the sample catalog to where the app reads it
 * and cut the network. They also copy the hosts' www tree so a test can alter served files, drain
 * the main looper, and search a view tree for visible text.
 */
package com.draritro.ardiscatalog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draritro.ardiscatalog.stubs.StubHosts;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: the sample catalog, the network state and a copy of the stand-in's files. */
final class Catalogs {

    static final File SAMPLE = new File(StubHosts.WWW,
            "www.catalog.example/data/files/catalog/bookcatalog.zip/bookcatalog.xml");

    private Catalogs() {
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts the sample catalog where the app keeps it, as a finished download would. */
    static File install() throws IOException {
        // REPLACE_EXISTING lets a test call install again after the file was changed or deleted.
        // The copy does not keep the source's attributes, so the file's modification time is the
        // time of the copy, which the download tests compare against.
        File file = new File(context().getExternalFilesDir(null), "bookcatalog.xml");
        Files.copy(SAMPLE.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the offline state the app is tested against.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** A copy of stubs/www that a test may change. */
    static File copyOfWww(File target) throws IOException {
        Path from = StubHosts.WWW.toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk yields each directory before its contents, so the target directory exists
            // before any file is copied into it. The relative path goes through toString so it
            // resolves under a target on another file system.
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = target.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return target;
    }

    static void idle() {
        // Runs the tasks already due on the main looper, such as posted clicks and broadcasts,
        // without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a TextView under view shows text containing part. */
    static boolean shows(View view, String part) {
        // A matching TextView counts only if isShown, which also requires every ancestor to be
        // visible. A hidden match returns false for its own branch only, and the parent's loop
        // keeps searching its siblings.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), part)) {
                    return true;
                }
            }
        }
        return false;
    }
}
