/*
 * Lists each distinct genre in the catalog XML in sorted order and opens titleactivity for the
 * tapped genre. onCreate resolves the catalog path, and parserXMLZhanr collects the third
 * attribute of every book element into zhanres. Only then is an ArrayAdapter built over that
 * array.
 */
package com.draritro.ardiscatalog;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class zhanractivity extends AppCompatActivity {

    ListView listview;
    File file;
    String fileName = "bookcatalog.xml";
    String filePath;
    String dir;
    File stFile;
    File internetFile;
    // Empty until parsed, so a missing or broken catalog shows an empty list.
    String[] zhanres = {};
    String[][] booksArray;
    String absPath;
    String internetPath = "https://drive.google.com/open?id=YOUR_FILE_ID";
    ArrayList<String> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listofzhanres);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);


        stFile = this.getExternalFilesDir(null);
        absPath = stFile.getAbsolutePath();
        file = new File(absPath, fileName);
        // Parsing runs before the adapter is built because the adapter takes zhanres as filled
        // here.
        try {
            // Both failures are swallowed silently, and zhanres keeps its empty initial value.
            parserXMLZhanr();
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }

        listview = findViewById(R.id.listofzhanresid);
        listview.setFastScrollEnabled(true);
        listview.setFastScrollAlwaysVisible(true);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.zhanreslist, R.id.itemtextzhanr, zhanres);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(itemClickListener);
    }

    /**
     * Makes one pass over all book elements. A value is added only if the list does not already
     * hold it, so the first occurrence keeps its place until the sort. Example: Poetry, Drama,
     * Poetry gives [Poetry, Drama], which is then sorted to [Drama, Poetry].
     */
    public void parserXMLZhanr() throws XmlPullParserException, IOException {
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = pullParserFactory.newPullParser();
        try (FileInputStream fis = new FileInputStream(file)) {
            parser.setInput(new InputStreamReader(fis));
            list = new ArrayList<String>();
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        if (parser.getName().equals("book")) {
                            // The genre is the third attribute, taken by position rather than by
                            // name.
                            if (!list.contains(parser.getAttributeValue(2)))
                                list.add(parser.getAttributeValue(2));
                        }
                    }
                }
                parser.next();
            }
        }
        // Reached only when the whole file parsed, since an exception leaves the method before
        // this point and zhanres stays as it was.
        zhanres = new String[list.size()];
        zhanres = list.toArray(zhanres);

        // Natural String order, which is case-sensitive.
        Arrays.sort(zhanres);
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item comes from the sorted array the adapter shows. It reaches titleactivity as
            // the "zhanr" extra.
            String zhanr = parent.getItemAtPosition(position).toString();
            Intent intent = new Intent(zhanractivity.this, titleactivity.class);
            intent.putExtra("zhanr", zhanr);
            startActivity(intent);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }
}
