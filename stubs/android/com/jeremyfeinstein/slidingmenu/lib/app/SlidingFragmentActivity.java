// Stand-in for the SlidingMenu library's SlidingFragmentActivity (jfeinstein10): an Activity whose
// content view sits in a SlidingMenu together with the menu set by setBehindContentView.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.Activity;
import android.os.Bundle;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends Activity {

	private SlidingMenu _slidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_slidingMenu = new SlidingMenu(this);
		super.setContentView(_slidingMenu);
	}

	@Override
	public void setContentView(int layoutResID) {
		_slidingMenu.setContent(getLayoutInflater().inflate(layoutResID, _slidingMenu, false));
	}

	public void setBehindContentView(int layoutResID) {
		_slidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, _slidingMenu, false));
	}

	public SlidingMenu getSlidingMenu() {
		return _slidingMenu;
	}

	public void toggle() {
		_slidingMenu.toggle();
	}
}
