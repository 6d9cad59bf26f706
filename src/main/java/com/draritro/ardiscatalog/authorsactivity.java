/*
 * Shows every author found in the catalog XML as an alphabetical list with one picture per row,
 * and opens titleactivity for the tapped author. onCreate fixes the catalog File, sets up the
 * image loader and its display options, then calls parserXMLAftorHM. That method runs countAuthors
 * over the whole file to size an array, parses the file a second time to fill it, sorts it and
 * wraps each row in a map held in mBook. The same mBook list backs both the adapter and the click
 * listener, so a list position maps straight to one author entry.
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

public class authorsactivity extends AppCompatActivity {

    private ListView listview;
    File file;
    String fileName = "bookcatalog.xml";
    String filePath;
    String dir;
    private String sNoPicLinkinRes;
    File stFile;
    File internetFile;

    String absPath;
    private ImageLoader imageAftorLoader;
    private DisplayImageOptions dIOBoptions;
    private ArrayList<HashMap<String, Object>> mBook;
    private HashMap<String, Object> hm;
    private final String AFTOR = "aftor";
    private final String PIC = "pic";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authorslist);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The catalog is expected as bookcatalog.xml in the app-specific external directory, the
        // same directory ZipUnzip.unzip writes into.
        stFile = this.getExternalFilesDir(null);
        absPath = stFile.getAbsolutePath();
        file = new File(absPath, fileName);

        imageAftorLoader = ImageLoader.getInstance();
        imageAftorLoader.init(ImageLoaderConfiguration.createDefault(this));

        // Images are decoded at a power-of-two sample size and cached on disk and in memory. An
        // empty source shows nopic and a failed load shows nopicaftor.
        dIOBoptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .cacheOnDisk(true).cacheInMemory(true)
                .showImageForEmptyUri(R.drawable.nopic)
                .showImageOnFail(R.drawable.nopicaftor)
                .build();

        listview = findViewById(R.id.listofaftors);
        listview.setFastScrollEnabled(true);
        listview.setFastScrollAlwaysVisible(true);

        mBook = new ArrayList<HashMap<String, Object>>();
        // A read or parse failure only prints the stack trace; parserXMLAftorHM then never reaches
        // setAdapter, so the list stays empty.
        try {
            parserXMLAftorHM();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads authors in two passes: countAuthors gives the row count, then this pass fills a
     * fixed-size array, sorts it, copies it into mBook and attaches the adapter and click
     * listener.
     */
    private void parserXMLAftorHM() throws XmlPullParserException, IOException {
        int numOfRecords = countAuthors();
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = parserFactory.newPullParser();
        try (FileInputStream fis = new FileInputStream(file)) {
            parser.setInput(new InputStreamReader(fis));
            // Sized by countAuthors, which matches the same START_TAG name rule as the loop below,
            // so for an unchanged file x ends equal to numOfRecords. Column 0 holds the name and
            // column 1 the picture source.
            String[][] authors = new String[numOfRecords][2];
            int x = 0;
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(AFTOR)) {
                        // Attributes are read by position, not by name: the first is the author
                        // name and the second the picture source. With any attribute count other
                        // than two, the picture becomes "0", which is still handed to the image
                        // loader as the source.
                        authors[x][0] = parser.getAttributeValue(0);
                        if (parser.getAttributeCount() == 2) {
                            authors[x][1] = parser.getAttributeValue(1);
                        }else authors[x][1]="0";
                        x++;
                    }
                }
                parser.next();
            }
            //сортировка авторов
            String t[] = new String[2];
            // Exchange sort: for each y, any later row whose name compares smaller is swapped into
            // row y together with its picture. Example [C, A, B]: y=0 swaps A in, giving [A, C,
            // B]; y=1 swaps B in, giving [A, B, C]. compareTo is case-sensitive, so "Zola" sorts
            // before "adams". The cost is quadratic in the number of authors.
            for (int y = 0; y < x; y++)
                for (int f = y + 1; f < x; f++) {
                    if (authors[f][0].compareTo(authors[y][0]) < 0) {
                        t[0] = authors[f][0];
                        t[1] = authors[f][1];
                        authors[f][0] = authors[y][0];
                        authors[f][1] = authors[y][1];
                        authors[y][0] = t[0];
                        authors[y][1] = t[1];
                    }
                }

            // Each row becomes a map keyed by AFTOR and PIC, the keys named in the adapter's from
            // array.
            for (int i = 0; i < x; i++) {
                hm = new HashMap<String, Object>();
                hm.put(AFTOR, authors[i][0]);
                hm.put(PIC, authors[i][1]);
                mBook.add(hm);
            }

            MyUILSimpleAdapter sMap = new MyUILSimpleAdapter(this, mBook, R.layout.listitemauthor,
                    new String[]{AFTOR, PIC}, new int[]{R.id.authorname, R.id.authorpic});

            listview.setAdapter(sMap);
            // The listener indexes mBook directly, which works because the adapter shows mBook in
            // the same order.
            listview.setOnItemClickListener(itemClickListener);
            sMap.notifyDataSetChanged();

        }
    }

    /**
     * Counts START_TAG elements named aftor at any depth in one full pass. It opens its own
     * stream, which try-with-resources closes even when parsing throws.
     */
    private int countAuthors() throws XmlPullParserException, FileNotFoundException, IOException {
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = pullParserFactory.newPullParser();
        try (FileInputStream fis = new FileInputStream(file)) {
            parser.setInput(new InputStreamReader(fis));

            int amountOfAuthors = 0;
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        if (parser.getName().equals(AFTOR)) {
                            amountOfAuthors++;
                        }
                    }
                }
                parser.next();
            }

            return amountOfAuthors;
        }
    }

    AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The position indexes the sorted mBook. The name goes to titleactivity as the
            // "author" extra.
            String author = mBook.get(position).get(AFTOR).toString();
            Intent intent = new Intent(authorsactivity.this, titleactivity.class);
            intent.putExtra("author", author);
            startActivity(intent);

        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case android.R.id.home:
                // The action bar's up arrow behaves as the back button.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Replaces SimpleAdapter's own binding: getView inflates a row only when none is recycled,
     * keeps its views in a ViewHolder stored as the row's tag, and fills them from mBookdata.
     */
    private class MyUILSimpleAdapter extends SimpleAdapter {

        private List<? extends Map<String, ?>> mBookdata;
        private int layout;
        private LayoutInflater inflater;

        public MyUILSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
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
            // Runs on every bind, recycled or new, so a reused row gets the current row's picture
            // source rather than keeping the old one.
            imageAftorLoader.displayImage(mBookdata.get(position).get(PIC).toString(),
                    viewHolder.IconAftor, dIOBoptions);
            viewHolder.textTitle.setText(mBookdata.get(position).get(AFTOR).toString());
            return convertView;
        }

    }

    public class MyUILSimpleAdapter2 extends SimpleAdapter {

        private MyUILSimpleAdapter2(Context context, List<? extends Map<String, ?>> data,
                                    int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ImageView IconBook = (ImageView) view.getTag();
            if (IconBook == null) {
                IconBook = view.findViewById(R.id.authorpic);
                view.setTag(IconBook);
            }
            Map<String, Object> hs = (Map<String, Object>) getItem(position);
            String picSource = hs.get(PIC).toString();
            imageAftorLoader.displayImage(picSource, IconBook, dIOBoptions);
            return view;
        }

    }

    /**
     * Holds the row's picture and name views so a recycled row skips repeated findViewById
     * lookups.
     */
    private class ViewHolder {
        final ImageView IconAftor;
        final TextView textTitle;

        ViewHolder(View view) {
            IconAftor = view.findViewById(R.id.authorpic);
            textTitle = view.findViewById(R.id.authorname);
        }

    }


    @Override
    protected void onStop() {
        super.onStop();
        // Drops the in-memory bitmap cache once the screen is no longer visible; the disk cache
        // set in dIOBoptions is kept.
        imageAftorLoader.clearMemoryCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
