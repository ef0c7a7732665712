// Stand-in for the RippleDrawable library (dreamers.graphics): createRipple hands on to the
// platform's android.graphics.drawable.RippleDrawable, wrapping the view's current background.
package dreamers.graphics;

import android.content.res.ColorStateList;
import android.view.View;

public class RippleDrawable {

	public static void createRipple(View v, int primaryColor) {
		v.setBackground(new android.graphics.drawable.RippleDrawable(ColorStateList.valueOf(primaryColor),
				v.getBackground(), null));
	}
}
