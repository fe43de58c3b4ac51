/*
 * Hosts a content-driven app in one Activity: screens are binary UI files read from assets by
 * UiReader, added as children of a ViewAnimator container and switched to with a horizontal slide.
 * Navigation goes through showView, which pushes each screen name onto a history stack that the
 * Back key unwinds, and which reuses any child already tagged with that name. Server calls (quiz
 * submission, update check, dynamic pages, ads) run on ServerCommunicationThread subclasses that
 * POST a binary request to apiUrl and hand results back to UI-thread Handlers through a Bundle or
 * a posted Runnable. A server-issued download id is kept in the "dlid" preference, read at the
 * start of every request and replaced when a response carries a nonzero one. onCreate must run
 * first, because it sets the container, the asset provider and the static URLs that every later
 * call reads.
 */
package com.weldetra.magandxxdownloadsmus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.weldetra.magandxxdownloadsmus.quiz.Question;
import com.weldetra.magandxxdownloadsmus.quiz.Quiz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Stack;

/**
 * Each child of mContainer is tagged with its screen name, so findViewWithTag doubles as a cache
 * of screens that were already loaded.
 */
public class AppDisplay extends Activity {
	/**
	 * Public dialog ids, next to the private ones below, all share the one id space of showDialog
	 * and onCreateDialog.
	 */
	public static final int DIALOG_FETCH_FEED_ID = 2;
	public static final int DIALOG_FETCH_AD = 3;
	
	/**
	 * Operation codes, written as the first payload byte after the common request header.
	 */
	private static final int OP_DYNFETCH = 6;
	private static final int OP_ANDROID_FETCHAD = 5;
	private static final int OP_ANDROID_CHECKUPDATE = 7;

	/**
	 * Command bytes that the server's reply must carry for the matching operation to count as a
	 * success.
	 */
	private static final int RESPONSE_DYNFETCH = 105;
	private static final int RESPONSE_ANDROID_FETCHAD = 104;
	private static final int RESPONSE_ANDROID_CHECKUPDATE = 106;

	private static final int DIALOG_SUBMITQUIZ_ID = 0;
	private static final int DIALOG_ABOUT_ID = 1;
	private static final int DIALOG_UPDATECHECK = 4;
	private static final int DIALOG_UPDATEAVAILABLE = 5;
	private static final int DIALOG_EXPIRED = 6;


	private static final int MENU_ABOUT_ID = 1;
	private static final int MENU_UPDATE_ID = 2;

	/**
	 * Holds the spinner dialog that onCreateDialog built most recently, whichever of the three
	 * spinner ids it was for.
	 */
	private ProgressDialog progressDialog;

	private ViewGroup mContainer;
	private QuizSubmitThread quizSubmitThread;
	private UpdateCheckThread updateCheckThread;
	/**
	 * Name of the private preferences holding "dlid", "installdate" and "lastaskupdate".
	 */
	protected static final String PREFS_NAME = "magmitoprefs";

	/**
	 * Set in onCreate from the display metrics; switchView uses the width as the slide distance.
	 */
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Last view passed to switchView, null until the first switch; dispatchKeyEvent reads its tag
	 * to decide whether Back is handled here.
	 */
	private View mCurrentView;

	/**
	 * Saved by onSaveInstanceState so that onCreate can reopen the same screen.
	 */
	private String mCurrentViewName;

	private FileDataProvider fileDataProvider;

	/**
	 * Read from resources in onCreate; kept static so the worker threads and listeners can build
	 * URLs from them.
	 */
	private static String videoUrl;
	static String mobileUrl;
	static String apiUrl;


	/**
	 * showView pushes every name it shows, repeats included, and dispatchKeyEvent pops entries to
	 * go back.
	 */
	private Stack<String> mNavigationHistory = new Stack<String>();
	
	/**
	 * Built as a field, so it runs on the UI thread; status 0 means success and any other value
	 * means failure.
	 */
	final Handler quizSubmitHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int result = bundle.getInt("status");
			int downloadId = bundle.getInt("dlid", 0);
			Log.d("quizsubmithandler", "Received dlid in response: "+downloadId);
			// Zero means no id came back, so the stored id stays as it was.
			if (downloadId != 0) {
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("dlid", downloadId);
				editor.commit();
			}
			
			// Closes the spinner that SubmitQuizListener opened before it started the thread.
			dismissDialog(DIALOG_SUBMITQUIZ_ID);
			String text = getResources().getString(R.string.msg_submitok);
			if (result != 0)
				text = getResources().getString(R.string.msg_submitfailed);
			
			Toast.makeText(AppDisplay.this, text, Toast.LENGTH_LONG).show();
		};
	};

	/**
	 * Posts the switch to the container's message queue, so it runs after the current call has
	 * finished adding the view.
	 */
	private void postSwitchView(final View view) {
		mContainer.post(new Runnable() {
			  public void run() {
				  switchView(view);
			  }
		});
	}

	/**
	 * Resolves a screen name: an existing child tagged with it is shown again; otherwise
	 * "<target>.ui.bin" is loaded (for "news", "news.ui.bin"), added and slid in. IOException from
	 * loading goes to the caller.
	 */
	private void showView(String target) throws IOException {
		Log.d("showView", "target=" + target);
		// Pushed before loading, so the name stays in the history even if loading throws.
		mNavigationHistory.push(target);
		// check if the target view already exists
		View view = mContainer.findViewWithTag(target);
		if (view != null) {
			// yes, lets switch to it
			postSwitchView(view);
		} else {
			// no, lets load the UI file from disk into a view
			UiReader uiReader = new UiReader(fileDataProvider);
			view = uiReader.loadUiFile(target + ".ui.bin", this, this);
			Log.d("LinkClickListener", "Loaded view with tag: "+view.getTag());

			// Check for a map in this view
			View mv = view.findViewWithTag("map");
			// A screen holding a "map" view is not added to the container; its map data goes to
			// MapViewerActivity instead.
			if (mv != null) {
				MapData mapData = (MapData)mv.getTag(R.string.MAPDATA_TAG);
				// The background colour is stored as a tag on the root view under R.id.snack and
				// is copied into the data before it is serialized into the intent.
				mapData.backgroundColor = (Integer) view.getTag(R.id.snack);
				Intent intent = new Intent(this,  MapViewerActivity.class);
				Bundle b = new Bundle();
				b.putSerializable("mapdata", mapData);
				intent.putExtras(b);
				startActivity(intent);
			} else {

				// add it to the layout
				mContainer.addView(view);
				// and animate to show it
				postSwitchView(view);
			}
		}
		// remember the current view
		mCurrentViewName = target;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_ABOUT_ID, 0, R.string.menu_about).setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, MENU_UPDATE_ID, 1, R.string.menu_update).setIcon(R.drawable.menu_updatecheck);
		return true;
	}

	/**
	 * Both custom items return true so the framework stops handling them; other ids fall through
	 * to the default.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean used;
		switch (item.getItemId()) {
		case MENU_ABOUT_ID:
			showDialog(DIALOG_ABOUT_ID);
			used = true;
			break;
		case MENU_UPDATE_ID:
			performUpdateCheckWithUserConfirmation();
			used = true;
			break;
		default:
			used = super.onMenuItemSelected(featureId, item);
			break;
		}
		return used;
	}

	/**
	 * With managed dialogs the framework calls this the first time showDialog is used for an id
	 * and reuses the result afterwards.
	 */
	protected Dialog onCreateDialog(int id) {
		Log.d("oncreatedialog", "id="+id);
		Dialog dialog;
		if (id == DIALOG_SUBMITQUIZ_ID){
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
			progressDialog.setMessage(getResources().getString(R.string.msg_submitting));
			// Not cancelable, so only the dismissDialog call in the matching handler closes the
			// spinner.
			progressDialog.setCancelable(false);
			dialog = progressDialog;
		}
		else if (id == DIALOG_ABOUT_ID) {
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.about);
			dialog.setTitle(getResources().getString(R.string.about_title));
			Button closeBtn = (Button)dialog.findViewById(R.id.aboutclosebtn);
			closeBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					dismissDialog(DIALOG_ABOUT_ID);
				}
			});
		}
		else if (id == DIALOG_FETCH_FEED_ID) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
			progressDialog.setMessage(getResources().getString(R.string.msg_fetchfeed));
			progressDialog.setCancelable(false);
			dialog = progressDialog;
		}
		else if (id == DIALOG_FETCH_AD) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
			progressDialog.setMessage(getResources().getString(R.string.msg_fetchad));
			progressDialog.setCancelable(false);
			dialog = progressDialog;
		}
		else if (id == DIALOG_UPDATECHECK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dlg_updateconfirm)
			       .setCancelable(false)
			       .setPositiveButton(R.string.lbl_yes, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               // Yes starts the network check; the check itself shows no dialog until
			               // UpdateCheckHandler receives a result.
			               doUpdateCheck();
			           }
			       })
			       .setNegativeButton(R.string.lbl_no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			dialog = builder.create();

		}
		else if (id == DIALOG_UPDATEAVAILABLE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dlg_updateavailable)
			       .setCancelable(false)
			       .setPositiveButton(R.string.lbl_yes, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               // Leaves the app's download to whatever activity handles the APK URL.
			               downloadUpdate();
			           }
			       })
			       .setNegativeButton(R.string.lbl_no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			dialog = builder.create();
		} else if (id == DIALOG_EXPIRED) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The single button finishes the activity, so an expired app cannot go further than
			// this dialog.
			builder.setMessage(R.string.dlg_expired)
			       .setCancelable(false)
			       .setPositiveButton(R.string.about_closebtn, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               finish();
			           }
			       });
			dialog = builder.create();
		}		
		else {
			// Ids not handled here go to the default implementation.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Builds mobileUrl + "/android/" + appId + "/update.apk", e.g. appid 42 gives
	 * ".../android/42/update.apk", and opens it with ACTION_VIEW; the appid resource must parse as
	 * an int.
	 */
	protected void downloadUpdate() {
		final int appId = Integer.parseInt(getResources().getString(R.string.appid));
    	Intent tostart = new Intent(Intent.ACTION_VIEW ,  Uri.parse(mobileUrl+"/android/"+appId+"/update.apk"));
		startActivity(tostart);
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Takes Back over on any tagged screen other than "main"; untagged views and "main" fall
	 * through to the default handling.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean used = false;

		if (mCurrentView != null &&
			event.getKeyCode() == KeyEvent.KEYCODE_BACK  &&
			mCurrentView.getTag() != null &&
			!mCurrentView.getTag().equals("main")) {

			// Acts only on the first key-down, so holding Back goes back a single step.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				Log.d("dispatchKeyevent", "key!");
				try {
					// Pops the current screen, then pops the previous one and shows it, and
					// showView pushes it again: with [main, a, b] on screen b, the stack goes to
					// [main, a] and a is shown.
					if (!mNavigationHistory.empty())
						mNavigationHistory.pop();
					
					if (!mNavigationHistory.empty())
						showView(mNavigationHistory.pop());
					else
						showView("main");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// The event counts as used on key-up too, so the default Back handling never sees
			// either half of the press.
			used = true;
		} else {
			used = super.dispatchKeyEvent(event);
		}
		return used;
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the name of the current screen.
		outState.putString("currentView", mCurrentViewName);
	}

	/**
	 * Sets the language, checks expiry, prepares the container and asset provider, loads styles,
	 * then restores the saved screen or runs the first-start path (update check plus ad splash or
	 * start screen).
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Settings.enableAds = getResources().getBoolean(R.bool.enableads);
		String langString = getResources().getString(R.string.language);
		Log.d("onCreate", "lang="+langString);
		// The locale comes from a resource and is pushed into the base context's configuration, so
		// later string lookups use it.
		Locale locale = new Locale(langString); 
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,  
		                   getBaseContext().getResources().getDisplayMetrics());
		
		// Expiry is in milliseconds since the epoch; zero turns the check off.
		long expiry = Long.parseLong(getResources().getString(R.string.expiry));
		if (expiry != 0 &&  expiry < System.currentTimeMillis()) {
			// When expired, no content view is set and none of the setup below runs; only the
			// dialog is shown.
			showDialog(DIALOG_EXPIRED);
		} else {
			setContentView(R.layout.app_display);

			// Find the container view that will be animated to switch views
			mContainer = (ViewGroup) findViewById(R.id.container);
			// The container in the layout has to be a ViewAnimator, because switchView relies on
			// its animation methods.
			ViewAnimator animator = (ViewAnimator) mContainer;
			// Optimize for animations
			animator.setAnimateFirstView(false);
			mContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);

			mCurrentView = null;

			fileDataProvider = new AssetFileDataProvider(getApplication().getAssets());

			mobileUrl = getResources().getString(R.string.mobileUrl);
			videoUrl = getResources().getString(R.string.videoUrl);
			apiUrl = getResources().getString(R.string.apiUrl);

			try {
				// Styles are loaded before any UI file is read.
				UiReader.loadStylesFile(this, fileDataProvider);

				// If we are being resumed from a previous bundle, only show
				// the current view and
				// do not do other initialiastion again
				boolean firstRun = true;
				// On restore the saved screen is shown and firstRun is cleared, which skips the
				// update check and the splash.
				if (savedInstanceState != null && savedInstanceState.containsKey("currentView")) {
					String viewName = savedInstanceState.getString("currentView");
					if (viewName != null) {
						showView(viewName);
						firstRun = false;
					}
				}
				// The restore path posts its switch, so that switch runs after these sizes are
				// set.
				DisplayMetrics dm = getDisplayMetrics();
				screenHeight = dm.heightPixels;
				screenWidth = dm.widthPixels;
				if (firstRun) {
					updateCheck();
	
					View mainView;
					if (getResources().getBoolean(R.bool.enableads)) {
						// Load inneractive layout
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						// Inflated straight into the container, so the splash is already a child
						// when switchView selects it.
						inflater.inflate(R.layout.inneractivesplash, mContainer);
						
						Button skipBtn = (Button)mContainer.findViewById(R.id.adskipbtn);
						skipBtn.setOnClickListener(new SkipAdClickListener());
						// The skip button starts disabled and a delayed runnable enables it after
						// 6000 ms.
						skipBtn.setEnabled(false);
						
						// load the iA view
						switchView(mContainer.findViewById(R.id.inneractivesplash));
						Handler h = new Handler();
						h.postDelayed(new Runnable() {
							public void run() {
								// Enable the skip button after 6 secs
								((Button)mContainer.findViewById(R.id.adskipbtn)).setEnabled(true);
							}
						}, 6000);
					} else {
						// Load main screen
						InputStream is = fileDataProvider.getFileAsStream("ownlogo.jpg");
						if (is != null) {
							// The drawable decodes the whole stream while it is built, so the
							// stream can be closed straight away.
							BitmapDrawable bitmap = new BitmapDrawable(is);
							is.close();
							ImageView iview = new ImageView(this);
							iview.setAdjustViewBounds(true);
							iview.setImageDrawable(bitmap);
							iview.setOnClickListener(new LinkClickListener("main", this));
							mainView = iview;
						} else {
							UiReader uiReader = new UiReader(fileDataProvider);
							mainView = uiReader.loadUiFile("main.ui.bin", this, this);
						}
						mContainer.addView(mainView);
						switchView(mainView);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The first launch only records the install time; after that, if the check is enabled and more
	 * than 24 hours have passed both since install and since the last prompt, the prompt time is
	 * saved and the confirmation dialog is shown.
	 */
	private void updateCheck() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		long installdate = settings.getLong("installdate", -1);
		Log.d("updateCheck", "installdate="+installdate);
		Log.d("updateCheck", "publishedversion="+getResources().getString(R.string.publishedversion));
		
		if (installdate == -1) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("installdate",  System.currentTimeMillis());
			editor.commit();
		} else {
			if (getResources().getBoolean(R.bool.enableupdatecheck)) {
				long now = System.currentTimeMillis();
				Log.d("updateCheck", "now="+now);
				// 24*60*60*1000 = 86,400,000 ms, one day.
				long waitTime = 24*60*60*1000; 
				if ((now - installdate) > waitTime) {
					long lastaskdate = settings.getLong("lastaskupdate", -1);
					Log.d("updateCheck", "lastaskdate="+lastaskdate);
					// With no stored prompt time the value is -1, so now - (-1) passes the test;
					// the time is saved before the user answers, so saying no also silences the
					// prompt for a day.
					if ((now-lastaskdate) > waitTime) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putLong("lastaskupdate",  System.currentTimeMillis());
						editor.commit();
						performUpdateCheckWithUserConfirmation();
					}						
				}
			}
		}
	}

	private void performUpdateCheckWithUserConfirmation() {
		showDialog(DIALOG_UPDATECHECK);
	}

	/**
	 * Runs one check at a time; UpdateCheckHandler clears the field when the result arrives. The
	 * handler is created here, on the UI thread, so its messages are handled there.
	 */
	private void doUpdateCheck() {
		if (updateCheckThread == null) {
			UpdateCheckHandler h = new UpdateCheckHandler();
			updateCheckThread = new UpdateCheckThread(h);
			updateCheckThread.start();
		}
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d("appdisplay", "onNewIntent");
		String data = intent.getDataString();
		Log.d("appdisplay", "data="+data);
		// Only data of the form "link:name" navigates: "link:news" shows "news".
		if (data != null && data.startsWith("link:")) {
			try {
				showView(data.substring("link:".length()));
			} catch (IOException e) {
				Log.e("appdisplay", "error");
			}
		}
	}

	protected void onPause() {
		super.onPause();
		Log.d("appdisplay", "onPause");
	}

	protected void onResume() {
		super.onResume();
		Log.d("appdisplay", "onResume");
	}

	/**
	 * Fills a new metrics object from the default display of the window manager.
	 */
	public DisplayMetrics getDisplayMetrics() {
	        DisplayMetrics dm = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(dm);
	        return dm;
	}

	/**
	 * Clears the thread field first so another check may start, then shows the update dialog for
	 * status 0 with an update, a "not found" toast for status 0 without one, and an error toast
	 * otherwise.
	 */
	private class UpdateCheckHandler extends Handler {
		public void handleMessage(Message msg) {
			updateCheckThread = null;
			Bundle b = msg.getData();
			int result = b.getInt("status");
			
			if (result == 0) {
				boolean hasUpdate = b.getBoolean("hasupdate");
				if (hasUpdate) {
					Log.d("updatecheckhandler", "there is an update");
					showDialog(DIALOG_UPDATEAVAILABLE);
				} else {
					Toast.makeText(AppDisplay.this, R.string.msg_updatenotfound, Toast.LENGTH_SHORT).show();
				}
			}
			else {
				Log.e("updatecheckhandler", "Error while checking for updates");
				Toast.makeText(AppDisplay.this, R.string.msg_servererror, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public final class SubmitQuizListener implements View.OnClickListener {
		private Quiz quiz;

		public SubmitQuizListener(Quiz quiz) {
			this.quiz = quiz;
		}

		/**
		 * The spinner is shown before the thread starts, so quizSubmitHandler always has a dialog
		 * to dismiss.
		 */
		public void onClick(View v) {
			showDialog(DIALOG_SUBMITQUIZ_ID);

			quizSubmitThread = new QuizSubmitThread(quizSubmitHandler, quiz);
			quizSubmitThread.start();
		}
	}

	public final class ToggleVisListener implements View.OnClickListener {
		private String widgetName;

		public ToggleVisListener(String widgetName) {
			this.widgetName = widgetName;
		}

		/**
		 * Looks up the first view with the tag anywhere in the container; a visible view becomes
		 * GONE, and a GONE or INVISIBLE one becomes VISIBLE.
		 */
		public void onClick(View v) {
			Log.d("Togglevis", "Toggle "+widgetName);
			View view = mContainer.findViewWithTag(widgetName);
			if (view != null) {
				view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		}
	}

	/**
	 * The slide animations are built once, the first time the animator has none, using the screen
	 * width at that moment: in from the right edge, out to the left, 400 ms each.
	 */
	private void switchView(View view) {
		ViewAnimator animator = (ViewAnimator) mContainer;
		if (animator.getInAnimation() == null) {
			Animation inAnimation = new TranslateAnimation(screenWidth, 0.0f, 0.0f, 0.0f);
			inAnimation.setDuration(400);
			animator.setInAnimation(inAnimation);
			
			Animation outAnimation = new TranslateAnimation(0.0f, -screenWidth, 0.0f, 0.0f);
			outAnimation.setDuration(400);
			animator.setOutAnimation(outAnimation);
		}
		// bringToFront moves the view to the end of the child list, so its index is read
		// afterwards; the view must already be a child of the container.
		view.bringToFront();
		animator.setDisplayedChild(mContainer.indexOfChild(view));
		mCurrentView = view;
	}

	/**
	 * "tellafriend" opens TellAFriend when the SDK level parsed from Build.VERSION.SDK is at least
	 * DONUT, or shows a toast on older phones; every other target goes to showView.
	 */
	public final class LinkClickListener implements View.OnClickListener {
		private String target;
		private Context context;

		LinkClickListener(String target, Context context) {
			this.target = target;
			this.context = context;
		}

		public void onClick(View v) {
			Log.d("LINKCLICK", "Clicked: " + target);
			try {
				if (target.equals("tellafriend")) {
					Log.d("linkclick", Build.VERSION.SDK);
					if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.DONUT) {
						Intent i = new Intent(AppDisplay.this, TellAFriend.class);
						AppDisplay.this.startActivity(i);
					}
					else
						Toast.makeText(context, getResources().getString(R.string.error_oldphone),3000).show();
				}
				else {
					showView(target);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("LinkClickListener", "exception");
			}
		}
	}

	public final class SkipAdClickListener implements View.OnClickListener {
		public void onClick(View v) {
			try {
				// Clears every child, cached screens included, so "main" is reloaded from its UI
				// file.
				mContainer.removeAllViews();
				showView("main");
			} catch (IOException e) {
				Log.e("SkipAd", "error", e);
			}
		}
	}
	
	public final class QuitClickListener implements View.OnClickListener {
		public void onClick(View v) {
			finish();
		}
	}

	public final class DynamicLinkClickListener implements View.OnClickListener {
		private String target;
		private String generator;
		private Context context;

		public DynamicLinkClickListener(String target, String generator, Context context) {
			this.target = target;
			this.generator = generator;
			this.context = context;
		}

		/**
		 * The Handler is created here on the UI thread, so the Runnable the fetch thread posts
		 * runs on the UI thread.
		 */
		public void onClick(View v) {
			new DynamicFetchThread(new Handler(), target, generator).start();
		}
	}

	/**
	 * The quiz payload after the common header is the byte 2, quiz id, download id, question count
	 * as one byte, then each question's id followed by its serialized value.
	 */
	private class QuizSubmitThread extends ServerCommunicationThread {
		Quiz quiz;

		QuizSubmitThread(Handler h, Quiz quiz) {
			super(h);
			this.quiz = quiz;
		}

		protected void preparePayload(DataOutputStream dos) throws IOException {
			dos.writeByte(2);
			dos.writeInt(quiz.id);
			dos.writeInt(downloadId);
			// writeByte keeps only the low eight bits of the count.
			dos.writeByte(quiz.questions.size());
			for (Question question : quiz.questions) {
				dos.writeInt(question.id);
				question.serializeValue(dos);
			}
		}

		/**
		 * Skips the leading int, then accepts command 102; server status 1 maps to result 0
		 * (success), and the new download id follows. Any other command gives result 1.
		 */
		protected void readResponse(DataInputStream dis) throws IOException {
			int result;
			dis.readInt();
			// Reset so that a non-102 reply reports id 0, which quizSubmitHandler ignores and the
			// stored id is kept.
			downloadId = 0;
			byte commandId = dis.readByte();
			if (commandId == 102) {
				int status = dis.readInt();
				if (status == 1 ) 
					result = 0;
				else {
					Log.e("quizsubmitthread", "Error code "+status);
					result = 1;
				}
				downloadId = dis.readInt();
			}
			else
				result = 1;
			bundle.putInt("status", result);
			bundle.putInt("dlid", downloadId);
			sendResultMessage();
		}

		/**
		 * Reports failure with the id read from preferences, or 0 if readResponse had already
		 * reset it before failing.
		 */
		protected void onFail() {
			bundle.putInt("status", 1);
			bundle.putInt("dlid", downloadId);
			sendResultMessage();
		}
	}

	/**
	 * Shared request cycle: run reads the stored id, writes the common header and app id, adds the
	 * subclass payload, POSTs it to apiUrl, buffers the whole reply and passes it to readResponse;
	 * any IOException along the way goes to onFail.
	 */
	private abstract class ServerCommunicationThread extends Thread {
		/**
		 * Each thread has its own Bundle; subclasses fill it and sendResultMessage hands it to the
		 * handler.
		 */
		protected Bundle bundle = new Bundle();
		protected Handler mHandler;
		/**
		 * Loaded from preferences at the start of run; subclasses write it into their payloads and
		 * may replace it from the reply.
		 */
		protected int downloadId;

		protected ServerCommunicationThread(Handler h) {
			mHandler = h;
		}

		public void run() {
			try {
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				downloadId = settings.getInt("dlid", 0);
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);

				// Two fixed header ints and the app id come before every payload.
				dos.writeInt(0xABCD);
				dos.writeInt(2);
				final int appId = Integer.parseInt(getResources().getString(R.string.appid));
				dos.writeInt(appId);
				preparePayload(dos);
				dos.close();
				byte[] payload = bos.toByteArray();

				URL url = new URL(apiUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// The whole body is built first, so its exact length is known for the header and
				// for fixed-length streaming.
				conn.setRequestProperty("Content-Length", Integer.toString(payload.length));
				conn.setRequestProperty("Content-Type", "application/binary");
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(payload.length);
				OutputStream os = conn.getOutputStream();
				os.write(payload);
				os.flush();

				InputStream is = conn.getInputStream();
				ByteArrayOutputStream response = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int r;
				// Reads until end of stream, so readResponse parses from memory after the
				// connection is closed.
				while ((r = is.read(buf, 0, buf.length)) != -1) {
					response.write(buf, 0, r);
				}
				conn.disconnect();
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(response.toByteArray()));
				readResponse(dis);

			} catch (IOException e) {
				e.printStackTrace();
				onFail();
			}
		}

		protected abstract void preparePayload(DataOutputStream dos) throws IOException;

		protected abstract void readResponse(DataInputStream dis) throws IOException;

		protected abstract void onFail();

		/**
		 * The message carries this thread's bundle and is handled on the thread of the handler it
		 * was given.
		 */
		protected void sendResultMessage() {
			Message msg = mHandler.obtainMessage();
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Fetches a page built by the server: the payload is OP_DYNFETCH, the download id, then
	 * generator and page name as modified UTF-8. On command 105 the new id is read and the rest of
	 * the reply is decoded as UI data.
	 */
	private class DynamicFetchThread extends ServerCommunicationThread {
		private final String page;
		private final String generator;

		protected DynamicFetchThread(Handler h, String page, String generator) {
			super(h);
			this.page = page;
			this.generator = generator;
		}

		/**
		 * A failed fetch is only logged; the user sees nothing.
		 */
		protected void onFail() {
			Log.e("DynamicFetch", "Error");
		}

		protected void preparePayload(DataOutputStream dos) throws IOException {
			dos.writeByte(OP_DYNFETCH);
			dos.writeInt(downloadId);
			dos.writeUTF(generator);
			dos.writeUTF(page);
		}

		protected void readResponse(DataInputStream dis) throws IOException {
			dis.readInt();
			byte commandId = dis.readByte();
			if (commandId == RESPONSE_DYNFETCH) {
				downloadId = dis.readInt();
				// The view is built on the worker thread, and only the container changes are
				// posted to the UI thread.
				final View view = new UiReader(new MemDataProvider()).readUiData(dis, AppDisplay.this, AppDisplay.this);
				// Tagged with the page name so a later showView of the same name reuses this view
				// instead of reading a file.
				view.setTag(page);
				mHandler.post(new Runnable() {
					public void run() {
						// Pushed directly rather than through showView, so mCurrentViewName is not
						// updated and the new id is not saved to preferences.
						mNavigationHistory.push(page);
						mContainer.addView(view);
						switchView(view);
					}
				});
			}
		}
	}

	/**
	 * Payload is OP_ANDROID_CHECKUPDATE, the download id and the published version parsed from
	 * resources; a reply with command 106 carries one boolean "hasupdate" and sets status 0,
	 * anything else sets status 1.
	 */
	private class UpdateCheckThread extends ServerCommunicationThread {

		protected UpdateCheckThread(Handler h) {
			super(h);
		}

		protected void onFail() {
			bundle.putInt("status", 1);
			sendResultMessage();
		}

		protected void preparePayload(DataOutputStream dos) throws IOException {
			dos.writeByte(OP_ANDROID_CHECKUPDATE);
			dos.writeInt(downloadId);
			dos.writeInt(Integer.parseInt(getResources().getString(R.string.publishedversion)));
		}

		protected void readResponse(DataInputStream dis) throws IOException {
			dis.readInt();
			byte commandId = dis.readByte();
			if (commandId == RESPONSE_ANDROID_CHECKUPDATE) {
				bundle.putBoolean("hasupdate", dis.readBoolean());
				bundle.putInt("status", 0);
			} else {
				bundle.putInt("status", 1);
			}
			sendResultMessage();
		}
	}

	/**
	 * Requests ads sized for sw by sh pixels; type is written as one byte, with AD_TYPE_LOGO and
	 * AD_TYPE_BANNER as the defined values.
	 */
	private class AdSynchThread extends ServerCommunicationThread {
		private final int sw;
		private final int sh;
		private int type;
		public final static int AD_TYPE_LOGO = 1;
		public final static int AD_TYPE_BANNER = 2;

		protected AdSynchThread(Handler h, int sw, int sh, int type) {
			super(h);
			this.sw = sw;
			this.sh = sh;
			this.type = type;
		}

		protected void onFail() {
			bundle.putInt("status", 1);
			bundle.putInt("dlid", downloadId);
			sendResultMessage();
		}

		protected void preparePayload(DataOutputStream dos) throws IOException {
			Log.d("AdSynch", "Fetching ad");
			dos.writeByte(OP_ANDROID_FETCHAD);
			dos.writeInt(downloadId);
			dos.writeByte(type);
			dos.writeInt(sw);
			dos.writeInt(sh);
		}

		/**
		 * Status starts at 1 and only becomes 0 once an ad is read. On command 104 the new id is
		 * read, then a signed byte count; a count over 127 reads as negative and the loop is
		 * skipped.
		 */
		protected void readResponse(DataInputStream dis) throws IOException {
			bundle.putInt("status", 1);
			dis.readInt();
			byte commandId = dis.readByte();
			if (commandId == RESPONSE_ANDROID_FETCHAD) {
				downloadId = dis.readInt();
				byte numAds = dis.readByte();
				for (int i = 0; i < numAds; i++) {
					String text = dis.readUTF();
					String url = dis.readUTF();
					int len = dis.readInt();
					// A positive length means an image ad: a UTF string is read and skipped, then
					// the bitmap is decoded from the same stream without density scaling;
					// otherwise non-empty text is kept as an HTML ad.
					if (len > 0) {
						dis.readUTF();
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inScaled = false;
						Bitmap bitmap = BitmapFactory.decodeStream(dis, null, options);
						// Each ad writes the same keys, so with several ads the last one's values
						// are sent.
						bundle.putParcelable("bitmap", bitmap);
						bundle.putInt("status", 0);
						bundle.putString("url", url);
					} else if (text.length() > 0) {
						Log.d("readResponse", "HTML AD!");
						bundle.putString("html", text);
						bundle.putInt("status", 0);
					}

				}
			} else {
				bundle.putInt("status", 1);
			}
			bundle.putInt("dlid", downloadId);
			sendResultMessage();
		}

	}

	/**
	 * Stores a nonzero download id and closes the ad spinner. On success it builds a frame with
	 * the ad image filling it and a "Continue to application" button at the bottom that runs
	 * SkipAdClickListener; on failure it shows "main".
	 */
	final Handler adFetchHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int result = bundle.getInt("status");
			int downloadId = bundle.getInt("dlid", 0);
			if (downloadId != 0) {
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("dlid", downloadId);
				editor.commit();
			}
			dismissDialog(DIALOG_FETCH_AD);
			if (result == 0) {
				BitmapDrawable bitmap = new BitmapDrawable((Bitmap) bundle.getParcelable("bitmap"));
				final ImageView iview = new ImageView(AppDisplay.this);
				iview.setId(R.id.adimage);
				iview.setImageDrawable(bitmap);

				// Only an ad with a URL gets a click that opens the URL.
				if (bundle.getString("url") != null)  {
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bundle.getString("url")));
					iview.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							startActivity(intent);
						}
					});
				}
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
				iview.setLayoutParams(layoutParams);
				iview.setScaleType(ImageView.ScaleType.CENTER);
				View adView = iview;
				
				Button btn = new Button(AppDisplay.this);
				ViewGroup.LayoutParams btnLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				btn.setLayoutParams(btnLayoutParams);
				btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_media_play, 0);
				btn.setText("Continue to application");
				btn.setOnClickListener(new SkipAdClickListener());
				btn.setId(R.id.adbtn);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
				
				FrameLayout c = new FrameLayout(getApplicationContext());
				c.addView(adView);
				c.addView(btn, params);

				// The frame is added to the container but not switched to here.
				mContainer.addView(c);
			}
			else {
				Log.e("adfetchhandler", "Error fetching");
				try {
					showView("main");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Puts a banner into the given layout: HTML is wrapped in html and body tags and shown in a
	 * WebView with JavaScript enabled, 500 px high, inserted first; otherwise the bitmap is
	 * appended as an ImageView.
	 */
	private class BannerFetchHandler extends Handler {
		private final LinearLayout iw;

		public BannerFetchHandler(LinearLayout iw) {
			this.iw = iw;
		}

		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int result = bundle.getInt("status");
			if (result == 0) {
				String html = bundle.getString("html");
				if (html != null) {
					Log.d("bannerhandler", "Adding webview banner");
					html = "<html><body>"+html+"</body></html>";
					Log.d("adhandler", "html="+html);

					WebView webView = new WebView(AppDisplay.this);
					webView.getSettings().setJavaScriptEnabled(true);
					webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 500, 1.0f));
					webView.loadData(html, "text/html", "utf-8");
					
					iw.addView(webView,0);
					iw.invalidate();
				} else {
				BitmapDrawable bitmap = new BitmapDrawable((Bitmap) bundle.getParcelable("bitmap"));
				final ImageView iview = new ImageView(AppDisplay.this);
				iview.setImageDrawable(bitmap);

				if (bundle.getString("url") != null) {
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bundle.getString("url")));
					// The click listener goes on the layout itself, not on the image.
					iw.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							startActivity(intent);
						}
					});
				}

				iw.addView(iview);
				}
			}
		}
	}

	public class VideoClickListener  implements View.OnClickListener {
		private String videoId;

		public VideoClickListener(String id) {
			this.videoId = id;
		}

		public void onClick(View v) {
			String url = videoUrl+"/"+videoId+".mp4";
			Intent tostart = new Intent(Intent.ACTION_VIEW);
			tostart.setDataAndType(Uri.parse(url), "video/*");
			startActivity(tostart);
		}
	}
}
