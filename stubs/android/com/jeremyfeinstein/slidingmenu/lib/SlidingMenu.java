// Stand-in for the SlidingMenu library (jfeinstein10): a FrameLayout that holds the content view
// and, behind it, the menu (the "behind" view). Showing the menu slides the content to the right
// so that the menu, as wide as this view less the behind offset, shows on the left. A swipe from
// the left edge opens the menu (TOUCHMODE_MARGIN), and a tap on the content left visible closes it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;

	private View _content;
	private View _menu;
	private int _behindOffset;
	private int _touchModeAbove = TOUCHMODE_MARGIN;
	private final int _marginThreshold;
	private final int _touchSlop;
	private float _downX;
	private boolean _swallowGesture;

	public SlidingMenu(Context context) {
		super(context);
		_marginThreshold = (int) (48 * context.getResources().getDisplayMetrics().density);
		_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setContent(View content) {
		if (_content != null) {
			removeView(_content);
		}
		_content = content;
		addView(content);
	}

	public void setMenu(View menu) {
		if (_menu != null) {
			removeView(_menu);
		}
		_menu = menu;
		menu.setVisibility(GONE);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.rightMargin = _behindOffset;
		addView(menu, 0, params);
	}

	public void setBehindOffsetRes(int resID) {
		_behindOffset = (int) getResources().getDimension(resID);
		if (_menu != null) {
			((LayoutParams) _menu.getLayoutParams()).rightMargin = _behindOffset;
			_menu.requestLayout();
			slideContent();
		}
	}

	public void setTouchModeAbove(int mode) {
		_touchModeAbove = mode;
	}

	public boolean isMenuShowing() {
		return _menu != null && _menu.getVisibility() == VISIBLE;
	}

	public void showMenu() {
		if (_menu != null) {
			_menu.setVisibility(VISIBLE);
			slideContent();
		}
	}

	public void showContent() {
		if (_menu != null) {
			_menu.setVisibility(GONE);
			slideContent();
		}
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		slideContent();
	}

	/** The content moves right by the menu's width while the menu shows. */
	private void slideContent() {
		if (_content != null) {
			_content.setTranslationX(isMenuShowing() ? getWidth() - _behindOffset : 0);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			_downX = event.getX();
			_swallowGesture = isMenuShowing() && _downX >= getWidth() - _behindOffset;
			if (_swallowGesture) {
				showContent();
			}
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !_swallowGesture && _menu != null
				&& !isMenuShowing() && _touchModeAbove == TOUCHMODE_MARGIN && _downX < _marginThreshold
				&& event.getX() - _downX > _touchSlop) {
			// The swipe opens the menu: the views under the finger get a cancel instead.
			_swallowGesture = true;
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
			showMenu();
		}
		return _swallowGesture || super.dispatchTouchEvent(event);
	}
}
