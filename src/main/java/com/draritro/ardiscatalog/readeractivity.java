/*
 * Shows every reader in the catalog XML as a sorted list with a picture per row, and opens
 * titleactivity for the tapped reader. onCreate sets up the image loader and display options,
 * resolves the catalog File, then calls parserXMLReaderHM. That method takes a row count from
 * countReaders, parses the file again into an array of that size, sorts by name and stores one map
 * per reader in mBook. mBook feeds both the adapter and the click listener, so a list position
 * identifies one reader.
 */
package com.draritro.ardiscatalog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class readeractivity extends AppCompatActivity {

    private ListView listview;
    File file;
    String fileName = "bookcatalog.xml";
    String filePath;
    String dir;
    private String sNoPicLinkinRes;
    File stFile;
    File internetFile;

    String absPath;
    private ImageLoader imageReaderLoader;
    private DisplayImageOptions dIOBoptions;
    private ArrayList<HashMap<String, Object>> mBook;
    private HashMap<String, Object> hm;
    private final String READER = "reader";
    private final String PIC = "pic";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.readerlistlay);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        imageReaderLoader = ImageLoader.getInstance();
        imageReaderLoader.init(ImageLoaderConfiguration.createDefault(this));

        // Images are loaded at a power-of-two sample size and cached in memory and on disk; nopic
        // replaces an empty source and nopicaftor a failed load.
        dIOBoptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .cacheOnDisk(true).cacheInMemory(true)
                .showImageForEmptyUri(R.drawable.nopic)
                .showImageOnFail(R.drawable.nopicaftor)
                .build();

        listview = findViewById(R.id.listofreadersid);
        listview.setFastScrollEnabled(true);
        listview.setFastScrollAlwaysVisible(true);

        mBook = new ArrayList<HashMap<String, Object>>();

        sNoPicLinkinRes = "android.resource://com.draritro.ardiscatalog/res/drawable/nopic.png";

        // The catalog file lives in the app-specific external directory under the fixed name
        // bookcatalog.xml.
        stFile = this.getExternalFilesDir(null);
        absPath = stFile.getAbsolutePath();
        file = new File(absPath, fileName);
        // Failures are only printed. When parsing stops early, setAdapter is never called and the
        // screen shows no rows.
        try {
            parserXMLReaderHM();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Second pass over the catalog: fills an array sized by countReaders, sorts it by name, builds
     * mBook from it, then attaches the adapter and click listener.
     */
    private void parserXMLReaderHM() throws XmlPullParserException, IOException {
        int numOfRecords = countReaders();
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = parserFactory.newPullParser();
        try (FileInputStream fis = new FileInputStream(file)) {
            parser.setInput(new InputStreamReader(fis));
            // countReaders applies the same START_TAG name test as this loop, so for an unchanged
            // file exactly numOfRecords rows are filled. Column 0 is the name and column 1 the
            // picture source.
            String[][] readers = new String[numOfRecords][2];
            int x = 0;
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(READER)) {
                        // Attributes are taken by position: the first as the name, the second as
                        // the picture. Any element without exactly two attributes gets "nodata" as
                        // its picture, and that string reaches the image loader as the source.
                        readers[x][0] = parser.getAttributeValue(0);
                        if (parser.getAttributeCount() == 2) {
                            readers[x][1] = parser.getAttributeValue(1);
                        }else readers[x][1]="nodata";
                        x++;
                    }
                }
                parser.next();
            }
            //сортировка читателей
            String t[] = new String[2];
            // Each outer step moves the smallest remaining name into row y, carrying its picture
            // with it. Example [Mia, Ann, Lev]: y=0 swaps Ann in, giving [Ann, Mia, Lev]; y=1
            // swaps Lev in, giving [Ann, Lev, Mia]. The order is case-sensitive String.compareTo,
            // so upper-case initials sort ahead of lower-case ones.
            for (int y = 0; y < x; y++)
                for (int f = y + 1; f < x; f++) {
                    if (readers[f][0].compareTo(readers[y][0]) < 0) {
                        t[0] = readers[f][0];
                        t[1] = readers[f][1];
                        readers[f][0] = readers[y][0];
                        readers[f][1] = readers[y][1];
                        readers[y][0] = t[0];
                        readers[y][1] = t[1];
                    }
                }

            // The map keys READER and PIC are the ones the adapter's from array names.
            for (int i = 0; i < x; i++) {
                hm = new HashMap<String, Object>();
                hm.put(READER, readers[i][0]);
                hm.put(PIC, readers[i][1]);
                mBook.add(hm);
            }

            MyUILSimpleAdapter sMap = new MyUILSimpleAdapter(
                    this, mBook, R.layout.listitem,
                    new String[]{READER, PIC}, new int[]{R.id.readername, R.id.readerpic});


            listview.setAdapter(sMap);
            // The listener reads mBook by position; that matches what is displayed because the
            // adapter shows mBook unreordered.
            listview.setOnItemClickListener(itemClickListener);
            sMap.notifyDataSetChanged();

        }
    }

    /**
     * Counts elements named reader at any depth in one pass over its own stream; that stream is
     * closed by try-with-resources.
     */
    public int countReaders() throws XmlPullParserException, FileNotFoundException, IOException {
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = pullParserFactory.newPullParser();
        try (FileInputStream fis = new FileInputStream(file)) {
            parser.setInput(new InputStreamReader(fis));

            int amountOfReaders = 0;
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        if (parser.getName().equals(READER)) {
                            amountOfReaders++;
                        }
                    }
                }
                parser.next();
            }

            return amountOfReaders;
        }
    }
    AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The tapped position indexes the sorted mBook. The reader's name reaches
            // titleactivity as the "reader" extra.
            String reader = mBook.get(position).get(READER).toString();
            Intent intent = new Intent(readeractivity.this, titleactivity.class);
            intent.putExtra("reader", reader);
            startActivity(intent);

        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case android.R.id.home:
                // Makes the action bar's up arrow act like back.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Overrides getView completely, so SimpleAdapter's default view binding is bypassed. A row is
     * inflated only when none is recycled, and its views are kept in a ViewHolder set as the row's
     * tag.
     */
    private class MyUILSimpleAdapter extends SimpleAdapter {

        private List<? extends Map<String, ?>> mBookdata;
        private int layout;
        private LayoutInflater inflater;

        private MyUILSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.layout = resource;
            this.mBookdata = data;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(layout, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Called on each bind, so a recycled row is given the current reader's picture source
            // instead of showing the previous one.
            imageReaderLoader.displayImage(mBookdata.get(position).get(PIC).toString(),
                    viewHolder.IconReader, dIOBoptions);
            viewHolder.textTitle.setText(mBookdata.get(position).get(READER).toString());
            return convertView;
        }

    }

    public class MyUILSimpleAdapter2 extends SimpleAdapter {

        public MyUILSimpleAdapter2(Context context, List<? extends Map<String, ?>> data,
                                    int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ImageView IconBook = (ImageView) view.getTag();
            if (IconBook == null) {
                IconBook = view.findViewById(R.id.readerpic);
                view.setTag(IconBook);
            }
            Map<String, Object> hs = (Map<String, Object>) getItem(position);
            String picSource = hs.get(PIC).toString();
            imageReaderLoader.displayImage(picSource, IconBook, dIOBoptions);
            return view;
        }

    }

    /**
     * Caches the row's picture and name views for reuse when the row is recycled.
     */
    private class ViewHolder {
        final ImageView IconReader;
        final TextView textTitle;

        ViewHolder(View view) {
            IconReader = view.findViewById(R.id.readerpic);
            textTitle = view.findViewById(R.id.readername);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the loader's in-memory bitmaps when the screen stops; disk-cached images
        // remain.
        imageReaderLoader.clearMemoryCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
