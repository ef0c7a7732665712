/*
 * Hosts the signed-in screens: a content frame whose fragment is swapped from a sliding side menu,
 * plus action-bar buttons for the menu and for composing. onItemClick maps menu rows to fragments,
 * other activities or actions, and uses _currentFragmentIndex so that tapping the item already
 * shown only toggles the menu. transactFragment records the new fragment, closes an open menu and
 * replaces the content frame. A share dialog is prepared in onCreate, and onActivityResult
 * forwards results to its callback manager. onResume finishes the activity whenever the inherited
 * authOK flag is false.
 */
package au.com.belvifen.emotit.activities;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.adapters.SideNavigationAdapter;
import au.com.belvifen.emotit.fragments.AboutFragment;
import au.com.belvifen.emotit.fragments.ConversationsFragment;
import au.com.belvifen.emotit.fragments.PresetMessagesFragment;
import au.com.belvifen.emotit.fragments.SettingsFragment;
import au.com.belvifen.emotit.listeners.RateUsDialogListener;
import au.com.belvifen.emotit.listeners.ReminderDialogListener;
import au.com.evrevex.exceptions.EMLException;
import au.com.evrevex.extensions.ELog;
import au.com.evrevex.utils.ActivityHelper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class MainActivity extends BaseSlidingFragmentActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener,
		RateUsDialogListener, ReminderDialogListener {
	private static final String	LOG_TAG = "MainActivity";
	/**
	 * Request codes checked in onActivityResult; an OK result for REQUEST_ACCOUNT_SETTINGS toggles
	 * the menu.
	 */
	private static final int
			REQUEST_ACCOUNT_SETTINGS = 301,
			REQUEST_RATE_US_DIALOG = 555;
	/**
	 * Holds the last selected menu item (0, 1, 3, 5 or 7). Tapping that item again only toggles the
	 * menu.
	 */
	private int _currentFragmentIndex;
	/**
	 * The fragment last passed to transactFragment; onCreate fills it before the first
	 * transaction.
	 */
	private Fragment _fragment;

	// facebook
	private CallbackManager callBackManager;
	/**
	 * Created in initFacebookShareDialog together with callBackManager, and used by
	 * onTellAFriendClick.
	 */
	private ShareDialog shareDialog;

	// Click
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imageButtonMenu:
				onMenuClick();
				break;
			case R.id.imageButtonCompose:
				onComposeClick();
				break;
		}
	}

	// Item Click
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows 2, 4, 7 and 8 start an activity or action and leave _currentFragmentIndex
		// unchanged, so tapping the previously shown item afterwards still only toggles the menu.
		switch (position) {
			case 0:
				if (_currentFragmentIndex != 0) {
					_currentFragmentIndex = 0;
					onConversationListClick();
				} else {
					onMenuClick();
				}
				break;
			case 1:
				if (_currentFragmentIndex != 1) {
					_currentFragmentIndex = 1;
					onPresetMessagesClick();
				} else {
					onMenuClick();
				}
				break;
			case 2:
				onHowToUseClick();
				break;
			case 3:
				if (_currentFragmentIndex != 3) {
					_currentFragmentIndex = 3;
					onAboutClick();
				} else {
					onMenuClick();
				}
				break;
			case 4:
				onTellAFriendClick();
				break;
			// Settings is reloaded on every tap; there is no check against the current index here.
			case 5:
				_currentFragmentIndex = 5;
				onSettingsClick();
				break;
			// Row 6 records 7 in _currentFragmentIndex, one of the values listed on the field, so
			// a second tap while it holds 7 only toggles the menu.
			case 6:
				if (_currentFragmentIndex != 7) {
					_currentFragmentIndex = 7;
					onLogoutClick();
				} else {
					onMenuClick();
				}
				break;
			case 7:
				onExportDatabaseClick();
				break;
			case 8:
				// Opens DisplayPictureActivity with a cleared back stack.
				try {
					ActivityHelper.clearStackAndStart(this, DisplayPictureActivity.class);
				} catch (EMLException e) {
					e.printStackTrace();
				}
		}
	}

	// Dismiss
	@Override
	public void onRateUsYesClick() {
		// Tries the store app first through the market scheme; when no app handles it,
		// ActivityNotFoundException is caught and the same package page is opened on the web
		// instead.
		final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}
	/**
	 * The action id arrives as a string under the gcm_actionid key and is parsed to a long for
	 * AddPresetMessageActivity; a non-numeric value throws NumberFormatException.
	 */
	@Override
	public void onReminderYesClick(Bundle args) {
		Intent intent = new Intent(this, AddPresetMessageActivity.class);
		intent.putExtra("extraPresetMessageID", Long.parseLong(args.getString(getString(R.string.gcm_actionid))));
		startActivity(intent);
	}

	/**
	 * The SDK is initialized before the callback manager and dialog are created; the registered
	 * callback only logs success, cancel or error.
	 */
	private void initFacebookShareDialog()
	{
		FacebookSdk.sdkInitialize(getApplicationContext());
		callBackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(callBackManager, new FacebookCallback<Sharer.Result>()
		{
			@Override
			public void onSuccess(Sharer.Result result)
			{

				ELog.d(LOG_TAG, "success");
			}

			@Override
			public void onCancel()
			{
				ELog.d(LOG_TAG, "cancel");
			}

			@Override
			public void onError(FacebookException error)
			{
				ELog.d(LOG_TAG, "error");
			}
		});
	}
	// Action
	private void onAboutClick() {
		transactFragment(new AboutFragment(), true);
	}

	private void onComposeClick() {
		Intent intent = new Intent(this, ContactsActivity.class);
		startActivity(intent);
	}

	private void onConversationListClick() {
		transactFragment(new ConversationsFragment(), true);
	}

	private void onExportDatabaseClick() {
		Helper.exportDatabase(this);
	}

	private void onHowToUseClick() {
		Intent intent = new Intent(this, IntroActivity.class);
		intent.putExtra(IntroActivity.EXTRA_FIRST_VISIT, false);
		startActivity(intent);
	}

	private void onLogoutClick() {
		try {
			ActivityHelper.clearStackAndStart(this, LogoutActivity.class, null);
		} catch (EMLException e) {
			e.printStackTrace();
		}
	}

	private void onMenuClick() {
		toggle();
	}

	private void onPresetMessagesClick() {
		transactFragment(new PresetMessagesFragment(), true);
	}

	private void onSettingsClick() {
		transactFragment(new SettingsFragment(), true);
	}


	private void onTellAFriendClick() {
		// When the share dialog cannot show link content, the tap does nothing.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentTitle("Download this unique messaging app for free! - http://app.example/")
					.setContentDescription(
							"Colour your text with feelings.")
													.setContentUrl(Uri.parse("http://www.app.example/"))
					.build();
			shareDialog.show(linkContent);
	}
	}

	// Utils
	private void transactFragment(Fragment fragment, boolean toggle) {
		// With toggle true, an open menu is closed before the swap and a closed menu stays closed.
		// Replace drops whatever fragment was in the content frame.
		_fragment = fragment;
		if (toggle && getSlidingMenu().isMenuShowing()) {
			toggle();
		}
		getFragmentManager().beginTransaction().replace(R.id.frameLayoutContent, fragment).commit();
	}

	// Activity Result
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands results to the share dialog's callback; callBackManager is set in onCreate, which
		// runs before any result can arrive.
		callBackManager.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_ACCOUNT_SETTINGS:
					onMenuClick();
					break;
			}
		}
	}

	// Lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Action Bar
		getActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.action_bar_main_activity);
		// Content
		setContentView(R.layout.activity_main);
		// Side Navigation
		setBehindContentView(R.layout.side_navigation);
		// Sliding Menu
		getSlidingMenu().setBehindOffsetRes(R.dimen.sliding_menu_offset);
		// Margin touch mode lets the menu be dragged open only from the screen edge.
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// ListView
		ListView sideNavigation = (ListView) findViewById(R.id.listViewSideNavigation);
		sideNavigation.setAdapter(new SideNavigationAdapter(
				this, R.layout.item_side_navigation_list, getResources().getStringArray(R.array.side_navigation_items)
		));
		sideNavigation.setOnItemClickListener(this);
		// Action bar buttons
		((ImageButton) findViewById(R.id.imageButtonMenu)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.imageButtonCompose)).setOnClickListener(this);
		// Main: a preset notification opens the preset messages
		if (getIntent().hasExtra(PRESETMESSAGE)) {
			// Index 1 matches the preset messages row, so a first tap on that row only toggles the
			// menu.
			_currentFragmentIndex = 1;
			_fragment = new PresetMessagesFragment();
		}
		// Defaults to the conversation list, which matches the initial _currentFragmentIndex of 0.
		if (_fragment == null) {
			_fragment = new ConversationsFragment();
		}
		// Fragment: none for a logged-out user, whom onResume sends on to the login screen
		if (Helper.isLoggedIn(this)) {
			transactFragment(_fragment, true);
		}

		// Facebook share dialog
		initFacebookShareDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// authOK is inherited from BaseSlidingFragmentActivity; when it is false the activity
		// finishes.
		if (authOK) {
			ELog.d(LOG_TAG, "all is well");
		}
		else
		{
			finish();
		}
	}
	@Override
	void onGetJSONException(String webServiceAction, String errorMessage) {

	}

}
