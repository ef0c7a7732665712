/*
 * Shows a swipeable tutorial of four image pages, with a row of dot markers and a done button.
 * onCreate builds the pager and one marker per page, and gives each marker its page index as its
 * view id. onPageSelected uses that id to light the current marker and shows the done button only
 * on the last page. The done button opens MainActivity with a cleared back stack when the activity
 * was launched with EXTRA_FIRST_VISIT true; otherwise it just finishes.
 */
package au.com.belvifen.emotit.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.adapters.IntroPageAdapter;
import au.com.evrevex.exceptions.EMLException;
import au.com.evrevex.utils.ActivityHelper;

public class IntroActivity extends Activity
		implements ViewPager.OnPageChangeListener, View.OnClickListener {
	/**
	 * Intent extra read by onDoneClick; a missing extra counts as false.
	 */
	public static final String
			EXTRA_FIRST_VISIT = "extraFirstVisit";
	// Views
	private ImageButton _doneImageButton;

	// Click
	@Override
	public void onClick(View v) {
		// Only the done button is handled; clicks from any other view are ignored.
		switch (v.getId()) {
			case R.id.imageButtonDone:
				onDoneClick();
				break;
		}
	}

	// Page Change
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Markers are matched by view id, which onCreate set to the page index, so with position 2
	 * selected only the third marker gets the active drawable. The done button appears at position
	 * length - 1 (3 for four pages) and is set INVISIBLE elsewhere, which keeps its layout space.
	 */
	@Override
	public void onPageSelected(int position) {
		// Switch Active Image
		LinearLayout markersWrapper = (LinearLayout) findViewById(R.id.linearLayoutMarkerWrapper);

		for (int i = 0; i < markersWrapper.getChildCount(); i++) {
			ImageView marker = (ImageView) markersWrapper.getChildAt(i);
			if (marker.getId() == position) {
				marker.setImageResource(R.drawable.shape_pager_marker_active);
			} else {
				marker.setImageResource(R.drawable.shape_pager_marker);
			}
		}
		// Show done button if last page
		if (position == getIntroPages().length - 1) {
			_doneImageButton.setVisibility(View.VISIBLE);
		} else if (_doneImageButton.getVisibility() == View.VISIBLE) {
			_doneImageButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Builds a new array on each call; its length drives the page count, the marker count and the
	 * last-page test.
	 */
	private String[] getIntroPages() {
		String[] pages = {
				"EM_Android Tutorial_01.png",
				"EM_Android Tutorial_02.png",
				"EM_Android Tutorial_03.png",
				"EM_Android Tutorial_04.png",
		};
		return pages;
	}

	private int getMarkerDimension() {
		return getResources().getDimensionPixelSize(R.dimen.padding_medium);
	}

	/**
	 * A first visit clears the stack and opens MainActivity, so back does not return to the
	 * tutorial. Otherwise finish returns to the screen that opened it, such as MainActivity's
	 * how-to-use item, which passes false.
	 */
	private void onDoneClick() {
		boolean firstVisit = false;

		if (getIntent().getBooleanExtra(EXTRA_FIRST_VISIT, false)) {
			firstVisit = true;
		}

		if (firstVisit) {
			try {
				ActivityHelper.clearStackAndStart(this, MainActivity.class);
			} catch (EMLException e) {
				e.printStackTrace();
			}
		} else {
			finish();
		}
	}

	// Lifecycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Content
		setContentView(R.layout.activity_intro);
		// With no pages nothing below runs, so no pager, markers or done-button listener are set
		// up.
		if (getIntroPages() == null || getIntroPages().length <= 0) {
			return;
		}
		// Pager
		ViewPager bannerViewPager = (ViewPager) findViewById(R.id.viewPagerBanner);
		bannerViewPager.setAdapter(new IntroPageAdapter(this, getIntroPages()));
		bannerViewPager.setOnPageChangeListener(this);
		// Markers
		LinearLayout markersWrapper = (LinearLayout) findViewById(R.id.linearLayoutMarkerWrapper);
		for (int i = 0; i < getIntroPages().length; i++) {
			ImageView marker = new ImageView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					getMarkerDimension(), getMarkerDimension()
			);
			// Right margin only, so markers are spaced left to right, with a trailing gap after
			// the last one.
			lp.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.padding_medium), 0);
			marker.setLayoutParams(lp);
			// This id is what onPageSelected compares with the selected position.
			marker.setId(i);
			// Page 0 is shown first, so its marker starts active before any page change fires.
			if (i == 0) {
				marker.setImageResource(R.drawable.shape_pager_marker_active);
			} else {
				marker.setImageResource(R.drawable.shape_pager_marker);
			}
			// Clears any background so only the marker drawable shows.
			marker.setBackgroundResource(0);
			markersWrapper.addView(marker);
		}
		// Done Button
		_doneImageButton = (ImageButton) findViewById(R.id.imageButtonDone);
		_doneImageButton.setOnClickListener(this);
	}
}
