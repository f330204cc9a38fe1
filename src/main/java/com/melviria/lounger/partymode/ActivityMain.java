/*
 * Runs a four-page tabbed home screen: a ViewPager serves a fixed array of fragments, tab taps and
 * swipes are kept in step, each tab change fades the tab bar to that tab's color, and the toolbar
 * expands to show profile elements only on the profile page. The activity's onResume fills the
 * header's mode images and name from the "PartyPrefs" preferences, decoding an image only when its
 * stored path changes. The partymode page turns a horizontal drag of a disco ball into one of
 * three modes, waits before sending the new mode through a service, and learns the result from a
 * local broadcast filtered by its class name. The other pages list contacts with search, list
 * crowds, and show stored profile data.
 */
package com.melviria.lounger.partymode;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.READ_CONTACTS;

/**
 * Creates the four page fragments once per onCreate and indexes them by the POSITION_ constants;
 * the tab listeners that drive the pager and toolbar are attached later, in onCreateOptionsMenu,
 * and only once.
 */
public class ActivityMain extends AppCompatActivity {
	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ViewPager mViewPager;
	/**
	 * Request code handed to the Play services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String TAG = "ActivityMain";
	private TabLayout tabLayout;
	/**
	 * The four POSITION_ values are indexes into fragments and tab indexes at once, so their order
	 * must match the array built in onCreate and the order the tabs are added.
	 */
	public static final short POSITION_PARTYMODE = 0;
	public static final short POSITION_PARTYPEOPLE = 1;
	public static final short POSITION_PARTYCROWD = 2;
	public static final short POSITION_PARTYPROFILE = 3;
	private Main_partyprofile fragment_partyprofile;
	/**
	 * Intent extra read with getShortExtra, so a caller must put a short; a missing extra opens
	 * the partymode page.
	 */
	public static final String INTENT_POSITION = "pos";
	/**
	 * Filled in onCreate; the adapter hands out these same instances instead of building new
	 * fragments.
	 */
	private Fragment[] fragments;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Chosen page, used for the pager, the tab color and the toolbar title.
		short position = getIntent().getShortExtra(INTENT_POSITION, POSITION_PARTYMODE);
		Main_partymode fragment_partymode = new Main_partymode();
		Main_partypeople fragment_partypeople = new Main_partypeople();
		Main_partycrowd fragment_partycrowd = new Main_partycrowd();
		fragment_partyprofile = new Main_partyprofile();
		// Array order must follow POSITION_PARTYMODE to POSITION_PARTYPROFILE, because getItem
		// returns fragments[position].
		fragments = new Fragment[] {fragment_partymode, fragment_partypeople, fragment_partycrowd, fragment_partyprofile};
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.container);
		tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		if (tabLayout != null && mViewPager != null) {
			// A limit of 5 covers all four pages, so every fragment stays created while the user
			// swipes between pages.
			mViewPager.setOffscreenPageLimit(5);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.nav_mode));
			tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.nav_partypeople));
			tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.nav_crowd));
			tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.nav_profile));
			// Swipes select the matching tab; tab taps move the pager through the listener set in
			// onCreateOptionsMenu.
			mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
			mViewPager.setCurrentItem(position, true);
			// Fades the tab bar from its current background color to the color of the starting
			// page.
			setTabColor(position);
			mSectionsPagerAdapter.notifyDataSetChanged();

		}
		Toolbar toolbar_main = (Toolbar) findViewById(R.id.toolbar_main);
		if (toolbar_main != null) {
			// Titles come from the adapter's fixed strings; a position outside 0 to 3 gives a null
			// title.
			toolbar_main.setTitle(mSectionsPagerAdapter.getPageTitle(position));
			setSupportActionBar(toolbar_main);
		}
	}

	/**
	 * Refreshes each contact's party mode in the database, then updates the three mode images and
	 * the name fields from preferences on every return to the screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences sp = getSharedPreferences("PartyPrefs", MODE_PRIVATE);
		PartyDB partyDB = new PartyDB();
		partyDB.updateContactsPartymodes(this);
		CircularImageView image_pending = (CircularImageView) findViewById(R.id.image_modepending);
		if (image_pending != null) {
			image_pending.setBorderColor(ContextCompat.getColor(this, R.color.colorGrey));
			String uri_string = sp.getString("img_pending", "");
			// The last decoded path is remembered in pendingPath, so the bitmap is decoded only
			// when the stored path differs; the path is recorded before decoding, so a null bitmap
			// is not retried until the path changes.
			if (!uri_string.equals("") && !pendingPath.equals(uri_string)) {
				pendingPath = uri_string;
				Bitmap bm = MyImage.decodeSampledBitmapFromPath(uri_string, Globals.PROFILE_IMAGE_SMALL, Globals.PROFILE_IMAGE_SMALL);
				if (bm != null) {
					image_pending.setImageBitmap(bm);
				}
			}
		}

		CircularImageView image_on = (CircularImageView) findViewById(R.id.image_modeon);
		if (image_on != null) {
			image_on.setBorderColor(ContextCompat.getColor(this, R.color.colorGreen));
			String uri_string = sp.getString("img_on", "");
			if (!uri_string.equals("") && !onPath.equals(uri_string)) {
				onPath = uri_string;
				// The "on" image is decoded at the large profile size, the pending and off images
				// at the small one.
				Bitmap bm = MyImage.decodeSampledBitmapFromPath(uri_string, Globals.PROFILE_IMAGE_LARGE, Globals.PROFILE_IMAGE_LARGE);
				if (bm != null) {
					image_on.setImageBitmap(bm);
				}
			}
		}
		CircularImageView image_off = (CircularImageView) findViewById(R.id.image_modeoff);
		if (image_off != null) {
			image_off.setBorderColor(ContextCompat.getColor(this, R.color.colorRed));
			String uri_string = sp.getString("img_off", "");
			if (!uri_string.equals("") && !offPath.equals(uri_string)) {
				offPath = uri_string;
				Bitmap bm = MyImage.decodeSampledBitmapFromPath(uri_string, Globals.PROFILE_IMAGE_SMALL, Globals.PROFILE_IMAGE_SMALL);
				if (bm != null) {
					image_off.setImageBitmap(bm);
				}
			}
		}
		SharedPreferences sharedpreferences;
		sharedpreferences = getSharedPreferences("PartyPrefs", Context.MODE_PRIVATE);
		TextView nickname_text;
		nickname_text = (TextView) findViewById(R.id.nickname);
		String nickname,firstname,lastname,fullname;
		if (nickname_text != null) {
			nickname = sharedpreferences.getString("partyname", "");
			if (!nickname.equals("")) {
				// A stored nickname is shown with a leading "~"; an empty one shows the
				// add-nickname prompt instead.
				nickname = "~" + nickname;
			} else {
				nickname = getResources().getString(R.string.addnickname);
			}
			nickname_text.setText(nickname);
		}
		TextView fullname_text;
		fullname_text = (TextView) findViewById(R.id.full_name);
		if (fullname_text != null) {
			firstname = sharedpreferences.getString("firstname", "");
			lastname = sharedpreferences.getString("lastname", "");
			// fullname stays null until a non-empty part is found: "Ann" and "Lee" give "Ann Lee",
			// only "Lee" gives "Lee", and two empty strings leave null, which shows the add-name
			// prompt.
			fullname = null;
			if (!firstname.equals("")) {
				fullname = firstname;
			}
			if (!lastname.equals("")) {
				if(fullname!=null){
					fullname += " ";
				}
				fullname = (fullname != null) ? fullname + lastname : lastname;
			}
			if(fullname!=null){
				fullname_text.setText(fullname);
			}else{
				fullname_text.setText(R.string.addname);
			}
		}
	}

	/**
	 * Maps a page index to its tab color; any other index leaves the color as it is.
	 */
	private void setTabColor(int position) {
		switch (position) {
			case POSITION_PARTYMODE:
				animateColorChange(ContextCompat.getColor(getBaseContext(), R.color.colorMainTab));
				break;
			case POSITION_PARTYPEOPLE:
				animateColorChange(ContextCompat.getColor(getBaseContext(), R.color.colorPartypeopleTab));
				break;
			case POSITION_PARTYCROWD:
				animateColorChange(ContextCompat.getColor(getBaseContext(), R.color.colorPartycrowdTab));
				break;
			case POSITION_PARTYPROFILE:
				animateColorChange(ContextCompat.getColor(getBaseContext(), R.color.colorPartyprofileTab));
				break;
		}
	}

	/**
	 * Interpolates over 250 ms in ARGB space from the tab bar's current color to colorTo. The cast
	 * requires the tab layout's background to be a ColorDrawable.
	 */
	private void animateColorChange(int colorTo) {
		if (tabLayout != null) {
			int colorFrom = ((ColorDrawable) tabLayout.getBackground()).getColor();
			ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
			colorAnimation.setDuration(250); // milliseconds
			colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					tabLayout.setBackgroundColor((int) animator.getAnimatedValue());
				}

			});
			colorAnimation.start();
		}
	}

	/**
	 * Non-static so it can read the activity's fragments array; the page count is the array
	 * length.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}

		@Override
		public int getCount() {
			return fragments.length;
		}

		/**
		 * Toolbar titles are fixed strings keyed by the POSITION_ constants; an unknown position
		 * returns null.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			String pagetitle = null;
			switch (position) {
				case POSITION_PARTYMODE:
					pagetitle = "partymode";
					break;
				case POSITION_PARTYPEOPLE:
					pagetitle = "partypeople";
					break;
				case POSITION_PARTYCROWD:
					pagetitle = "partycrowds";
					break;
				case POSITION_PARTYPROFILE:
					pagetitle = "partyprofile";
					break;
			}
			return pagetitle;
		}
	}

	/**
	 * Holds the mode switch. A drag ends in pmodeChanged, which updates the status bar at once and
	 * posts SendPmode after a delay; SendPmode stores the mode and starts the send service, and an
	 * error broadcast makes handleError restore lastPmode.
	 */
	public static class Main_partymode extends Fragment implements NetworkResponseHandler{
		private String sid, uid;
		private SharedPreferences sharedpreferences;
		ActivityMain appState;
		NetworkResponseBroadcastReceiver networkResponseBroadcastReceiver;
		Handler sendHandler = new Handler();
		SendPmode sendPmode = new SendPmode();
		/**
		 * Horizontal range of the disco ball, in pixels of the decoded bitmaps, set in
		 * onCreateView: min is 0, max is the width difference, mid is half of max.
		 */
		float bgMarginMax, bgMarginMin, bgMarginMid;
		/**
		 * Mode stored in preferences when the last drag ended; handleError writes it back.
		 */
		short lastPmode = Globals.PARTYMODE_NA;
		private static final int ID_BACKGROUND = 1;

		/**
		 * Updates the contact count when "pm_contacts" changes. It is kept in a field because
		 * SharedPreferences holds its listeners only weakly. getView is null before the view
		 * exists, so early changes are skipped.
		 */
		SharedPreferences.OnSharedPreferenceChangeListener sp_listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if("pm_contacts".equals(key)) {
					View v = getView();
					if(v!=null) {
						TextView pm_contacts = (TextView) v.findViewById(R.id.pm_contacts);
						if(pm_contacts!=null) {
							pm_contacts.setText(String.valueOf(sharedPreferences.getInt("pm_contacts", 0)));
						}
					}
				}
			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The fragment relies on being hosted by ActivityMain; appState is used for the pager,
			// services and broadcasts.
			appState = ((ActivityMain) getActivity());
			sharedpreferences = appState.getSharedPreferences("PartyPrefs", Context.MODE_PRIVATE);
			sharedpreferences.registerOnSharedPreferenceChangeListener(sp_listener);
			// Finishes the activity when no session and user id are stored; the ids it reads are
			// also sent by SendPmode.
			checkIfAuthenticated();
			networkResponseBroadcastReceiver = new NetworkResponseBroadcastReceiver(this);
			// The receiver's action is this class's name, the same string SendPmode passes to the
			// send service as the "bcr" extra.
			IntentFilter receiveFilter = new IntentFilter(this.getClass().getName());
			LocalBroadcastManager.getInstance(appState).registerReceiver(networkResponseBroadcastReceiver, receiveFilter);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_main_partymode, container, false);
			// The two bitmaps are decoded only to measure them: a background 600 wide and a ball
			// 200 wide give a max of 400 and a mid of 200.
			Bitmap bitmap_background = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.mode_big_01, new BitmapFactory.Options());
			Bitmap bitmap_discoball = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.mode_big_discoball, new BitmapFactory.Options());
			bgMarginMax = bitmap_background.getWidth() - bitmap_discoball.getWidth();
			bgMarginMin = 0;
			bgMarginMid = bgMarginMax / 2;

			// Tapping the contact count or its icon moves the pager to the partypeople page.
			View.OnClickListener switchToPeopleListener = new View.OnClickListener() {
				public void onClick(View v) {
					appState.mViewPager.setCurrentItem(ActivityMain.POSITION_PARTYPEOPLE);
				}
			};

			TextView pm_contacts = (TextView) v.findViewById(R.id.pm_contacts);
			if (pm_contacts != null) {
				pm_contacts.setText(String.valueOf(sharedpreferences.getInt("pm_contacts", 0)));
				pm_contacts.setOnClickListener(switchToPeopleListener);
			}

			ImageView pm_contacts_ico = (ImageView) v.findViewById(R.id.ico_partycontacts);
			if (pm_contacts_ico != null) {
				pm_contacts_ico.setOnClickListener(switchToPeopleListener);
			}

			final ImageView discoball = (ImageView) v.findViewById(R.id.discoball);
			final ImageView modeSwitchBackground = (ImageView) v.findViewById(R.id.modeswitchbackground_overlay);

			// Drags the ball along the switch and fades in the off or on background as it nears an
			// end. The fields keep the grab offset and last position between events of one
			// gesture.
			View.OnTouchListener onTouchListener = new View.OnTouchListener() {
				float x_cord;
				float x, dX, dY;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Stops the ViewPager from taking the horizontal drag as a page swipe;
							// released again on ACTION_UP.
							v.getParent().requestDisallowInterceptTouchEvent(true);
							// Offset between the view's left edge and the finger, so the ball
							// keeps its grab point while moving.
							dX = v.getX() - event.getRawX();
							dY = v.getY() - event.getRawY();
							break;
						case MotionEvent.ACTION_MOVE:
							x = event.getRawX();
							x_cord = x + dX;
							// Clamping to the ends makes a drag past an end land exactly on
							// bgMarginMin or bgMarginMax, which ACTION_UP needs.
							if (x_cord > bgMarginMax) {
								x_cord = bgMarginMax;
							}
							if (x_cord < bgMarginMin) {
								x_cord = bgMarginMin;
							}
							float alpha;
							discoball.setX(x_cord);
							// Left of mid the off image fades out towards the center, right of mid
							// the on image fades in: with mid 200, x 50 gives alpha 0.75 and x 300
							// gives alpha 0.5.
							if (x_cord < bgMarginMid) {
								modeSwitchBackground.setImageResource(R.drawable.mode_big_01);
								alpha = 1 - (x_cord * (1 / bgMarginMid));
								modeSwitchBackground.setAlpha(alpha);
							} else {
								modeSwitchBackground.setImageResource(R.drawable.mode_big_07);
								alpha = ((x_cord - bgMarginMid) * (1 / bgMarginMid));
								modeSwitchBackground.setAlpha(alpha);
							}
							break;
						case MotionEvent.ACTION_UP:
							v.getParent().requestDisallowInterceptTouchEvent(false);
							// Only a release exactly at an end sets off or on; with max 400, a
							// release at 399 gives pending and recenters the ball with no overlay.
							if (x_cord == bgMarginMin) {
								pmodeChanged(Globals.PARTYMODE_OFF);
							} else if (x_cord == bgMarginMax) {
								pmodeChanged(Globals.PARTYMODE_ON);
							} else {
								pmodeChanged(Globals.PARTYMODE_NA);
								modeSwitchBackground.setAlpha(0f);
								discoball.setX(bgMarginMid);
							}
							break;
						default:
							// Other actions are not consumed and go on to the default handling.
							return false;
					}
					return true;
				}
			};
			discoball.setOnTouchListener(onTouchListener);
			return v;
		}

		/**
		 * Starts token registration, syncs contacts, expires an old mode, may switch to on from
		 * the next crowd time, then draws the mode.
		 */
		@Override
		public void onResume() {
			super.onResume();
			if (checkPlayServices()) {
				Intent gcmregistration = new Intent(appState, RegistrationIntentService.class);
				appState.startService(gcmregistration);
			}
			// A granted permission sends contacts at once. Otherwise they are sent from
			// onRequestPermissionsResult, which matches the same request code.
			int permission = MyPermissions.request(getActivity(), this, READ_CONTACTS, Globals.MY_PERMISSIONS_REQUEST_READ_CONTACTS);
			// The result code comes from MyPermissions, not directly from the platform check.
			if (permission == MyPermissions.GRANTED) {
				sendContacts();
			}
			refreshContacts();
			short pmode = (short) sharedpreferences.getInt("partymode", Globals.PARTYMODE_NA);
			long pmode_time = sharedpreferences.getLong("pm_time", 0);
			SharedPreferences.Editor editor = sharedpreferences.edit();
			// mode 2 falls back to 0 after 6 hours, mode 1 after 12 hours
			if (pmode == Globals.PARTYMODE_ON) {
				// Times are in seconds; a stored time later than now also counts as expired.
				if (System.currentTimeMillis() / 1000 - Globals.PARTYMODEON_DURATION > pmode_time || System.currentTimeMillis() / 1000 < pmode_time) {
					editor.putInt("partymode", Globals.PARTYMODE_NA);
					pmode = Globals.PARTYMODE_NA;
				}
			} else if (pmode == Globals.PARTYMODE_OFF) {
				if (System.currentTimeMillis() / 1000 - Globals.PARTYMODEOFF_DURATION > pmode_time || System.currentTimeMillis() / 1000 < pmode_time) {
					editor.putInt("partymode", Globals.PARTYMODE_NA);
					pmode = Globals.PARTYMODE_NA;
				}
			}
			// With the mode pending, the next crowd start replaces the stored time only when it is
			// later; otherwise the time becomes 0, and the window check below then fails for any
			// current clock.
			if (pmode == Globals.PARTYMODE_NA) {
				PartyDB partyDB = new PartyDB();
				long nextCrowdTime = 0;
				nextCrowdTime = partyDB.getNextCrowdTime(getContext());
				if (nextCrowdTime > pmode_time) {
					pmode_time = nextCrowdTime;
				} else {
					pmode_time = 0;
				}
				// Within PARTYMODEON_DURATION seconds after that start the mode turns on and is
				// sent at once, without the 2000 ms delay; run stores the current time as pm_time,
				// not the crowd time.
				if (System.currentTimeMillis() / 1000 > pmode_time && System.currentTimeMillis() / 1000 < pmode_time + Globals.PARTYMODEON_DURATION) {
					editor.putInt("partymode", Globals.PARTYMODE_ON);
					pmode = Globals.PARTYMODE_ON;
					sendPmode.setPmode(pmode);
					sendPmode.run();
				}
			}
			// One apply covers the expiry and auto-on writes made above.
			editor.apply();
			setPmodeGUI(pmode);
		}

		/**
		 * Sets the status bar, text, overlay, ball position and page background for a fixed mode;
		 * a value other than the three modes changes nothing.
		 */
		private void setPmodeGUI(short pmode){
			View v = getView();
			if(v!=null) {
				LinearLayout bg = (LinearLayout) v.findViewById(R.id.bg);
				final ImageView modeSwitchBackground = (ImageView) v.findViewById(R.id.modeswitchbackground_overlay);
				ImageView statusbar = (ImageView) v.findViewById(R.id.statusbar);
				TextView status = (TextView) v.findViewById(R.id.textView_status);
				ImageView discoball = (ImageView) v.findViewById(R.id.discoball);
				FrameLayout frame = (FrameLayout) v.findViewById(R.id.switchFrame);
				LinearLayout.LayoutParams frameParams = (LinearLayout.LayoutParams) frame.getLayoutParams();
				// Setting the frame's own layout params again requests a new layout for the switch
				// frame.
				frame.setLayoutParams(frameParams);
				if(modeSwitchBackground!=null && statusbar!=null && status!=null && discoball!=null && bg!=null) {
					switch (pmode) {
						case Globals.PARTYMODE_NA:
							statusbar.setImageResource(R.drawable.mode_bar_pending);
							status.setText(R.string.modepending);
							status.setTextColor(ContextCompat.getColor(appState, R.color.colorGrey));
							modeSwitchBackground.setImageResource(R.drawable.mode_big_04);
							modeSwitchBackground.setAlpha(1f);
							discoball.setX(bgMarginMid);
							bg.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_partymode_pending));
							break;
						case Globals.PARTYMODE_OFF:
							statusbar.setImageResource(R.drawable.mode_bar_off);
							status.setText(R.string.modeoff);
							status.setTextColor(ContextCompat.getColor(appState, R.color.colorRed));
							modeSwitchBackground.setImageResource(R.drawable.mode_big_01);
							modeSwitchBackground.setAlpha(1f);
							discoball.setX(bgMarginMin);
							bg.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_partymode_off));
							break;
						case Globals.PARTYMODE_ON:
							statusbar.setImageResource(R.drawable.mode_bar_on);
							status.setText(R.string.modeon);
							status.setTextColor(ContextCompat.getColor(appState, R.color.colorGreen));
							modeSwitchBackground.setImageResource(R.drawable.mode_big_07);
							modeSwitchBackground.setAlpha(1f);
							discoball.setX(bgMarginMax);
							bg.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_partymode_on));
							break;
					}
				}
			}
		}


		@Override
		public void onDestroy() {
			super.onDestroy();
			// Pairs with the registration in onCreate, so the receiver lives as long as the
			// fragment.
			LocalBroadcastManager.getInstance(appState).unregisterReceiver(networkResponseBroadcastReceiver);
		}


		@Override
		public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
			switch (requestCode) {
				case Globals.MY_PERMISSIONS_REQUEST_READ_CONTACTS:
					// An empty result array, as when the request is cancelled, sends nothing.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						sendContacts();
					}
			}
		}

		/**
		 * Both contact methods start the same service; the "action" extra picks the job. Each
		 * resume starts a name refresh, and a contact upload when permission is already held.
		 */
		public void sendContacts() {
			Intent sendContacts = new Intent(appState, ContactsIntentService.class);
			sendContacts.putExtra("action", "send_contacts");
			appState.startService(sendContacts);
		}

		public void refreshContacts() {
			Intent refreshContacts = new Intent(appState, ContactsIntentService.class);
			refreshContacts.putExtra("action", "refresh_names");
			appState.startService(refreshContacts);
		}

		/**
		 * Shows the new mode's status bar and text at once and schedules the send. lastPmode is
		 * read from preferences first, because SendPmode writes the new mode only when it runs.
		 */
		private void pmodeChanged(short pmode) {
			lastPmode = (short) sharedpreferences.getInt("partymode", Globals.PARTYMODE_NA);
			int resImg;
			int resStatus;
			int color;
			// NA and any unknown value show the pending look.
			switch (pmode) {
				case Globals.PARTYMODE_OFF:
					resImg = R.drawable.mode_bar_off;
					resStatus = R.string.modeoff;
					color = R.color.colorRed;
					break;
				case Globals.PARTYMODE_ON:
					resImg = R.drawable.mode_bar_on;
					resStatus = R.string.modeon;
					color = R.color.colorGreen;
					break;
				default:
					resImg = R.drawable.mode_bar_pending;
					resStatus = R.string.modepending;
					color = R.color.colorGrey;
			}
			View v = getView();
			if (v != null) {
				ImageView statusbar = (ImageView) v.findViewById(R.id.statusbar);
				if (statusbar != null) {
					statusbar.setImageResource(resImg);
				}
				TextView status = (TextView) v.findViewById(R.id.textView_status);
				if (status != null) {
					status.setText(resStatus);
					status.setTextColor(ContextCompat.getColor(appState, color));
				}
			}
			// Returning to the stored mode cancels a send that has not run yet. A change is sent
			// only after 2000 ms, so quick back-and-forth drags produce no request. The runnable
			// is one shared instance, posted at most once, so it sends the mode set last, once.
			if(lastPmode==pmode){
				// Example: stored off, drag to on posts a send; dragging back to off within 2000
				// ms removes it, so nothing is sent.
				sendHandler.removeCallbacks(sendPmode);
			}else {
				sendPmode.setPmode(pmode);
				sendHandler.removeCallbacks(sendPmode);
				sendHandler.postDelayed(sendPmode, 2000);
			}
		}

		/**
		 * Dispatches on the "action" extra of a response broadcast; JSON errors are only printed,
		 * so the recorded times stay unchanged.
		 */
		@Override
		public void handleResponse(Intent intent) {
			String action;
			action = intent.getStringExtra("action");
			switch (action) {
				case "gcm":
					String omsg = intent.getStringExtra("omsg");
					if (omsg != null) {
						try {
							JSONObject jsonObject = new JSONObject(omsg);
							String state = jsonObject.getString("state");
							// Only a "success" state records the token send time, in seconds.
							if (state.equals("success")) {
								SharedPreferences.Editor editor = sharedpreferences.edit();
								editor.putLong("gcm_token_sent", System.currentTimeMillis() / 1000);
								editor.apply();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case "send_contacts":
					try {
						// The app users among the sent numbers are stored, and the time of this
						// sync is recorded.
						JSONObject jsonObject = new JSONObject(intent.getStringExtra("omsg"));
						Intent upsert = new Intent(appState, PartyDBIntentService.class);
						upsert.putExtra(PartyDBIntentService.METHOD, PartyDBIntentService.METHOD_UPSERT);
						upsert.putExtra(PartyDBIntentService.ADDRESSBOOK, jsonObject.getJSONObject("contacts").toString());
						appState.startService(upsert);
						sharedpreferences.edit().putLong("contacts_sent", System.currentTimeMillis() / 1000).apply();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
			}
		}

		/**
		 * Any error broadcast to this fragment, whatever its action, puts the mode from before the
		 * last drag back into preferences and onto the screen.
		 */
		@Override
		public void handleError(Intent intent) {
			SharedPreferences.Editor spe = sharedpreferences.edit();
			spe.putInt("partymode", lastPmode);
			spe.apply();
			setPmodeGUI(lastPmode);
		}

		/**
		 * One shared instance per fragment; setPmode must be called before it is posted or run.
		 */
		private class SendPmode implements Runnable{
			short pmode = Globals.PARTYMODE_NA;

			private void setPmode(short pmode) {
				this.pmode = pmode;
			}

			/**
			 * Runs on the handler's thread, created with the fragment, so it may touch views and
			 * show a dialog.
			 */
			@Override
			public void run() {
				// Seconds since the epoch, the unit the expiry checks in onResume compare against.
				long pmode_time = System.currentTimeMillis() / 1000;
				String country_code = sharedpreferences.getString("country_code", "");
				SharedPreferences.Editor editor = sharedpreferences.edit();
				editor.putInt("partymode", pmode);
				editor.putLong("pm_time", pmode_time);
				// tvmedia is true only for the country code "AT"; apply updates the in-memory
				// values at once, so the read below sees this value, not the default.
				editor.putBoolean("tvmedia", country_code.equals("AT"));
				editor.apply();
				JSONObject req_data = new JSONObject();
				try {
					req_data.put("pmode", pmode);
					req_data.put("pmode_time", pmode_time);
					req_data.put("action", "set_pmode");
					req_data.put("sid", sid);
					req_data.put("uid", uid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent sendData = new Intent(appState, SendDataIntentService.class);
				// Names the broadcast action for the response, which this fragment's receiver
				// filters on.
				sendData.putExtra("bcr", Main_partymode.class.getName());
				sendData.putExtra("imsg", req_data.toString());
				sendData.putExtra("action", "set_pmode");
				appState.startService(sendData);
				// Only a switch to off, with tvmedia set, shows the dialog; yes opens a fixed web
				// page through ACTION_VIEW and no just closes it.
				if (sharedpreferences.getBoolean("tvmedia", true) && pmode == Globals.PARTYMODE_OFF) {
					LayoutInflater factory = LayoutInflater.from(appState);
					final View view = factory.inflate(R.layout.dialog_mode_off, null);

					new AlertDialog.Builder(appState).setTitle(R.string.tvmedia_title).setView(view).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String url = "http://m.heute.at/tamedia/widgets/?mobile=&page=tv%2Fmain";
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							startActivity(i);
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
			}
		}

		/**
		 * Loads the session and user id; either missing ends the activity, though onCreate still
		 * goes on to register the receiver.
		 */
		private void checkIfAuthenticated() {
			sid = sharedpreferences.getString("sid", null);
			uid = sharedpreferences.getString("uid", null);
			if (sid == null || uid == null) {
				appState.finish();
			}
		}

		/**
		 * Returns true only when Play services are ready; otherwise it shows the resolution dialog
		 * or a toast and returns false, so registration is retried on a later resume.
		 */
		private boolean checkPlayServices() {
			GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
			int resultCode = apiAvailability.isGooglePlayServicesAvailable(appState);
			if (resultCode != ConnectionResult.SUCCESS) {
				if (apiAvailability.isUserResolvableError(resultCode)) {
					apiAvailability.getErrorDialog(appState, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
				} else {
					Toast.makeText(appState, R.string.error_no_google_play, Toast.LENGTH_LONG).show();
				}
				return false;
			}
			return true;
		}
	}

	/**
	 * Lists contacts from the database with a search filter in the options menu and shows a toast
	 * when a "partify" response arrives.
	 */
	public static class Main_partypeople extends Fragment implements NetworkResponseHandler {
		ListView listView;
		ActivityMain appState;
		ContactAdapter contactAdapter = null;
		NetworkResponseBroadcastReceiver networkResponseBroadcastReceiver;
		/**
		 * The view and adapter are built once and reused on later onCreateView calls, so the list
		 * keeps its adapter and filter.
		 */
		boolean listViewSet = false;
		View v = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Lets onCreateOptionsMenu below show the search item that the activity hides.
			setHasOptionsMenu(true);
			this.appState = ((ActivityMain) getActivity());
			networkResponseBroadcastReceiver = new NetworkResponseBroadcastReceiver(this);
			IntentFilter receiveFilter = new IntentFilter(this.getClass().getName());
			LocalBroadcastManager.getInstance(appState).registerReceiver(networkResponseBroadcastReceiver, receiveFilter);
		}
		@Override
		public void onResume() {
			super.onResume();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			if(v==null) {
				v = inflater.inflate(R.layout.fragment_main_partypeople, container, false);
				listView = (ListView) v.findViewById(R.id.contact_list);
			}
			FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getContext(), ActivityAddToCrowd.class);
					startActivity(intent);
				}
			});
			if(!listViewSet) {
				PartyDB partyDB = new PartyDB();
				// A null filter loads every person from the database for the partypeople list
				// type.
				contactAdapter = new ContactAdapter(appState, partyDB.getPeopleFromDb(getContext(), null), ContactAdapter.LIST_TYPE_PARTYPEOPLE);
				listView.setAdapter(contactAdapter);
				listViewSet = true;
			}
			return v;
		}

		/**
		 * Runs after the activity's menu is built; FragmentPagerAdapter hides the menus of
		 * fragments that are not the current page, so search shows only on this page. Each call
		 * resets the filter to an empty query.
		 */
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			MenuItem item = menu.findItem(R.id.search);
			item.setVisible(true);
			contactAdapter.updateContacts("");
			SearchManager searchManager = (SearchManager) appState.getSystemService(Context.SEARCH_SERVICE);
			SearchView searchView = (SearchView) item.getActionView();
			searchView.setSearchableInfo(searchManager.getSearchableInfo(appState.getComponentName()));
			SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String newText) {
					// Filtering happens on each keystroke; submit only consumes the event.
					contactAdapter.updateContacts(newText);
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					return true;
				}
			};
			searchView.setOnQueryTextListener(textChangeListener);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			LocalBroadcastManager.getInstance(appState).unregisterReceiver(networkResponseBroadcastReceiver);
		}

		@Override
		public void handleResponse(Intent intent) {
			String action;
			action = intent.getStringExtra("action");
			switch (action) {
				case "partify":
					try {
						// The phone number comes from the request echoed in "imsg", not from the
						// reply; a number not in the adapter shows no toast.
						JSONObject jsonObject = new JSONObject(intent.getStringExtra("imsg"));
						String phone_nr = jsonObject.getString("partify");
						ContactItem contactItem = contactAdapter.getItemByPhone_Nr(phone_nr);
						if(contactItem!=null) {
							String displayMsg = contactItem.getName() + " " + appState.getResources().getString(R.string.partify_success);
							Toast.makeText(getContext(), displayMsg, Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
			}
		}

		@Override
		public void handleError(Intent intent) {

		}
	}

	/**
	 * Shows crowds from the database; the adapter is rebuilt on every resume, so new crowds appear
	 * when the page is shown again.
	 */
	public static class Main_partycrowd extends Fragment {
		ActivityMain appState;
		ListView listView;
		CrowdAdapter crowdAdapter = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.appState = ((ActivityMain) getActivity());
		}
		@Override
		public void onResume() {
			super.onResume();
			PartyDB partyDB = new PartyDB();
			ArrayList<CrowdItem> crowds = partyDB.getCrowdsFromDB(appState);
			crowdAdapter = new CrowdAdapter(appState, crowds);
			// Looked up in the activity's whole view tree, not only in this fragment's view.
			ImageView emptystate = (ImageView)appState.findViewById(R.id.emptystate);
			if(emptystate!=null) {
				// A list holding nothing or only one header counts as empty and shows the empty
				// state.
				if (crowds.isEmpty() || (crowds.size() == 1 && crowds.get(0).isHeader())) {
					emptystate.setVisibility(View.VISIBLE);
				}else{
					emptystate.setVisibility(View.GONE);
				}
			}
			if(listView!=null) {
				listView.setAdapter(crowdAdapter);
				listView.invalidate();
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_main_partycrowd, container, false);
			listView = (ListView) v.findViewById(R.id.crowd_list);
			FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getContext(), ActivityAddToCrowd.class);
					startActivity(intent);
				}
			});
			return v;
		}
	}

	/**
	 * Shows the profile fields from preferences; tapping the table opens the profile editor.
	 */
	public static class Main_partyprofile extends Fragment {
		ActivityMain appState;
		public static final int LAYOUT_PARTYDATA = 0;
		public static final int LAYOUT_PARTYPICS = 1;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			this.appState = ((ActivityMain) getActivity());
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_main_partyprofile, container, false);
		}

		public void onResume(){
			super.onResume();
			setPartydataLayout();
		}

		/**
		 * Safe to call before the view exists, when it does nothing; called from onResume and from
		 * the activity's onCreateOptionsMenu. Each row is hidden while its preference holds its
		 * default: "" for text, 0 for birthday, -1 for gender.
		 */
		public void setPartydataLayout(){
			View v = getView();
			if(v!=null) {
				SharedPreferences sharedpreferences;
				sharedpreferences = getContext().getSharedPreferences("PartyPrefs", Context.MODE_PRIVATE);
				TextView textview;
				textview = (TextView) v.findViewById(R.id.mailaddress_text);
				if (textview != null) {
					if (sharedpreferences.getString("email", "").equals("")) {
						textview.setVisibility(View.GONE);
					} else {
						textview.setVisibility(View.VISIBLE);
						textview.setText(sharedpreferences.getString("email", ""));
					}
				}
				textview = (TextView) v.findViewById(R.id.birthday_date);
				if (textview != null) {
					if (sharedpreferences.getLong("birthday", 0) == 0) {
						textview.setVisibility(View.GONE);
					} else {
						textview.setVisibility(View.VISIBLE);
						// The stored long is formatted as epoch milliseconds in the device's date
						// format.
						textview.setText(DateFormat.getDateFormat(getContext()).format(sharedpreferences.getLong("birthday", 0)));
					}
				}
				textview = (TextView) v.findViewById(R.id.address_text);
				if (textview != null) {
					if (sharedpreferences.getString("address", "").equals("")) {
						textview.setVisibility(View.GONE);
					} else {
						textview.setVisibility(View.VISIBLE);
						textview.setText(sharedpreferences.getString("address", ""));
					}
				}
				textview = (TextView) v.findViewById(R.id.gender_text);
				if (textview != null) {
					int gender = sharedpreferences.getInt("gender", -1);
					if (gender == -1) {
						textview.setVisibility(View.GONE);
					} else {
						textview.setVisibility(View.VISIBLE);
						// A gender value other than the two constants makes the row visible but
						// leaves its text as set in the layout.
						if (gender == Globals.SP_PROFILE_GENDER_FEMALE) {
							textview.setText(R.string.female);
						} else if (gender == Globals.SP_PROFILE_GENDER_MALE) {
							textview.setText(R.string.male);
						}
					}
				}
				TableLayout tableLayout = (TableLayout)v.findViewById(R.id.profile_data);
				if(tableLayout!=null){
					tableLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getContext(), ActivityEditProfile.class);
							startActivity(intent);
						}
					});
				}
			}
		}
	}

	/**
	 * Builds the menu with search hidden; the people page shows it again. The one-time block wires
	 * the header and tab listeners and may run on a later menu build if the toolbar is not found
	 * the first time.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_options, menu);
		MenuItem menuItem = menu.findItem(R.id.search);
		menuItem.setVisible(false);
		if (!toolbarHeightAndStuffSet) {
			final Toolbar toolbar_main = (Toolbar) findViewById(R.id.toolbar_main);
			if (toolbar_main != null) {
				fragment_partyprofile.setPartydataLayout();
				LinearLayout name_field = (LinearLayout) findViewById(R.id.name_field);
				if (name_field != null) {
					name_field.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(view.getContext(), ActivityEditProfile.class);
							startActivity(intent);
						}
					});
				}
				// Collapsed height is the theme's action bar size; expanded height is the
				// toolbar's height when this runs.
				final int collapsedHeight = getActionBarHeight();
				final int expandedHeight = toolbar_main.getHeight();
				toolbarHeightAndStuffSet = true;
				// Opened on the profile tab, the toolbar stays expanded with its profile elements.
				if (mViewPager.getCurrentItem() != POSITION_PARTYPROFILE) {
					toolbar_main.getLayoutParams().height = getActionBarHeight();
					toolbar_main.findViewById(R.id.profile_elements).setVisibility(View.GONE);
				}
				// Tab taps move the pager and set the title and color; entering the profile tab
				// expands the toolbar, leaving it collapses it. Every tab event hides the
				// keyboard.
				tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
					@Override
					public void onTabSelected(TabLayout.Tab tab) {
						int pos = tab.getPosition();
						mViewPager.setCurrentItem(pos, true);
						toolbar_main.setTitle(mSectionsPagerAdapter.getPageTitle(pos));
						setTabColor(pos);
						if(pos==POSITION_PARTYPROFILE) {
							animateToolbar(toolbar_main, expandedHeight, false);
							toolbar_main.findViewById(R.id.profile_elements).setVisibility(View.VISIBLE);
						}
						View v = getCurrentFocus();
						if(v != null){
							hiddenKeyboard(v);
						}
					}

					@Override
					public void onTabUnselected(TabLayout.Tab tab) {
						if(tab.getPosition()==POSITION_PARTYPROFILE) {
							animateToolbar(toolbar_main, collapsedHeight, true);
							toolbar_main.findViewById(R.id.profile_elements).setVisibility(View.GONE);
						}
						View v = getCurrentFocus();
						if(v != null){
							hiddenKeyboard(v);
						}
					}

					@Override
					public void onTabReselected(TabLayout.Tab tab) {
						mViewPager.setCurrentItem(tab.getPosition(), true);
						View v = getCurrentFocus();
						if(v != null){
							hiddenKeyboard(v);
						}
					}

					// Animates v's layout height towards heightTo over 200 ms, starting from its
					// height when the animation is created.
					private void animateToolbar(final View v, final int heightTo, final boolean collapse) {
						Animation animationExpand = new Animation() {
							int heightFrom = v.getHeight();
							@Override
							protected void applyTransformation(float interpolatedTime, Transformation t) {
								// Expanding from 56 to 200 at time 0.5 gives a delta of 72 and a
								// height of 128; collapsing from 200 to 56 at time 0.25 uses
								// factor 0.75, a delta of 108 and a height of 164.
								float factor = interpolatedTime;
								if(collapse){
									factor = 1 - interpolatedTime;
								}
								ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
								int newHeight;
								// The last frame sets the exact target, so rounding of the delta
								// cannot leave the height off by a pixel.
								if (interpolatedTime == 1) {
									newHeight = heightTo;
								} else {
									int heightDelta = (int)(Math.abs(heightTo-heightFrom) * factor);
									if(collapse){
										newHeight = heightTo + heightDelta;
									}else{
										newHeight = heightFrom + heightDelta;
									}

								}
								layoutParams.height = newHeight;
								v.requestLayout();
							}

							@Override
							public boolean willChangeBounds() {
								return true;
							}
						};
						animationExpand.setDuration(200);
						v.startAnimation(animationExpand);
					}
				});
			}
		}
		return true;
	}

	/**
	 * Set once the toolbar setup in onCreateOptionsMenu has run, so later menu builds do not add
	 * it again.
	 */
	private boolean toolbarHeightAndStuffSet = false;

	/**
	 * Returns the theme's action bar size in pixels, or 0 when the attribute does not resolve.
	 */
	private int getActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)){
				actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			}
		}else {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}
		return actionBarHeight;
	}

	/**
	 * Paths of the images last shown in the header; "" means none has been loaded since the
	 * activity was created.
	 */
	private String onPath = "";
	private String offPath = "";
	private String pendingPath = "";

	/**
	 * Hides the soft keyboard for the window of the given focused view.
	 */
	private void hiddenKeyboard(View v){
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}


	/**
	 * Settings, imprint and feedback items each open their activity; every item is still passed to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Intent intent = null;
		switch (id) {
			case R.id.settings:
				intent = new Intent(this, ActivitySettings.class);
				break;
			case R.id.impressum:
				intent = new Intent(this, ActivityImpressum.class);
				break;
			case R.id.feedback:
				intent = new Intent(this, ActivityFeedback.class);
				break;
		}
		if (intent != null) {
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}
}
