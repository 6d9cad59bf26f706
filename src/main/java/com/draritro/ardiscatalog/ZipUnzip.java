package com.draritro.ardiscatalog;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Wraps a single file into a zip archive and extracts the first entry of an archive into the app's
 * external files directory. Both throw IOException when they fail.
 */
public class ZipUnzip {
    Context context;
    public ZipUnzip(Context ctx){
        this.context=ctx;
    }
    public void zipmyFile(String inFile) throws IOException {

        byte[] buffer = new byte[1024];
        // The archive is written beside the input with ".zip" appended, e.g. "catalog.xml" becomes
        // "catalog.xml.zip".
        String zipFile = inFile + ".zip";
        File inputFile = new File(inFile);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
             FileInputStream in = new FileInputStream(inputFile)) {
            // Every archive holds a single entry named "book.xml", whatever the input file is
            // called.
            ZipEntry ze = new ZipEntry("book.xml");
            out.putNextEntry(ze);
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.closeEntry();
        }

    }
    public void unzip(String inZip) throws IOException {
        byte[] buffer = new byte[1024];
        try (ZipInputStream inStream = new ZipInputStream(new FileInputStream(inZip))) {
            // Only the first entry is extracted; any further entries are ignored.
            ZipEntry inEntry = inStream.getNextEntry();
            if (inEntry == null) {
                throw new IOException("No entry in " + inZip);
            }

            String outZip = inEntry.getName();
            String baseDir = String.valueOf(context.getApplicationContext().getExternalFilesDir(null));
            File outFile = new File(baseDir + "/" + outZip);
            String basePath = new File(baseDir).getCanonicalPath();
            // The entry name must resolve inside the external files directory; appending the
            // separator keeps a sibling such as "files2" from passing as "files".
            if (!outFile.getCanonicalPath().startsWith(basePath + File.separator)) {
                throw new IOException("Entry is outside of the target directory: " + outZip);
            }
            // The entry is written beside the target and renamed over it only once it is whole,
            // so a broken archive leaves the existing file as it was.
            File partFile = new File(outFile.getPath() + ".part");
            try (FileOutputStream fout = new FileOutputStream(partFile)) {
                int len;
                while ((len = inStream.read(buffer)) != -1) {
                    fout.write(buffer, 0, len);
                }
            }
            if (!partFile.renameTo(outFile)) {
                throw new IOException("Cannot replace " + outFile);
            }
            inStream.closeEntry();
        }

    }
}
