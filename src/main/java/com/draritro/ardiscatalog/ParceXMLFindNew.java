/*
 * Reads the local catalog XML and returns the values of every attribute of mainnewbook elements,
 * in document and attribute order, for MainActivity's new-book dialog. A missing file gives an
 * empty list, while parse and read errors pass to the caller.
 */
package com.draritro.ardiscatalog;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ParceXMLFindNew {

    Context context;

    public ParceXMLFindNew(Context context) {
        this.context = context;
    }

    public ArrayList<String> newBookParser() throws XmlPullParserException, FileNotFoundException, IOException {

        ArrayList<String> arrayList = new ArrayList<>();

        // Builds the same path MainActivity uses for its catalog: the directory from
        // getExternalFilesDir(null) plus bookcatalog.xml.
        File file = new File(context.getApplicationContext().getExternalFilesDir(null) + "/bookcatalog.xml");

        if (file.exists()) {

            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            try (FileInputStream fis = new FileInputStream(file)) {

                parser.setInput(new InputStreamReader(fis));

                // Every mainnewbook element is appended, not only the first: a catalog with two
                // such elements of eight attributes each yields sixteen values, and indices 0 to 7
                // still refer to the first.
                while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {

                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        if (parser.getName().equals("mainnewbook")) {

                            int i = 0;
                            int j = parser.getAttributeCount();

                            while (i < j) {

                                arrayList.add(parser.getAttributeValue(i));
                                i++;
                            }
                        }

                    }

                    parser.next();
                }
            }
        }
        return arrayList;
    }
}
