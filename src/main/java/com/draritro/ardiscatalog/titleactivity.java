/*
 * Shows one card per book from a local XML catalog, where each book is an app package that is
 * either launched when installed or opened in the store, and the launching intent's extras pick
 * which books are listed. onCreate loads the installed packages, the SQLite favorites and the
 * catalog's action and new-book package lists, then calls one builder. Each builder sizes a String
 * array from a count taken beforehand, streams the catalog with XmlPullParser, sorts rows by title
 * where needed and turns them into maps in mBook, which MyUILSimpleAdapter draws. Handlers that
 * receive a pressed button find its row position and change that row's map: play starts or stops
 * the PlayDemo service, the expand button opens the description, and the heart writes the
 * favorites table. In new-book and my-book modes the options menu flips a flag and reruns the
 * builder, which clears and refills mBook in place.
 */
package com.draritro.ardiscatalog;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class titleactivity  extends AppCompatActivity {
    /**
     * Keys of the per-book maps stored in mBook. TITLE to CONTENT hold catalog text. ICON, RIBBON,
     * VISILEBUTTON, CONTENTBUTTON and FAVORITES hold a drawable id, or the string "0" where a row
     * has no such icon; MyUILSimpleAdapter parses either one with Integer.parseInt. BUTTON holds 0
     * or 1, the row's play state read by playFrag.
     */
    private static final String FAVORITES = "MY_FAVORITES";
    private static final String TITLE = "titlebook";
    private static final String AUTHOR = "writer";
    private static final String ICON = "icon";
    private static final String PACK = "pack";
    private static final String PIC = "pic";
    private static final String READER = "reader";
    private static final String RIBBON = "ribbon";
    private static final String ZHANR = "zhanr";
    private static final String FRAG = "frag";
    private static final String TIME = "time";
    private static final String BUTTON = "button";
    private static final String VISILEBUTTON = "visbutton";
    private static final String VISIBLETEXTFRAG = "vistextfrag";
    private static final String CONTENT = "content";
    private static final String CONTENTBUTTON = "contentbutton";
    Intent inIntent;
    /**
     * file is set in onCreate to bookcatalog.xml inside the app's external files directory, and
     * every parser and counter below reopens it from the start, so a counting pass and the filling
     * pass after it read the same content.
     */
    File file, picFile, internetFile, checkFile, stFile;
    ListView listview;
    String fileName = "bookcatalog.xml";
    String PicFileName, filePath, dir, absPath, picsPath;
    /**
     * In listMode, 0, 2 and 3 are the catalog attribute indexes used to filter by author, genre
     * and reader; 10 is new books, 20 is my books, 30 is search, and 1 stays when no extra is given.
     * id is the last row whose play button was pressed, and id2 the last row whose description was
     * toggled.
     */
    int listMode = 1, id, id2, lSize;
    // Mode 1 tests the title for sOtbor, so with no extra the empty string lists every title.
    String sAuthor, sOtbor = "", sAllTitles, sSearch, sMyBooks, sReader, sZhanr;
    /**
     * hm is one shared scratch field: each builder and handler points it at a fresh or existing
     * row map before writing, so nothing can rely on it holding a particular row between calls.
     */
    HashMap<String, Object> hm;
    ArrayList<String> list;
    MyUILSimpleAdapter adapter;
    ImageLoader imageLoader;
    DisplayImageOptions dIOBoptions;
    /**
     * mBook holds one map per displayed row, in list order, so a ListView position indexes it
     * directly; the adapter keeps this same list object, so changes made through set or put show
     * after a refresh.
     */
    private ArrayList<HashMap<String, Object>> mBook;
    URL urlPicasso;
    String sNoPicLinkinRes;
    Uri urinoPic;
    String PicLink;
    Dialog waitWindow;
    List<ApplicationInfo> appsList;
    /**
     * Package-name lists loaded in onCreate and read by every builder to choose icons and ribbons
     * and, for new books and my books, to decide which catalog entries are shown; the favorites
     * list is also reloaded on each heart tap and when favorites are listed.
     */
    ArrayList<String> listAppsPackNames, listNewBookPackNames, listFavoritesBookPackNames, listActionPackNames;
    PackageManager pm;
    String[] arrayList;
    DBFavorites dbFavorites;
    SQLiteDatabase db;
    MenuItem sortbydata;
    /**
     * bSortByAlphabet false keeps new books in reverse catalog order and true sorts them by title;
     * bFilterMyCard true lists installed books and false lists favorites. Only the options menu
     * flips them after onCreate sets them.
     */
    boolean bSortByAlphabet, bFilterMyCard;
    DownloadManager dl;
    Long downLoadID;
    Long[] downLoadIDMassive;
    SharedPreferences shPref;
    String [][] booksArray;


    /**
     * Sets up shared helpers, decodes the list mode from the intent, loads the package lists and
     * builds the first list. The steps run in this order because every builder reads the catalog
     * file and the package lists set earlier in this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listofbooklay);

        dbFavorites = new DBFavorites(this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // With id at 0, row 0 counts as the last pressed row until another play button is pressed.
        id = 0;
        bSortByAlphabet = false;
        bFilterMyCard = true;
        imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, initialised here before any row is drawn
        // because both adapters call displayImage for each cover.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        // Covers are decoded downsampled by a power of two, kept in memory and on disk, and
        // replaced by the nopic drawable when a row's link is empty or fails to load.
        dIOBoptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .cacheOnDisk(true).cacheInMemory(true)
                .showImageForEmptyUri(R.drawable.nopic)
                .showImageOnFail(R.drawable.nopic)
                .build();

        shPref = PreferenceManager.getDefaultSharedPreferences(this);
        dl = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        sNoPicLinkinRes = "android.resource://com.draritro.ardiscatalog/res/drawable/nopic.png";
        urinoPic = Uri.parse("android.resource://com.draritro.ardiscatalog/" + R.drawable.nopic);
        mBook = new ArrayList<HashMap<String, Object>>();

        pm = getPackageManager();


        listview = findViewById(R.id.listofbooksid);//ссылка на лист в интерфейсе
        listview.setDividerHeight(0); // убираем разделители между строками


        // Each extra that is present overwrites listMode and sOtbor, so when several are given the
        // one checked last wins. Search, checked last, takes precedence over all.
        sAuthor = getIntent().getStringExtra("author");//здесь берется имя автора книги и заносится в соответствующую переменную, аналогично ниже
        if (sAuthor != null) {
            actionBar.setTitle(sAuthor);
            listMode = 0;
            sOtbor = sAuthor;
        }

        sZhanr = getIntent().getStringExtra("zhanr");
        if (sZhanr != null) {
            actionBar.setTitle(sZhanr);
            listMode = 2;
            sOtbor = sZhanr;
        }

        sReader = getIntent().getStringExtra("reader");
        if (sReader != null) {
            actionBar.setTitle(sReader);
            listMode = 3;
            sOtbor = sReader;
        }

        sAllTitles = getIntent().getStringExtra("all");
        if (sAllTitles != null) {
            actionBar.setTitle(R.string.newbooks);
            listMode = 10;
        }

        sMyBooks = getIntent().getStringExtra("my");
        if (sMyBooks != null) {
            actionBar.setTitle(R.string.mybooks);
            listMode = 20;
        }

        sSearch = getIntent().getStringExtra("search");
        if (sSearch != null) {
            actionBar.setTitle(sSearch);
            listMode = 30;
            // Lowered with the default locale so it can match the lowercased author, title and
            // description in parserXMLSearchAlphabet; the author, genre and reader filters keep
            // their case.
            sOtbor = sSearch.toLowerCase(Locale.getDefault());
        }

        // Loaded before any builder, because each row is marked installed or store by this list
        // and the my-books builder selects rows by it.
        getAllApps(); // получаем список установленных приложений (книг)

        PicLink = "http://www.catalog-pictures.example/";

        // The catalog is read from the app-specific external files directory; if it cannot be
        // opened there, the parsers throw and the catch blocks below leave the list empty.
        stFile = getExternalFilesDir(null);

        absPath = stFile.getAbsolutePath(); // путь, по которому на устройстве лежит файл каталога


        file = new File(absPath, fileName); // полный путь к файлу каталога

        // The favorites, action and new-book lists are loaded before the builders, because every
        // builder reads all three to set a row's heart and ribbon, and the new-books builder sizes
        // its array from the new-book list.
        try { // вызов всех парсеров списков
            getFavorites();
            actionParser();
            newBookParser();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Catalog errors in this block are caught and dropped without any trace, leaving the list
        // empty.
        try {
            switch (listMode) { // парсящий метод выбирается по значению переменной listMode
                case 10:
                    parserXMLTitlesAlphabet();
                    break;
                case 20:
                    parserXMLMyAlphabet();
                    break;
                case 30:
                    parserXMLSearchAlphabet(1, listMode, sOtbor);
                    break;
                // Modes 0, 2 and 3 pass the attribute index to filter on; mode 1 filters attribute
                // 1, the title, by the empty string, which every title contains.
                default:
                    parserXMLTitles(1, listMode, sOtbor); // отбор по значению в столбце с номером listMode
                    break;
            }
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }

        // Row taps open the book's app or its store page; see itemClickListener.
        listview.setOnItemClickListener(itemClickListener);

    }


    /**
     * Lists the books whose attribute columnNomer contains stringpreds, matched with case, sorted
     * by title. The catalog is read twice: countOtborBooks counts matches with the same test to
     * size the array exactly, then this pass copies each match into the next row. booksArray
     * columns differ from attribute order: 0 author, 1 title, 2 package, 3 cover link, 4 reader, 5
     * genre, 6 time, 7 fragment, 8 description or "nodata".
     */
    public void parserXMLTitles(int openwrite, int columnNomer, String stringpreds) throws XmlPullParserException, IOException {
        int i = 0;
        String[][] booksArray = new String[countOtborBooks(openwrite, columnNomer, stringpreds)][9];

        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();

        XmlPullParser parser = parserFactory.newPullParser();
        try (InputStream is = new FileInputStream(file)) {
            parser.setInput(new InputStreamReader(is));

            // Each event is tested and then next advances, so a book's attributes are read on its
            // start tag and END_DOCUMENT ends the pass.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("book")) {
                        // A plain substring test, so a filter "Tale" also picks "Tales"; because
                        // the count pass uses the same test, i never passes the array's length.
                        if (parser.getAttributeValue(columnNomer).contains(stringpreds)) {
                            booksArray[i][0] = parser.getAttributeValue(0);//Автор
                            booksArray[i][1] = parser.getAttributeValue(1);//Название
                            booksArray[i][2] = parser.getAttributeValue(4);//Пакет
                            booksArray[i][4] = parser.getAttributeValue(3);//Чтец
                            booksArray[i][3] = parser.getAttributeValue(5);//Обложка
                            booksArray[i][5] = parser.getAttributeValue(2);//Жанр
                            booksArray[i][6] = parser.getAttributeValue(6);//Время
                            booksArray[i][7] = parser.getAttributeValue(7);//Фрагмент
                            // Books without a ninth attribute get the "nodata" marker, which later
                            // hides the expand button and makes expdandCard ignore the row.
                            if (parser.getAttributeCount() > 8)  //описание есть не у всех книг
                                booksArray[i][8] = parser.getAttributeValue(8);//Описание
                            else booksArray[i][8] = "nodata";
                            i++;
                        }
                    }
                }
                parser.next();
            }
            // Exchange sort by title: for each slot q, any later row with a smaller title is
            // swapped in, all nine columns at once through b. Titles C, B, A become B, C, A, then
            // A, C, B, then A, B, C. compareTo orders by UTF-16 code units, so capital letters
            // sort before lower case.
            String[] b = new String[9];// сортировка по названию (обменом)

            for (int q = 0; q < i; q++) {
                for (int w = q + 1; w < i; w++) {
                    if (booksArray[w][1].compareTo(booksArray[q][1]) < 0) {
                        b[0] = booksArray[w][0];
                        b[1] = booksArray[w][1];
                        b[2] = booksArray[w][2];
                        b[3] = booksArray[w][3];
                        b[4] = booksArray[w][4];
                        b[5] = booksArray[w][5];
                        b[6] = booksArray[w][6];
                        b[7] = booksArray[w][7];
                        b[8] = booksArray[w][8];

                        booksArray[w][0] = booksArray[q][0];
                        booksArray[w][1] = booksArray[q][1];
                        booksArray[w][2] = booksArray[q][2];
                        booksArray[w][3] = booksArray[q][3];
                        booksArray[w][4] = booksArray[q][4];
                        booksArray[w][5] = booksArray[q][5];
                        booksArray[w][6] = booksArray[q][6];
                        booksArray[w][7] = booksArray[q][7];
                        booksArray[w][8] = booksArray[q][8];


                        booksArray[q][0] = b[0];
                        booksArray[q][1] = b[1];
                        booksArray[q][2] = b[2];
                        booksArray[q][3] = b[3];
                        booksArray[q][4] = b[4];
                        booksArray[q][5] = b[5];
                        booksArray[q][6] = b[6];
                        booksArray[q][7] = b[7];
                        booksArray[q][8] = b[8];


                    }


                }

            }



            // Each sorted row becomes a map in mBook; BUTTON starts at 0, so no row shows as
            // playing.
            for (int q = 0; q < i; q++) {

                hm = new HashMap<String, Object>();
                hm.put(TITLE, booksArray[q][1]);
                hm.put(AUTHOR, booksArray[q][0]);
                hm.put(PACK, booksArray[q][2]); // кладем в hashmap пакет книги для дальнейшего использования
                hm.put(READER, booksArray[q][4]);

                hm.put(ZHANR, booksArray[q][5]);
                hm.put(TIME, booksArray[q][6]);
                hm.put(FRAG, booksArray[q][7]);
                hm.put(BUTTON, 0);
                hm.put(CONTENT, booksArray[q][8]);
                if (listFavoritesBookPackNames.contains(booksArray[q][2])) { //если пакет книги в списке избранных – ей присваивается соответствующий знак
                    hm.put(FAVORITES, R.drawable.ic_favorite_black);
                } else {
                    hm.put(FAVORITES, R.drawable.ic_favorite_border); //иначе другой знак
                }
                if (listAppsPackNames.contains(booksArray[q][2])) { //если пакет книги в списке установленных – ей присваивается соответствующий знак
                    hm.put(ICON, R.drawable.ic_sd);
                } else {
                    hm.put(ICON, R.drawable.ic_shop); //иначе другой знак
                }

                hm.put(PIC, booksArray[q][3]); //ссылка на обложку

                // A package in both lists gets the new-book ribbon, because that test runs first;
                // "0" leaves the ribbon empty.
                if (listNewBookPackNames.contains(booksArray[q][2])) { //если пакет книги в списке новых, то нужно отметить ее соответствующим значком
                    hm.put(RIBBON, R.drawable.newbook);
                } else if (listActionPackNames.contains(booksArray[q][2])) { //если пакет книги в списке акций, то нужно отметить ее соответствующим значком
                    hm.put(RIBBON, R.drawable.action);
                } else
                    hm.put(RIBBON, "0");


                // A fragment value containing "nodata" hides the play label and icon, and playFrag
                // ignores taps on such rows.
                if (booksArray[q][7].contains("nodata")) {
                    hm.put(VISIBLETEXTFRAG, "");
                    hm.put(VISILEBUTTON, "0");
                } else {
                    hm.put(VISIBLETEXTFRAG, getString(R.string.playfrag));
                    hm.put(VISILEBUTTON, R.drawable.ic_play_circle);
                }

                // The same marker for the description: with "0" here, the expand icon is empty and
                // getView hides the expand button.
                if (booksArray[q][8].contains("nodata")) {
                    hm.put(CONTENTBUTTON, "0");
                } else {
                    hm.put(CONTENTBUTTON, R.drawable.ic_expand_more);
                }

                mBook.add(hm);//добавляет к числу книг текущей категории новую книгу


            }


            // Keys and view ids pair up by position; MyUILSimpleAdapter binds rows itself in
            // getView, so these arrays only feed the SimpleAdapter constructor.
            String from[] = {TITLE, AUTHOR, PIC, ICON, READER, RIBBON, ZHANR, TIME, VISIBLETEXTFRAG, VISILEBUTTON, CONTENTBUTTON, FAVORITES}; //кладет все в лист и отправляет в адаптер
            int to[] = {R.id.titlebook, R.id.titlebook2, R.id.iconbook, R.id.iconbook1, R.id.titlebookreader, R.id.ribbon, R.id.zhanr, R.id.time, R.id.playtext, R.id.play, R.id.buttondown, R.id.favorite};
            adapter = new MyUILSimpleAdapter(this, mBook, R.layout.list, from, to);
            listview.setAdapter(adapter);

        }
    }

    /**
     * Lists the books whose package is in the new-book list. The array is sized by that list and
     * filled from its last slot down, so the book nearest the end of the catalog comes first. With
     * three new packages and catalog order X, Y, Z, W where X, Z and W are new, X lands in slot 2,
     * Z in 1 and W in 0, shown as W, Z, X. With bSortByAlphabet the rows are then sorted by title.
     * The menu reruns this method, so mBook is rebuilt in place.
     */
    public void parserXMLTitlesAlphabet() throws XmlPullParserException, IOException {
        countBooks();
        int qq = listNewBookPackNames.size(); // размер массива – число книг в списке новинок

        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = parserFactory.newPullParser();
        try (InputStream is = new FileInputStream(file)) {
            parser.setInput(new InputStreamReader(is));

            // массив заполняется с конца, чтобы последние в каталоге новинки шли первыми
            int q = qq - 1;
            String[][] booksArray = new String[qq][9];

            // цикл до конца документа
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {




                    // если начался тэг book
                    if (parser.getName().equals("book")) {// то читаем его атрибуты

                        // The book's package, attribute 4, must be in the new-book list; each
                        // match takes the next slot downward.
                        if (listNewBookPackNames.contains(parser.getAttributeValue(4))) {


                            booksArray[q][0] = parser.getAttributeValue(0);//Автор
                            booksArray[q][1] = parser.getAttributeValue(1);//Название
                            booksArray[q][2] = parser.getAttributeValue(4);//Пакет
                            booksArray[q][4] = parser.getAttributeValue(3);//Чтец
                            booksArray[q][3] = parser.getAttributeValue(5);//картинка
                            booksArray[q][5] = parser.getAttributeValue(2);//Жанр
                            booksArray[q][6] = parser.getAttributeValue(6);//Время
                            booksArray[q][7] = parser.getAttributeValue(7);//Фрагмент

                            if (parser.getAttributeCount() > 8) //описание есть не у всех книг
                                booksArray[q][8] = parser.getAttributeValue(8);//Описание
                            else booksArray[q][8] = "nodata";
                            q--;

                        }
                    }
                }
                parser.next();// едем дальше

            }
            if (bSortByAlphabet == true) // если сортировка по алфавиту, то массив сортируется по названию, иначе остается в порядке каталога
            {
                String[] b = new String[9];
                // The same exchange sort as in parserXMLTitles, run over all qq slots.
                for (int n = 0; n < qq;n++)
                {
                    for (int nn = n + 1; nn < qq;nn++)
                    {

                        if(booksArray[nn][1].compareTo(booksArray[n][1]) < 0)
                        {

                            b[0] = booksArray[nn][0];
                            b[1] = booksArray[nn][1];
                            b[2] = booksArray[nn][2];
                            b[3] = booksArray[nn][3];
                            b[4] = booksArray[nn][4];
                            b[5] = booksArray[nn][5];
                            b[6] = booksArray[nn][6];
                            b[7] = booksArray[nn][7];
                            b[8] = booksArray[nn][8];

                            booksArray[nn][0] = booksArray[n][0];
                            booksArray[nn][1] = booksArray[n][1];
                            booksArray[nn][2] = booksArray[n][2];
                            booksArray[nn][3] = booksArray[n][3];
                            booksArray[nn][4] = booksArray[n][4];
                            booksArray[nn][5] = booksArray[n][5];
                            booksArray[nn][6] = booksArray[n][6];
                            booksArray[nn][7] = booksArray[n][7];
                            booksArray[nn][8] = booksArray[n][8];

                            booksArray[n][0] = b[0];
                            booksArray[n][1] = b[1];
                            booksArray[n][2] = b[2];
                            booksArray[n][3] = b[3];
                            booksArray[n][4] = b[4];
                            booksArray[n][5] = b[5];
                            booksArray[n][6] = b[6];
                            booksArray[n][7] = b[7];
                            booksArray[n][8] = b[8];
                        }
                    }

                }

            }

            // Cleared because this method is rerun from the menu on the same mBook. parserXMLTitles
            // and parserXMLSearchAlphabet run only from onCreate, while mBook is still empty. No
            // rebuilt row is playing, so the remembered row goes back to 0 as well.
            mBook.clear(); // очистка списка перед заполнением
            id = 0;

            // The same row mapping as in parserXMLTitles; every row here is in the new-book list,
            // so each one gets the new-book ribbon.
            for (int i = 0; i < qq; i++) {
                hm = new HashMap<String, Object>();
                hm.put(TITLE, booksArray[i][1]);
                hm.put(AUTHOR, booksArray[i][0]);
                hm.put(PACK, booksArray[i][2]);// кладем в hashmap пакет книги для дальнейшего использования
                hm.put(READER, booksArray[i][4]);
                hm.put(ZHANR, booksArray[i][5]);
                hm.put(TIME, booksArray[i][6]);
                hm.put(FRAG, booksArray[i][7]);
                hm.put(BUTTON, 0);
                hm.put(CONTENT, booksArray[i][8]);
                if (listFavoritesBookPackNames.contains(booksArray[i][2])) { //если пакет книги в списке избранных – ей присваивается соответствующий знак
                    hm.put(FAVORITES, R.drawable.ic_favorite_black);
                } else {
                    hm.put(FAVORITES, R.drawable.ic_favorite_border); //иначе другой знак
                }
                if (listAppsPackNames.contains(booksArray[i][2])) { //если пакет книги в списке установленных – ей присваивается соответствующий знак
                    hm.put(ICON, R.drawable.ic_sd);
                } else {
                    hm.put(ICON, R.drawable.ic_shop); //иначе другой знак
                }

                hm.put(PIC, booksArray[i][3]);

                if (listNewBookPackNames.contains(booksArray[i][2])) { //если пакет книги в списке новых, то нужно отметить ее соответствующим значком
                    hm.put(RIBBON, R.drawable.newbook);
                } else if (listActionPackNames.contains(booksArray[i][2])) { //если пакет книги в списке акций, то нужно отметить ее соответствующим значком
                    hm.put(RIBBON, R.drawable.action);
                } else
                    hm.put(RIBBON, "0");


                if (booksArray[i][7].contains("nodata")) {
                    hm.put(VISIBLETEXTFRAG, "");
                    hm.put(VISILEBUTTON, "0");
                } else {
                    hm.put(VISIBLETEXTFRAG, getString(R.string.playfrag));
                    hm.put(VISILEBUTTON, R.drawable.ic_play_circle);
                }

                if (booksArray[i][8].contains("nodata")) {
                    hm.put(CONTENTBUTTON, "0");
                } else {
                    hm.put(CONTENTBUTTON, R.drawable.ic_expand_more);
                }


                mBook.add(hm);


            }
            String from[] = {TITLE, AUTHOR, PIC, ICON, READER, RIBBON, ZHANR, TIME, VISIBLETEXTFRAG, VISILEBUTTON, CONTENTBUTTON, FAVORITES}; //кладет все в лист и отправляет в адаптер
            int to[] = {R.id.titlebook, R.id.titlebook2, R.id.iconbook, R.id.iconbook1, R.id.titlebookreader, R.id.ribbon, R.id.zhanr, R.id.time, R.id.playtext, R.id.play, R.id.buttondown, R.id.favorite};
            // A new adapter over the same mBook is set on the ListView on each run.
            adapter = new titleactivity.MyUILSimpleAdapter(this, mBook, R.layout.list, from, to);

            listview.setAdapter(adapter);
            adapter.notifyDataSetChanged();

        }

    }

    /**
     * Lists installed books when bFilterMyCard is true and favorites otherwise, in title order.
     * The array is sized by countMyBooks, a catalog pass counting books whose package is
     * installed, or by getFavorites, which reloads the favorites table and returns its row count.
     * Rows are filled forward in catalog order and then sorted, and mBook is rebuilt in place
     * because the menu reruns this method.
     */
    public void parserXMLMyAlphabet() throws XmlPullParserException, IOException {


        // размер массива – число установленных книг либо число книг в избранном
        int qq = 0;
        String[][] booksArray = new String[qq][9];
        ArrayList<String> listPackNames = new ArrayList<String>();
        // listPackNames points at the chosen shared list and is only read below.
        if (bFilterMyCard == true) {
            qq = countMyBooks();

            booksArray = new String[qq][9];
            listPackNames = listAppsPackNames;

        } else {
            // Reloading here means hearts added or removed on this screen are counted when the
            // list switches to favorites.
            qq = getFavorites();
            booksArray = new String[qq][9];
            listPackNames = listFavoritesBookPackNames;
        }


        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = parserFactory.newPullParser();
        try (InputStream is = new FileInputStream(file)) {
            parser.setInput(new InputStreamReader(is));

            // цикл до конца документа
            int q = 0;
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {

                    // если начался тэг book
                    if (parser.getName().equals("book")) {// то читаем его атрибуты

                        // A book is kept when its package, attribute 4, is in the chosen list.
                        if (listPackNames.contains(parser.getAttributeValue(4))) {
                            booksArray[q][0] = parser.getAttributeValue(0);//Автор
                            booksArray[q][1] = parser.getAttributeValue(1);//Название
                            booksArray[q][2] = parser.getAttributeValue(4);//Пакет
                            booksArray[q][4] = parser.getAttributeValue(3);//Чтец
                            booksArray[q][3] = parser.getAttributeValue(5);//картинка
                            booksArray[q][5] = parser.getAttributeValue(2);//Жанр
                            booksArray[q][6] = parser.getAttributeValue(6);//Время
                            booksArray[q][7] = parser.getAttributeValue(7);//Фрагмент

                            if (parser.getAttributeCount() > 8) //описание есть не у всех книг
                                booksArray[q][8] = parser.getAttributeValue(8);//Описание
                            else booksArray[q][8] = "nodata";
                            q++;

                        }
                    }
                }

                parser.next();// едем дальше

            }

            String[] b = new String[9];// сортировка по названию (обменом)
            // The same exchange sort as in parserXMLTitles, run over the q rows filled.
            for (int n = 0; n < q; n++) {
                for (int nn = n + 1; nn < q; nn++) {

                    if (booksArray[nn][1].compareTo(booksArray[n][1]) < 0) {

                        b[0] = booksArray[nn][0];
                        b[1] = booksArray[nn][1];
                        b[2] = booksArray[nn][2];
                        b[3] = booksArray[nn][3];
                        b[4] = booksArray[nn][4];
                        b[5] = booksArray[nn][5];
                        b[6] = booksArray[nn][6];
                        b[7] = booksArray[nn][7];
                        b[8] = booksArray[nn][8];

                        booksArray[nn][0] = booksArray[n][0];
                        booksArray[nn][1] = booksArray[n][1];
                        booksArray[nn][2] = booksArray[n][2];
                        booksArray[nn][3] = booksArray[n][3];
                        booksArray[nn][4] = booksArray[n][4];
                        booksArray[nn][5] = booksArray[n][5];
                        booksArray[nn][6] = booksArray[n][6];
                        booksArray[nn][7] = booksArray[n][7];
                        booksArray[nn][8] = booksArray[n][8];

                        booksArray[n][0] = b[0];
                        booksArray[n][1] = b[1];
                        booksArray[n][2] = b[2];
                        booksArray[n][3] = b[3];
                        booksArray[n][4] = b[4];
                        booksArray[n][5] = b[5];
                        booksArray[n][6] = b[6];
                        booksArray[n][7] = b[7];
                        booksArray[n][8] = b[8];
                    }
                }

            }


            // Cleared because this method is rerun from the menu on the same mBook. No rebuilt row
            // is playing, and the list may be shorter, so the remembered row goes back to 0 as
            // well.
            mBook.clear(); // очистка списка перед заполнением
            id = 0;

            // The same row mapping as in parserXMLTitles.
            for (int i = 0; i < q; i++) {
                hm = new HashMap<String, Object>();
                hm.put(TITLE, booksArray[i][1]);
                hm.put(AUTHOR, booksArray[i][0]);
                hm.put(PACK, booksArray[i][2]);// кладем в hashmap пакет книги для дальнейшего использования
                hm.put(READER, booksArray[i][4]);
                hm.put(ZHANR, booksArray[i][5]);
                hm.put(TIME, booksArray[i][6]);
                hm.put(FRAG, booksArray[i][7]);
                hm.put(BUTTON, 0);
                hm.put(CONTENT, booksArray[i][8]);
                if (listFavoritesBookPackNames.contains(booksArray[i][2])) { //если пакет книги в списке избранных – ей присваивается соответствующий знак
                    hm.put(FAVORITES, R.drawable.ic_favorite_black);
                } else {
                    hm.put(FAVORITES, R.drawable.ic_favorite_border); //иначе другой знак
                }
                if (listAppsPackNames.contains(booksArray[i][2])) { //если пакет книги в списке установленных – ей присваивается соответствующий знак
                    hm.put(ICON, R.drawable.ic_sd);
                } else {
                    hm.put(ICON, R.drawable.ic_shop); //иначе другой знак
                }


                hm.put(PIC, booksArray[i][3]);

                if (listNewBookPackNames.contains(booksArray[i][2])) { //если пакет книги в списке новых, то нужно отметить ее соответствующим значком
                    hm.put(RIBBON, R.drawable.newbook);
                } else if (listActionPackNames.contains(booksArray[i][2])) { //если пакет книги в списке акций, то нужно отметить ее соответствующим значком
                    hm.put(RIBBON, R.drawable.action);
                } else
                    hm.put(RIBBON, "0");


                if (booksArray[i][7].contains("nodata")) {
                    hm.put(VISIBLETEXTFRAG, "");
                    hm.put(VISILEBUTTON, "0");
                } else {
                    hm.put(VISIBLETEXTFRAG, getString(R.string.playfrag));
                    hm.put(VISILEBUTTON, R.drawable.ic_play_circle);
                }

                if (booksArray[i][8].contains("nodata")) {
                    hm.put(CONTENTBUTTON, "0");
                } else {
                    hm.put(CONTENTBUTTON, R.drawable.ic_expand_more);
                }


                mBook.add(hm);


            }
            String from[] = {TITLE, AUTHOR, PIC, ICON, READER, RIBBON, ZHANR, TIME, VISIBLETEXTFRAG, VISILEBUTTON, CONTENTBUTTON, FAVORITES}; //кладет все в лист и отправляет в адаптер
            int to[] = {R.id.titlebook, R.id.titlebook2, R.id.iconbook, R.id.iconbook1, R.id.titlebookreader, R.id.ribbon, R.id.zhanr, R.id.time, R.id.playtext, R.id.play, R.id.buttondown, R.id.favorite};
            adapter = new titleactivity.MyUILSimpleAdapter(this, mBook, R.layout.list, from, to);

            listview.setAdapter(adapter);
            adapter.notifyDataSetChanged();

        }

    }



    /**
     * Lists books whose author (attribute 0), title (attribute 1) or description (attribute 8)
     * contains stringpreds once the attribute is lowercased, sorted by title, and appends them to
     * mBook.
     */
    public void parserXMLSearchAlphabet(int openwrite, int columnNomer, String stringpreds) throws XmlPullParserException, IOException {

        int i = 0;
        // поиск идет по автору, названию и описанию
        String[][] booksArray = new String[countSearchOtborBooks(openwrite, 0, stringpreds) + countSearchOtborBooks(openwrite, 1, stringpreds) + countSearchOtborBooks(openwrite, 8, stringpreds)][9];

        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = parserFactory.newPullParser();
        try (InputStream is = new FileInputStream(file)) {
            parser.setInput(new InputStreamReader(is));

            // цикл до конца документа
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {

                    // если начался тэг book
                    if (parser.getName().equals("book")) {// то читаем его атрибуты

                        // The attribute is lowercased with the default locale, as onCreate did for
                        // the term; the description is tested only when a ninth attribute exists,
                        // the same guard that countSearchOtborBooks uses.
                        if (parser.getAttributeValue(0).toLowerCase(Locale.getDefault()).contains(stringpreds) || parser.getAttributeValue(1).toLowerCase(Locale.getDefault()).contains(stringpreds) || (parser.getAttributeCount() > 8 && parser.getAttributeValue(8).toLowerCase(Locale.getDefault()).contains(stringpreds))) {

                            booksArray[i][0] = parser.getAttributeValue(0);//Автор
                            booksArray[i][1] = parser.getAttributeValue(1);//Название
                            booksArray[i][2] = parser.getAttributeValue(4);//Пакет
                            booksArray[i][4] = parser.getAttributeValue(3);//Чтец
                            booksArray[i][3] = parser.getAttributeValue(5);//картинка
                            booksArray[i][5] = parser.getAttributeValue(2);//Жанр
                            booksArray[i][6] = parser.getAttributeValue(6);//Время
                            booksArray[i][7] = parser.getAttributeValue(7);//Фрагмент

                            if (parser.getAttributeCount() > 8) { //описание есть не у всех книг
                                booksArray[i][8] = parser.getAttributeValue(8);//Описание
                            } else booksArray[i][8] = "nodata";

                            i++;

                        }
                    }
                }

                parser.next();// едем дальше

            }


            String[] b = new String[9];// сортировка по названию (обменом)
            // The same exchange sort as in parserXMLTitles, run over the i rows found.
            for (int n = 0; n < i; n++) {
                for (int nn = n + 1; nn < i; nn++) {

                    if (booksArray[nn][1].compareTo(booksArray[n][1]) < 0) {

                        b[0] = booksArray[nn][0];
                        b[1] = booksArray[nn][1];
                        b[2] = booksArray[nn][2];
                        b[3] = booksArray[nn][3];
                        b[4] = booksArray[nn][4];
                        b[5] = booksArray[nn][5];
                        b[6] = booksArray[nn][6];
                        b[7] = booksArray[nn][7];
                        b[8] = booksArray[nn][8];

                        booksArray[nn][0] = booksArray[n][0];
                        booksArray[nn][1] = booksArray[n][1];
                        booksArray[nn][2] = booksArray[n][2];
                        booksArray[nn][3] = booksArray[n][3];
                        booksArray[nn][4] = booksArray[n][4];
                        booksArray[nn][5] = booksArray[n][5];
                        booksArray[nn][6] = booksArray[n][6];
                        booksArray[nn][7] = booksArray[n][7];
                        booksArray[nn][8] = booksArray[n][8];

                        booksArray[n][0] = b[0];
                        booksArray[n][1] = b[1];
                        booksArray[n][2] = b[2];
                        booksArray[n][3] = b[3];
                        booksArray[n][4] = b[4];
                        booksArray[n][5] = b[5];
                        booksArray[n][6] = b[6];
                        booksArray[n][7] = b[7];
                        booksArray[n][8] = b[8];
                    }
                }

            }



            // The same row mapping as in parserXMLTitles.
            for (int q = 0; q < i; q++) {

                hm = new HashMap<String, Object>();
                hm.put(TITLE, booksArray[q][1]);
                hm.put(AUTHOR, booksArray[q][0]);
                hm.put(PACK, booksArray[q][2]); // кладем в hashmap пакет книги для дальнейшего использования
                hm.put(READER, booksArray[q][4]);

                hm.put(ZHANR, booksArray[q][5]);
                hm.put(TIME, booksArray[q][6]);
                hm.put(FRAG, booksArray[q][7]);
                hm.put(BUTTON, 0);
                hm.put(CONTENT, booksArray[q][8]);
                if (listFavoritesBookPackNames.contains(booksArray[q][2])) { //если пакет книги в списке избранных – ей присваивается соответствующий знак
                    hm.put(FAVORITES, R.drawable.ic_favorite_black);
                } else {
                    hm.put(FAVORITES, R.drawable.ic_favorite_border); //иначе другой знак
                }
                if (listAppsPackNames.contains(booksArray[q][2])) { //если пакет книги в списке установленных – ей присваивается соответствующий знак
                    hm.put(ICON, R.drawable.ic_sd);
                } else {
                    hm.put(ICON, R.drawable.ic_shop); //иначе другой знак
                }


                hm.put(PIC, booksArray[q][3]); //ссылка на обложку

                if (listNewBookPackNames.contains(booksArray[q][2])) { //если пакет книги в списке новых, то нужно отметить ее соответствующим значком
                    hm.put(RIBBON, R.drawable.newbook);
                } else if (listActionPackNames.contains(booksArray[q][2])) { //если пакет книги в списке акций, то нужно отметить ее соответствующим значком
                    hm.put(RIBBON, R.drawable.action);
                } else
                    hm.put(RIBBON, "0");


                if (booksArray[q][7].contains("nodata")) {
                    hm.put(VISIBLETEXTFRAG, "");
                    hm.put(VISILEBUTTON, "0");
                } else {
                    hm.put(VISIBLETEXTFRAG, getString(R.string.playfrag));
                    hm.put(VISILEBUTTON, R.drawable.ic_play_circle);
                }

                if (booksArray[q][8].contains("nodata")) {
                    hm.put(CONTENTBUTTON, "0");
                } else {
                    hm.put(CONTENTBUTTON, R.drawable.ic_expand_more);
                }

                mBook.add(hm);//добавляет к числу книг текущей категории новую книгу


            }


            String from[] = {TITLE, AUTHOR, PIC, ICON, READER, RIBBON, ZHANR, TIME, VISIBLETEXTFRAG, VISILEBUTTON, CONTENTBUTTON, FAVORITES}; //кладет все в лист и отправляет в адаптер
            int to[] = {R.id.titlebook, R.id.titlebook2, R.id.iconbook, R.id.iconbook1, R.id.titlebookreader, R.id.ribbon, R.id.zhanr, R.id.time, R.id.playtext, R.id.play, R.id.buttondown, R.id.favorite};
            adapter = new titleactivity.MyUILSimpleAdapter(this, mBook, R.layout.list, from, to);

            // No notifyDataSetChanged here: the new adapter reports its rows to the ListView when
            // it is set.
            listview.setAdapter(adapter);

        }


    }


    /**
     * Counts every book element in the catalog in one pass.
     */
    public int countBooks() throws XmlPullParserException, FileNotFoundException, IOException {///метод подсчета всех книг в каталоге

        int i = 0;
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = parserFactory.newPullParser();
        // try-with-resources closes the stream even when parsing throws, and the exception still
        // reaches the caller.
        try (InputStream is = new FileInputStream(file)) {
            parser.setInput(new InputStreamReader(is));

            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("book")) {

                        i++;


                    }
                }
                parser.next();
            }
            return i;
        }
    }

    /**
     * Counts books whose package, attribute 4, is among the installed packages, so
     * listAppsPackNames must be loaded first, as onCreate does. Each matching book counts once,
     * matching the rows parserXMLMyAlphabet fills with the same test.
     */
    public int countMyBooks() throws XmlPullParserException, FileNotFoundException, IOException {///метод подсчета всех установленных книг в моих книгах

        int i = 0;
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = parserFactory.newPullParser();
        try (InputStream is = new FileInputStream(file)) {
            parser.setInput(new InputStreamReader(is));

            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("book")) {
                        if (listAppsPackNames.contains(parser.getAttributeValue(4)))

                            i++;


                    }
                }
                parser.next();
            }
            return i;
        }
    }

    /**
     * Counts books whose attribute columnNomer contains stringpreds, using the same case-sensitive
     * test as parserXMLTitles so the array it sizes holds every match.
     */
    public int countOtborBooks(int openwrite, int columnNomer, String stringpreds) throws XmlPullParserException, FileNotFoundException, IOException {///метод подсчета книг в каталоге при отборе по автору, жанру и чтецу


        int i = 0;
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = parserFactory.newPullParser();
        try (InputStream is = new FileInputStream(file)) {
            parser.setInput(new InputStreamReader(is));

            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("book")) {
                        if (parser.getAttributeValue(columnNomer).contains(stringpreds))

                            i++;

                    }
                }
                parser.next();
            }
            return i;
        }
    }

    /**
     * Like countOtborBooks, but the attribute is lowercased with the default locale, and books
     * without an attribute at that index are skipped, so index 8 counts only books that have a
     * description. For the term "sea", a book whose description holds "Sea" counts 1.
     */
    public int countSearchOtborBooks(int openwrite, int columnNomer, String stringpreds) throws XmlPullParserException, FileNotFoundException, IOException {///метод подсчета книг в каталоге, у которых в указанном атрибуте есть строка поиска

        int i = 0;
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = parserFactory.newPullParser();
        try (InputStream is = new FileInputStream(file)) {
            parser.setInput(new InputStreamReader(is));

            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("book")) {


                        if (parser.getAttributeCount() > columnNomer) {
                            if (parser.getAttributeValue(columnNomer).toLowerCase(Locale.getDefault()).contains(stringpreds)) {
                                i++;
                            }
                        }

                    }
                }
                parser.next();
            }
            return i;
        }
    }

    /**
     * Collects the package name of every installed application; rows are matched against it by
     * package to tell installed books from store books.
     */
    public void getAllApps() {
        appsList = pm.getInstalledApplications(0);
        listAppsPackNames = new ArrayList<String>();
        for (int i = 0; i < appsList.size(); i++)
            listAppsPackNames.add(appsList.get(i).packageName);
    }  //выбирает пакеты всех установленных приложений

    /**
     * Collects every attribute value of every action element as a package name, whatever the
     * attribute is called, and several action elements add to one list. An action element with
     * attributes a="p1" and b="p2" adds p1 and p2. The list starts empty on each call.
     */
    public void actionParser() throws XmlPullParserException, FileNotFoundException, IOException {
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = parserFactory.newPullParser();
        try (InputStream is = new FileInputStream(file)) {
            parser.setInput(new InputStreamReader(is));
            int attcount;
            listActionPackNames = new ArrayList<String>();
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {

                    if (parser.getName().equals("action")) {
                        attcount = parser.getAttributeCount();
                        for (int q = 0; q < attcount; q++) {
                            listActionPackNames.add(parser.getAttributeValue(q));
                        }
                    }
                }
                parser.next();

            }
        }

    } // парсер списка всех акций

    /**
     * Works like actionParser for newbook elements. The list keeps document order, and its size
     * sets the number of rows in parserXMLTitlesAlphabet, one per entry.
     */
    public void newBookParser() throws XmlPullParserException, FileNotFoundException, IOException {
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = parserFactory.newPullParser();
        try (InputStream is = new FileInputStream(file)) {
            parser.setInput(new InputStreamReader(is));
            int attcount;
            listNewBookPackNames = new ArrayList<String>();
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {

                    if (parser.getName().equals("newbook")) {
                        attcount = parser.getAttributeCount();
                        for (int q = 0; q < attcount; q++) {
                            listNewBookPackNames.add(parser.getAttributeValue(q));
                        }
                    }
                }
                parser.next();

            }
        }
    } // парсер списка всех новинок

    /**
     * Returns true only when there is an active network that is connected; otherwise it shows the
     * needconnection toast itself before returning false.
     */
    public boolean isOnline() { // проверяет,подключен ли интернет
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        giveMeInternet();
        return false;
    }

    public void giveMeInternet() {
        Toast.makeText(this, R.string.needconnection, Toast.LENGTH_LONG).show();
    }

    public void checkInternet() {
        Toast.makeText(this, R.string.checkinternet, Toast.LENGTH_LONG).show();
    }

    public void waitInternet() {
        Toast.makeText(this, R.string.waitconnection, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a fresh dialog on each call and keeps it in waitWindow, replacing any earlier
     * reference.
     */
    public void showWait() {
        waitWindow = new Dialog(this);
        waitWindow.setTitle(R.string.processing);
        waitWindow.setContentView(R.layout.waitlayout);
        TextView textView = waitWindow.findViewById(R.id.waittext);
        textView.setText(getString(R.string.wait));
        waitWindow.show();
    }

    /**
     * Same toggle as playFrag, but each changed row gets a new map copied from the old one, and the
     * list is redrawn with invalidateViews.
     */
    public void playFrag2(View v) {
        if (isOnline()) {


            // id1 keeps the previously pressed row, so it can be reset when a different row is
            // pressed.
            int id1 = id;
            View vwParentRow = (View) v.getParent(); // строка списка – родитель родителя кнопки
            vwParentRow = (View) vwParentRow.getParent();
            ListView ls = (ListView) vwParentRow.getParent();// этот метод дает ссылку на листвью

            id = ls.getPositionForView(vwParentRow);// здесь мы приравниваем id к позиции кадра, где была нажата кнопка.
            if (mBook.get(id).get(FRAG).toString().contains("nodata")) {
                id = id1;
            } else {


                if (id == id1) {

                    // A copy is built and set in place of the old map, so the old map object
                    // itself is left unchanged.
                    hm = new HashMap<String, Object>();
                    hm.putAll(mBook.get(id));


                    if (mBook.get(id).get(BUTTON).toString().contains("0")) {
                        hm.put(VISILEBUTTON, R.drawable.ic_pause_circle);
                        hm.put(BUTTON, 1);
                    } else {
                        hm.put(BUTTON, 0);
                        hm.put(VISILEBUTTON, R.drawable.ic_play_circle);
                    }

                    mBook.set(id, hm);

                } else {
                    if (!mBook.get(id1).get(FRAG).toString().contains("nodata")) {
                        hm = new HashMap<String, Object>();
                        hm.putAll(mBook.get(id1));

                        hm.put(VISILEBUTTON, R.drawable.ic_play_circle);
                        hm.put(BUTTON, 0);

                        mBook.set(id1, hm);
                    }
                    hm = new HashMap<String, Object>();
                    hm.putAll(mBook.get(id));

                    hm.put(VISILEBUTTON, R.drawable.ic_pause_circle);
                    hm.put(BUTTON, 1);

                    mBook.set(id, hm);

                }


                // invalidateViews redraws the visible rows from the new maps without notifying the
                // adapter.
                ls.invalidateViews();

                String fragPath = mBook.get(id).get(FRAG).toString();

                if (mBook.get(id).get(BUTTON).toString().contains("1")) {

                    Intent intent = new Intent(this, PlayDemo.class);
                    intent.putExtra("path", fragPath);
                    startService(intent);

                } else {

                    stopService(new Intent(getApplicationContext(), PlayDemo.class));

                }


            }
        }

    }

    /**
     * Toggles fragment playback for the pressed row, and the previously pressed row is reset. The
     * row is found by walking up from the button: its parent's parent is the row, whose parent is
     * the ListView, and getPositionForView gives the mBook index. Starting from id 0, pressing row
     * 3 sets row 3 to the pause icon and BUTTON 1 and starts PlayDemo with its fragment path.
     * Pressing row 3 again flips it back and stops the service; pressing row 5 instead resets row
     * 3 and starts row 5. Nothing happens when offline.
     */
    public void playFrag(View v) {
        if (isOnline()) {


            int id1 = id;
            View vwParentRow = (View) v.getParent(); // строка списка – родитель родителя кнопки
            vwParentRow = (View) vwParentRow.getParent();
            ListView ls = (ListView) vwParentRow.getParent();// этот метод дает ссылку на листвью

            id = ls.getPositionForView(vwParentRow);// здесь мы приравниваем id к позиции кадра, где была нажата кнопка.
            // A row without a fragment is ignored, and id goes back to the last pressed row so the
            // next comparison still uses that row.
            if (mBook.get(id).get(FRAG).toString().contains("nodata")) {
                id = id1;
            } else {


                if (id == id1) {


                    // BUTTON holds the Integer 0 or 1, so text containing "0" means the row is
                    // stopped.
                    if (mBook.get(id).get(BUTTON).toString().contains("0")) {

                        // The map in mBook is changed in place; the set call below puts back the
                        // same object.
                        hm = mBook.get(id);

                        hm.put(VISILEBUTTON, R.drawable.ic_pause_circle);
                        hm.put(BUTTON, 1);

                    } else {
                        hm = mBook.get(id);
                        hm.put(BUTTON, 0);
                        hm.put(VISILEBUTTON, R.drawable.ic_play_circle);
                    }

                    mBook.set(id, hm);

                } else {
                    // The previous row is reset only if it has a fragment, since a row without one
                    // never shows a play icon.
                    if (!mBook.get(id1).get(FRAG).toString().contains("nodata")) {
                        hm = mBook.get(id1);
                        hm.put(BUTTON, 0);
                        hm.put(VISILEBUTTON, R.drawable.ic_play_circle);
                        mBook.set(id1, hm);
                    }
                    hm = mBook.get(id);

                    hm.put(BUTTON, 1);
                    hm.put(VISILEBUTTON, R.drawable.ic_pause_circle);

                    mBook.set(id, hm);

                }


                // Redraws the rows from the changed maps; getView sets the play icon from
                // VISILEBUTTON.
                adapter.notifyDataSetChanged();

                String fragPath = mBook.get(id).get(FRAG).toString();

                // BUTTON now 1 means this press started playback, and the service gets the
                // fragment link as the "path" extra; otherwise this press stopped the row and the
                // service is stopped.
                if (mBook.get(id).get(BUTTON).toString().contains("1")) {

                    Intent intent = new Intent(this, PlayDemo.class);
                    intent.putExtra("path", fragPath);
                    startService(intent);

                } else {

                    stopService(new Intent(getApplicationContext(), PlayDemo.class));

                }


            }
        }

    }

    /**
     * Opens or closes the description of the pressed row, found as in playFrag, and keeps the
     * state in the row's CONTENTBUTTON value. That value matters because row views are recycled:
     * getView shows the expand layout only when CONTENTBUTTON equals ic_expand_less, so after
     * notifyDataSetChanged each row's open state follows its map rather than the reused view. Rows
     * whose description is "nodata" are ignored.
     */
    public void expdandCard(View v) {

        View vwParentRow = (View) v.getParent(); // строка списка – родитель родителя кнопки
        vwParentRow = (View) vwParentRow.getParent();
        ListView ls = (ListView) vwParentRow.getParent();// этот метод дает ссылку на листвью

        id2 = ls.getPositionForView(vwParentRow);// приравниваем id к позиции кадра, где была нажата кнопка.
        if (!mBook.get(id2).get(CONTENT).toString().contains("nodata")) {

            CardView card = vwParentRow.findViewById(R.id.card);
            RelativeLayout textExtndLayout = vwParentRow.findViewById(R.id.expandlayout);


            if (textExtndLayout.getVisibility() == View.GONE) {
                // Animates the card's layout change as the description appears; closing is not
                // animated.
                TransitionManager.beginDelayedTransition(card, new AutoTransition());
                textExtndLayout.setVisibility(View.VISIBLE);
                hm = mBook.get(id2);
                hm.put(CONTENTBUTTON, R.drawable.ic_expand_less);
                mBook.set(id2, hm);
                adapter.notifyDataSetChanged();
            } else {
                textExtndLayout.setVisibility(View.GONE);
                hm = mBook.get(id2);
                hm.put(CONTENTBUTTON, R.drawable.ic_expand_more);
                mBook.set(id2, hm);
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Inserts one row holding the package name into myfavorites, then closes the database.
     */
    public void addFavorites(String BookName) { //добавление книги в избранное в БД
        ContentValues cv = new ContentValues();

        db = dbFavorites.getWritableDatabase();
        cv.put("BOOK", BookName);
        db.insert("myfavorites", null, cv);
        db.close();
    }

    /**
     * Deletes every row whose BOOK equals the package name.
     */
    public void delFavorites(String BookName) { // удаление книги из избранного в БД
        db = dbFavorites.getWritableDatabase();
        db.delete("myfavorites", "BOOK = ?", new String[]{BookName});
        db.close();
    }

    /**
     * Adds or removes the pressed row's book in favorites, chosen by the in-memory favorites list,
     * and swaps the row's heart icon. getFavorites then reloads that list from the table, so the
     * next tap decides from the new state. In favorites mode the row stays shown until the list is
     * rebuilt from the menu.
     */
    public void addordelFavorites(View v) {
        View vwParentRow = (View) v.getParent(); // строка списка – родитель родителя кнопки
        vwParentRow = (View) vwParentRow.getParent();
        ListView ls = (ListView) vwParentRow.getParent();
        int position = ls.getPositionForView(vwParentRow);
        // The package name is the key stored in the favorites table.
        String BookName = mBook.get(position).get(PACK).toString();

        if (!listFavoritesBookPackNames.contains(BookName)) {
            addFavorites(BookName);
            hm = mBook.get(position);
            hm.put(FAVORITES, R.drawable.ic_favorite_black);
            mBook.set(position, hm);

        } else {
            delFavorites(BookName);
            hm = mBook.get(position);
            hm.put(FAVORITES, R.drawable.ic_favorite_border);
            mBook.set(position, hm);

        }


        getFavorites();// чтобы получить обновленный список какие книги в Избранном
        adapter.notifyDataSetChanged();

    }

    /**
     * Replaces listFavoritesBookPackNames with every BOOK value in the table, in query order, and
     * returns how many were read. An empty table gives an empty list and 0, because moveToFirst
     * fails and the loop never runs. The cursor is closed before the database.
     */
    private int getFavorites() { // получение списка книг из избранных в БД
        listFavoritesBookPackNames = new ArrayList<String>();
        Cursor c;
        db = dbFavorites.getWritableDatabase();
        String[] columns = new String[]{"BOOK"};
        c = db.query("myfavorites", columns, null, null, null, null, null);

        if (c.moveToFirst()) {

            do {
                listFavoritesBookPackNames.add(c.getString(c.getColumnIndex("BOOK")));
            } while (c.moveToNext());

        }
        c.close();


        db.close();
        return listFavoritesBookPackNames.size();
    }

    /**
     * Opens the tapped book. If its package is installed, its launch intent is started; if
     * getApplicationInfo throws NameNotFoundException, the book is not installed and, when online,
     * the store page for that package id opens through a market URI.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {// здесь происходит запуск установленной книги или переход в магазин за отсутствующей
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Intent market = new Intent(Intent.ACTION_VIEW);
            // The row position indexes mBook directly.
            String packageName = mBook.get(position).get(PACK).toString();
            try {

                // Called only for its exception, which marks the package as not installed.
                pm.getApplicationInfo(packageName, 0);
                Intent startapp = pm.getLaunchIntentForPackage(packageName);
                startActivity(startapp);
            } catch (PackageManager.NameNotFoundException e) {

                if (isOnline()) {
                    market.setData(Uri.parse("market://details?id=" + packageName));
                    startActivity(market);
                } else
                    giveMeInternet();

            }


        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the PlayDemo service started from the play buttons when the screen is destroyed.
        stopService(new Intent(getApplicationContext(), PlayDemo.class));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Only new books (mode 10) and my books (mode 20) get a menu, each with one extra always-shown
     * item, ids 101 and 111, which onOptionsItemSelected handles. The item shows the mode a tap
     * switches to: while new books are in catalog order it offers alphabetical sorting, and while
     * installed books are shown it offers favorites. setTitle replaces the literal title passed to
     * add at once.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (listMode == 10) {
            getMenuInflater().inflate(R.menu.menunewbookactivity, menu);
            sortbydata = menu.add(Menu.NONE, 101, 1, "сортировка");

            if (bSortByAlphabet == true) {
                sortbydata.setIcon(R.drawable.ic_sorttime);
                sortbydata.setTitle(R.string.sorttime);
            } else {
                sortbydata.setIcon(R.drawable.ic_sorta);
                sortbydata.setTitle(R.string.sortalph);
            }

            sortbydata.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (listMode == 20) {
            getMenuInflater().inflate(R.menu.menunewbookactivity, menu);
            sortbydata = menu.add(Menu.NONE, 111, 1, "сортировка");

            if (bFilterMyCard == true) {
                sortbydata.setIcon(R.drawable.ic_favorite_menu);
                sortbydata.setTitle(R.string.myfavorites);
            } else {
                sortbydata.setIcon(R.drawable.ic_sd_storage_menu);
                sortbydata.setTitle(R.string.mysdbooks);
            }

            sortbydata.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }



    /**
     * Handles the two toggle items and Up. Each toggle flips its flag, makes the item offer the
     * opposite mode, rebuilds the list through its builder, then stops PlayDemo, because the
     * rebuilt rows all start stopped and id is back at 0. sortbydata is set in
     * onCreateOptionsMenu, which creates the only items with these ids. Any other item returns
     * false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            case 101:
                try {
                    if (bSortByAlphabet == false) {
                        bSortByAlphabet = true;
                        sortbydata.setIcon(R.drawable.ic_sorttime);
                        sortbydata.setTitle(R.string.sorttime);
                    } else {
                        bSortByAlphabet = false;
                        sortbydata.setIcon(R.drawable.ic_sorta);
                        sortbydata.setTitle(R.string.sortalph);
                    }
                    parserXMLTitlesAlphabet();
                    stopService(new Intent(getApplicationContext(), PlayDemo.class));
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            case 111:
                try {
                    if (bFilterMyCard == false) {
                        bFilterMyCard = true;

                        sortbydata.setIcon(R.drawable.ic_favorite_menu);
                        sortbydata.setTitle(R.string.myfavorites);
                    } else {
                        bFilterMyCard = false;
                        sortbydata.setIcon(R.drawable.ic_sd_storage_menu);
                        sortbydata.setTitle(R.string.mysdbooks);
                    }
                    parserXMLMyAlphabet();
                    stopService(new Intent(getApplicationContext(), PlayDemo.class));
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            // Up leaves this screen the way a back press would.
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                return true;
        }
        return false;
    }


    /**
     * SQLite helper for the favorites database named "db", version 1; its one table stores a
     * package name per row in BOOK, with an autoincrement key.
     */
    class DBFavorites extends SQLiteOpenHelper {

        public DBFavorites(Context context) {
            // конструктор суперкласса
            super(context, "db", null, 1);
        }

        /**
         * Runs when the database is first created, making the table that addFavorites,
         * delFavorites and getFavorites use.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            //создание таблицы избранного
            db.execSQL("CREATE TABLE myfavorites(_id INTEGER PRIMARY KEY AUTOINCREMENT, BOOK text);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }



    /**
     * Row adapter that binds every view itself through a ViewHolder instead of SimpleAdapter's own
     * binding. It reads the same mBook list it was given, so changes made to row maps show after
     * notifyDataSetChanged.
     */
    public class MyUILSimpleAdapter extends SimpleAdapter {
        private LayoutInflater inflater;
        private int layout;
        private List<? extends Map<String, ?>> mBookData;


        /**
         * Keeps the layout id and the passed list reference for getView.
         */
        public MyUILSimpleAdapter(Context context, List<? extends Map<String, ?>> data,
                                  int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            layout = resource;
            mBookData = data;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Inflates a row only when no recycled view is given, and keeps its views in a ViewHolder
         * stored in the tag. A recycled view is fully rebound from the row's map, including button
         * icons and the open or closed description, so no state carries over from the row it
         * showed before.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(layout, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            // Empty or failed cover links show nopic through dIOBoptions.
            imageLoader.displayImage(mBookData.get(position).get(PIC).toString(), holder.IconBook, dIOBoptions);



            holder.textTitle.setText(mBookData.get(position).get(TITLE).toString());
            holder.textTitle1.setText(mBookData.get(position).get(AUTHOR).toString());
            holder.textReader.setText(mBookData.get(position).get(READER).toString());
            holder.textZhanr.setText(mBookData.get(position).get(ZHANR).toString());
            holder.textTime.setText(mBookData.get(position).get(TIME).toString());
            holder.textFrag.setText(mBookData.get(position).get(VISIBLETEXTFRAG).toString());
            holder.textContent.setText(mBookData.get(position).get(CONTENT).toString());
            // Icon keys hold either an Integer resource id or the string "0"; both print as digits
            // and parse back to an int passed as the resource id.
            holder.IconBook1.setImageResource(Integer.parseInt(mBookData.get(position).get(ICON).toString()));
            holder.IconRibbon.setImageResource(Integer.parseInt(mBookData.get(position).get(RIBBON).toString()));

            // The expand button shows only for rows that have a description.
            if (!mBookData.get(position).get(CONTENT).toString().contains("nodata")) {
                holder.ibDown.setVisibility(View.VISIBLE);
            } else {
                holder.ibDown.setVisibility(View.GONE);
            }
            holder.ibDown.setImageResource(Integer.parseInt(mBookData.get(position).get(CONTENTBUTTON).toString()));
            if (R.drawable.ic_expand_less == Integer.parseInt(mBookData.get(position).get(CONTENTBUTTON).toString())) {
                holder.rlExpand.setVisibility(View.VISIBLE);
            } else {
                holder.rlExpand.setVisibility(View.GONE);
            }

            holder.ibPlay.setImageResource(Integer.parseInt(mBookData.get(position).get(VISILEBUTTON).toString()));
            holder.ibFavorite.setImageResource(Integer.parseInt(mBookData.get(position).get(FAVORITES).toString()));


            return convertView;
        }
    }

    /**
     * Holds the row's view lookups so getView does them once per inflated row.
     */
    private class ViewHolder {
        final ImageView IconBook, IconBook1, IconAftor, IconReader, IconZhanr, IconTime, IconRibbon;
        final TextView textTitle, textTitle1, textReader, textZhanr, textFrag, textTime, textContent;
        final ImageButton ibPlay, ibDown, ibFavorite;

        final RelativeLayout rlExpand;

        ViewHolder(View view) {

            IconBook = view.findViewById(R.id.iconbook);
            IconBook1 = view.findViewById(R.id.iconbook1);
            IconAftor = view.findViewById(R.id.iconaftor);
            IconReader = view.findViewById(R.id.iconreader);
            IconZhanr = view.findViewById(R.id.iconzhanr);
            IconTime = view.findViewById(R.id.icontime);
            IconRibbon = view.findViewById(R.id.ribbon);

            textTitle = view.findViewById(R.id.titlebook);
            textTitle1 = view.findViewById(R.id.titlebook2);
            textReader = view.findViewById(R.id.titlebookreader);
            textZhanr = view.findViewById(R.id.zhanr);
            textFrag = view.findViewById(R.id.playtext);
            textTime = view.findViewById(R.id.time);
            textContent = view.findViewById(R.id.contenttext);

            ibPlay = view.findViewById(R.id.play);
            ibDown = view.findViewById(R.id.buttondown);
            ibFavorite = view.findViewById(R.id.favorite);
            rlExpand = view.findViewById(R.id.expandlayout);

        }

    }

    /**
     * Lets SimpleAdapter bind the mapped views through from and to, then loads the cover into the
     * iconbook view, caching that ImageView in the row's tag.
     */
    public class MyUILSimpleAdapter2 extends SimpleAdapter {


        public MyUILSimpleAdapter2(Context context, List<? extends Map<String, ?>> data,
                                   int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);


        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super binds the mapped views; a recycled row brings its ImageView in the tag, and a
            // new row has it looked up once.
            View view = super.getView(position, convertView, parent);
            ImageView imageView = (ImageView) view.getTag();
            if (imageView == null) {
                imageView = view.findViewById(R.id.iconbook);
                view.setTag(imageView);
            }

            // getItem returns the row's map from the data list; its PIC value is the cover link.
            String picSource = ((Map<String, Object>) getItem(position)).get(PIC).toString();
            imageLoader.displayImage(picSource, imageView, dIOBoptions);
            return view;


        }
    }

}
