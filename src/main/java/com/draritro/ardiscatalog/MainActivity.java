/*
 * Runs the catalog's start screen. It keeps a local catalog XML in the app's external files
 * directory. When that file is missing, or the remote zip reports an age newer than the file's
 * modification time, it downloads the zip through DownloadManager. While a download runs, the five
 * buttons are disabled and a wait dialog shows. The receiver br, registered per download, looks up
 * downLoadID; on success newfile unzips, deletes the zip, re-reads the banner and re-enables the
 * buttons. The banner image and a one-time new-book dialog both come from the same catalog file,
 * and the buttons and search open other screens.
 */
package com.draritro.ardiscatalog;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends AppCompatActivity {



	/**
	 * Disabled while no catalog is present or a download is pending, and enabled again after a
	 * successful unzip or after a failure that leaves a local catalog.
	 */
	Button			button1, button2, button3, button4, button5;

    ImageView		img;

    String          filePath, picsPath, dir;

    File            stFile, file, internetFile;

    Dialog          waitWindow;

    DownloadManager dl;
    /**
     * Holds the id returned by the latest enqueue; checkDownloadStatus and newfile act only on
     * that download, so a second enqueue replaces the one tracked.
     */
    Long            downLoadID;
    Long[]          downLoadIDMassive;

    final String    strPref_Download_ID = "PREF_DOWNLOAD_ID";

    ArrayList<String> list;

    SearchView      mSearchView;
    String          absPath;

	Animation		an, an2;

	ImageLoader 	imageBannerLoader;
	DisplayImageOptions dIOBoptions;

    File    picFile;
    String  sBannerurl;

    ArrayList<String> newBookParametrs;

    /**
     * The key newpackname stores the package of the last new book the user answered, which
     * findNewBook compares against.
     */
    SharedPreferences shPref;
    SharedPreferences.Editor editor;
    String sNewBookPackName;

    int             lSize;
    /**
     * Local catalog name under getExternalFilesDir(null); ParceXMLFindNew builds the same path
     * from its own literal, so both must change together. The zip name is the download's file in
     * the Downloads subdirectory, and sInetFile is the remote zip used both for the age check and
     * for the download.
     */
    String          fileName = "bookcatalog.xml";
    String          zipfileName = "bookcatalog.zip";
    String          sInetFile = "https://www.catalog.example/data/files/catalog/bookcatalog.zip";



	protected void onCreate(Bundle savedInstanceState) {

		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

		ActionBar actionBar=getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setLogo(R.drawable.ic_launcher);
		
        button1 = findViewById(R.id.ImageButton1);
        button2 = findViewById(R.id.ImageButton2);
        button3 = findViewById(R.id.ImageButton3);
        button4 = findViewById(R.id.ImageButton4);
        button5 = findViewById(R.id.ImageButton5);

		shPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		editor = shPref.edit();

		sNewBookPackName = shPref.getString("newpackname", "");

		imageBannerLoader = ImageLoader.getInstance();
		imageBannerLoader.init(ImageLoaderConfiguration.createDefault(this));
		// Images are downsampled by powers of two and cached in memory only, never on disk.
		dIOBoptions = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.cacheOnDisk(false)
			.cacheInMemory(true)
			.build();
		img = findViewById(R.id.banner);

        // getExternalFilesDir returns null when shared storage is unavailable; finishing and
        // returning here keeps every later step from building paths on a null directory.
        stFile = getExternalFilesDir(null);
        if (stFile == null) {
            Toast.makeText(this,
                    R.string.cantdo, Toast.LENGTH_LONG).show();
            finish();
            return;
		}

        absPath = stFile.getAbsolutePath();
        file = new File(absPath, fileName);
        dl = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);

		// With no local catalog, a download starts only if online and the remote age is non-zero;
		// otherwise the user is told to connect and the buttons stay disabled because there is
		// nothing to browse. isOnline is checked first, so no remote query is made offline.
		if (!file.exists()) {
			if (isOnline() && ageOfInternetFile(sInetFile)!=0) {
				downloadfile();
			} else {
				giveMeInternet();
				removeButtons();
			}
		} else {

			// An existing catalog is replaced only when the remote age is greater than
			// file.lastModified(), so an equal or older remote value keeps the local file.
			if (isOnline() && ageOfInternetFile(sInetFile)>file.lastModified()) {
				downloadfile();
			}
		}

		// Runs even while a download is pending and reads whatever catalog is on disk; with no
		// file, FileInputStream throws FileNotFoundException, caught here as an IOException, and
		// no banner loads.
		try {
			parserXMLBanner();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// With no catalog, ParceXMLFindNew returns an empty list, so no dialog appears until
		// newfile calls this again.
		findNewBook();

		an = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_in_left);
		an.setDuration(500);
		an2 = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
		an2.setDuration(1000);

		button1.startAnimation(an);
		button2.startAnimation(an);
		button3.startAnimation(an);
		button4.startAnimation(an);
		button5.startAnimation(an);
		img.startAnimation(an2);

    }

    /**
     * Registers br before enqueueing so the completion broadcast cannot be missed. It deletes any
     * leftover zip so the download lands at exactly the path newfile unzips, and keeps the new id
     * in downLoadID. Each call registers br again; the terminal statuses in checkDownloadStatus
     * and onDestroy unregister it.
     */
    public void downloadfile() {

		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(br, filter);

		removeButtons();
        Uri uri = Uri.parse(sInetFile);
        File file = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + zipfileName);
        if (file.exists()) {
            file.delete();
        }

        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDestinationInExternalFilesDir(
                this, Environment.DIRECTORY_DOWNLOADS, zipfileName);

        request.setVisibleInDownloadsUi(false);

        downLoadID = dl.enqueue(request);

        showWait();

    }
		
	/**
	 * waitWindow is kept in a field because only newfile and checkDownloadStatus close it, once
	 * the download finishes, pauses or fails.
	 */
	public void showWait() {
		
		waitWindow = new Dialog(this);
		waitWindow.setTitle(R.string.processing);
		waitWindow.setContentView(R.layout.waitlayout);
		TextView waitText = waitWindow.findViewById(R.id.waittext);
		waitText.setText(getString(R.string.wait));
		waitWindow.show();
		
	}
	
	/**
	 * giveMeInternet covers no connection or a failed unzip, checkInternet a failed download and
	 * waitInternet a paused one.
	 */
	public void giveMeInternet() {
		Toast.makeText(this, R.string.needconnection,
				Toast.LENGTH_LONG).show();

		
	}
	public void checkInternet() {
		Toast.makeText(this, R.string.checkinternet,
				Toast.LENGTH_LONG).show();
	}
	public void waitInternet() {
		Toast.makeText(this, R.string.waitconnection,
				Toast.LENGTH_LONG).show();
	}

	// unzip replaces the catalog only once the new one is whole, so a broken download keeps it.
	public void newfile() throws IOException {

		// Unzipping must run before dl.remove, since DownloadManager.remove also deletes the
		// downloaded file; the explicit delete afterwards clears the zip if it is still there. The
		// banner is re-read only after the unzip, so it comes from the new catalog.
		ZipUnzip zu = new ZipUnzip(this.getApplicationContext());
		zu.unzip(this.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
					+"/"+ zipfileName);
		dl.remove(downLoadID);

		File file = new File(this.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
				+ "/" + zipfileName);
		if (file.exists()) {
			file.delete();
		}

		try {
			parserXMLBanner();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		waitWindow.cancel();

		showButtons();
		findNewBook();
	}

	// Shows the catalog's mainnewbook unless its package is the one last shown.
	public void findNewBook() {
		try {
			newBookParametrs = new ParceXMLFindNew(this).newBookParser();
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
			return;
		}
		sNewBookPackName = shPref.getString("newpackname", "");
		// Index 4 of the attribute list is the package name, the same value the dialog buttons
		// store; reading the preference again here picks up an answer given since onCreate.
		if (!newBookParametrs.isEmpty() && !newBookParametrs.get(4).equals(sNewBookPackName)) {
			showNewBookDialog();
		}
	}
	
	/**
	 * getActiveNetworkInfo returns null when there is no default network, which counts as offline.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Returns whatever ChekBookIsNewAssync.ageOfBooks reports; onCreate treats 0 as no remote file
	 * and otherwise compares the value with file.lastModified().
	 */
	public Long ageOfInternetFile(String string_url) {
		
		ChekBookIsNewAssync chekBookIsNewAssync = new ChekBookIsNewAssync();
		return chekBookIsNewAssync.ageOfBooks(string_url);
	}

    public void removeButtons() {
        button1.setEnabled(false);
        button2.setEnabled(false);
        button3.setEnabled(false);
        button4.setEnabled(false);
        button5.setEnabled(false);
    }

    public void showButtons() {
        button1.setEnabled(true);
        button2.setEnabled(true);
        button3.setEnabled(true);
        button4.setEnabled(true);
        button5.setEnabled(true);
    }

	/**
	 * Manual refresh. When online it downloads without the age check, then re-parses the banner
	 * from the catalog already on disk; newfile parses again once the new catalog is unzipped.
	 */
	public void reconnect() {
		
		if (isOnline()) {

			downloadfile();
			try {
				parserXMLBanner();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			giveMeInternet();
		}
	}
	
	
	
	/**
	 * The View parameter gives these handlers the android:onClick signature. titleactivity learns
	 * which list to show from the extra key: all, my, or, from the search view, search.
	 */
	public void showauthors(View v) {
		
			
		Intent intent = new Intent(this, authorsactivity.class);
		startActivity(intent);

	}
	public void showtitles(View v) {

		Intent intent = new Intent(this, titleactivity.class);
		intent.putExtra("all", "all");
		startActivity(intent);
		
	}
	public void showmybooks(View v) {

		Intent intent = new Intent(this, titleactivity.class);
		intent.putExtra("my", "my");
		startActivity(intent);
	}
	public void showzhanr(View v) {
		
		Intent intent = new Intent(this, zhanractivity.class);
		startActivity(intent);
	}

	public void showreader(View v) {

		Intent intent = new Intent(this, readeractivity.class);
		startActivity(intent);
	}


	public void showAbout() {
		
		// The text goes into a plain TextView so Linkify can turn web addresses in the string
		// resource into clickable links; showPolicy builds its dialog the same way.
		AlertDialog.Builder  adb = new AlertDialog.Builder(this, R.style.AlertTheme);
		adb.setTitle(R.string.button_about);

		TextView textView = new TextView(this);
		textView.setText(R.string.about);

		textView.setPadding(10, 5, 5, 10);
		adb.setView(textView);
		Linkify.addLinks(textView, Linkify.WEB_URLS);
		adb.setIcon(R.drawable.ic_launcher);
		
		adb.setNegativeButton(R.string.cancel_dialog, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
		        dialog.cancel();
		}
		});
		adb.create().show();
	}

	public void showPolicy() {

		AlertDialog.Builder  adb = new AlertDialog.Builder(this, R.style.AlertTheme);
		adb.setTitle(R.string.button_policy);

		TextView textView = new TextView(this);
		textView.setText(R.string.policy);

		textView.setPadding(10, 5, 5, 10);
		adb.setView(textView);
		Linkify.addLinks(textView, Linkify.WEB_URLS);
		adb.setIcon(R.drawable.ic_launcher);

		adb.setNegativeButton(R.string.cancel_dialog, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		adb.create().show();
	}
	
	/**
	 * ACTION_DOWNLOAD_COMPLETE is delivered for finished downloads of every outcome and is not
	 * filtered by id here, so checkDownloadStatus queries downLoadID itself.
	 */
	private BroadcastReceiver br = new BroadcastReceiver() {
		
	    @Override
	    public void onReceive(Context c, Intent i) {
	      
	      checkDownloadStatus();
	    }
	};
	
	
	
	/**
	 * Acts on a single row. An empty cursor, or a pending or running status, does nothing but
	 * close the cursor.
	 */
	private void checkDownloadStatus() {

		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downLoadID);
		Cursor c = dl.query(query);
		 if(c.moveToFirst()){
			 int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
			 int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
			 
			 
			 int status = c.getInt(columnIndex);
			 int reason = c.getInt(columnReason);
			 
			 switch (status) {
			 
			 // A pause only closes the wait dialog; br stays registered, so a later completion
			 // still reaches newfile.
			 case DownloadManager.STATUS_PAUSED:
				 waitWindow.cancel();
				 waitInternet();
			    break;
			 case DownloadManager.STATUS_SUCCESSFUL:
				 // If unzipping throws, the activity finishes; br is unregistered in either case,
				 // so later broadcasts are ignored.
				 try {
					newfile();
				} catch (IOException e) {
					waitWindow.cancel();
					giveMeInternet();
					finish();
					 
				}
				
				unregisterReceiver(br);
				
			    break;
			 case DownloadManager.STATUS_FAILED:
				 waitWindow.cancel();
				 
				 checkInternet();
				 
				 // After a failure the buttons follow the local file: with a catalog still on
				 // disk, for example after an update attempt, browsing is allowed again.
				 if (!file.exists()) {
					removeButtons();
				} else {
					showButtons();
				}
				unregisterReceiver(br);
			    break;	
			 }
		 }
		c.close();

	}

	public void openGooglePlus() {
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(getString(R.string.adresgoogleplus)));
		this.startActivity(intent);
		
	}
	@Override
	protected void onStart() {
		super.onStart();

	
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A download still running when the screen goes keeps br registered until here.
		try {
			// unregisterReceiver throws IllegalArgumentException when br is not registered, as
			// after a success or failure has already unregistered it, and that case needs nothing
			// more.
			unregisterReceiver(br);
		} catch (IllegalArgumentException e) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	public void openVote() {

		Intent webIntent = new Intent(Intent.ACTION_VIEW);
		webIntent.setData(Uri.parse(getString(R.string.uri_to_web)));
		this.startActivity(webIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        
        
        MenuItem searchItem = menu.findItem(R.id.contentSearch);
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		// Submitting opens titleactivity with the query under the search extra and collapses the
		// view; returning false leaves SearchView's default submit handling in place.
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				
				Intent intent = new Intent(MainActivity.this, titleactivity.class);
				intent.putExtra("search", query);
				startActivity(intent);
				mSearchView.onActionViewCollapsed();
				return false;
			}

			@Override
			public boolean onQueryTextChange(String arg0) {

				return false;
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handled items return true and unknown ids go to the superclass; action_settings opens
		// the About dialog.
		switch (item.getItemId()) {
			case R.id.action_refresh:
				reconnect();
				break;
			case R.id.action_settings:
				showAbout();
				break;
			case R.id.action_vote:
				openVote();
				break;
			case R.id.action_policy:
				showPolicy();
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Scans the catalog for the first banner start tag and takes its first attribute as the image
	 * URL, so the URL must be that element's first attribute; the loop breaks there. A catalog
	 * without a banner leaves sBannerurl unchanged and loads nothing.
	 */
	public void parserXMLBanner() throws XmlPullParserException, IOException {
		XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = parserFactory.newPullParser();
		try (FileInputStream fis = new FileInputStream(file)) {

			parser.setInput(new InputStreamReader(fis));

			while (parser.getEventType()!=XmlPullParser.END_DOCUMENT) {


				if(parser.getEventType()==XmlPullParser.START_TAG) {
					if (parser.getName().equals("banner")) {

						sBannerurl = parser.getAttributeValue(0);

						loadBanner();

						break;
					}

				}

				parser.next();
			}

		}
		}

		public void loadBanner() {

			imageBannerLoader.displayImage(sBannerurl,img,dIOBoptions);

			// This local an2 shadows the field of the same name, so the fade-in built in onCreate
			// is left unchanged.
			Animation an2 = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
			an2.setDuration(1000);
			img.startAnimation(an2);
		}

		private void showNewBookDialog(){

            // Reads the mainnewbook attribute list by position: 1 is the title, 0, 2, 3 and 6 fill
            // the info lines, 7 the description, 5 the cover image URL and 4 the package name, so
            // the element needs at least eight attributes.
            android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);

            View myView = getLayoutInflater().inflate(R.layout.newbookdialoglayout, null);

            alertDialog.setView(myView);
            // Not cancelable, so the dialog closes only through a button, and each button stores
            // the package under newpackname so findNewBook will not show this book again.
            alertDialog.setCancelable(false);

            alertDialog.setTitle("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd!");

            TextView about = myView.findViewById(R.id.textabout);
            TextView texTitle = myView.findViewById(R.id.texTitle);
            TextView texInfo = myView.findViewById(R.id.texInfo);
            ImageView imageView = myView.findViewById(R.id.logo_about);

            imageBannerLoader.displayImage(newBookParametrs.get(5),imageView ,dIOBoptions);

            StringBuilder linkTitle = new StringBuilder(newBookParametrs.get(1));

            StringBuilder info = new StringBuilder("\ufffd\ufffd\ufffd\ufffd\ufffd: ");
            info.append(newBookParametrs.get(0)).append("\n");
            info.append("\ufffd\ufffd\ufffd\ufffd: ").append(newBookParametrs.get(2)).append("\n");
            info.append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd: ").append(newBookParametrs.get(3)).append("\n");
            info.append("\ufffd\ufffd\ufffd\ufffd\ufffd: ").append(newBookParametrs.get(6));


            StringBuilder books = new StringBuilder(newBookParametrs.get(7)).append("\n");

            books.append("\n").append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd Google Play?");

            texTitle.setText(linkTitle);
            about.setText(books);
            texInfo.setText(info);


            alertDialog.setNegativeButton("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    editor.putString("newpackname", newBookParametrs.get(4));
                    editor.commit();
                    dialog.cancel();
                }
            });

            alertDialog.setPositiveButton("\ufffd\ufffd", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    editor.putString("newpackname", newBookParametrs.get(4));
                    editor.commit();

                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    // The market details URI names the package taken from index 4.
                    intent.setData(Uri.parse("market://details?id=" + newBookParametrs.get(4)));
                    startActivity(intent);

                }
            });
// создаем диалоговое окно
            android.app.AlertDialog alert = alertDialog.create();

            // The window exists once create() returns, so the animation style can be set before
            // show().
            alert.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;

            alert.show();

        }


}
