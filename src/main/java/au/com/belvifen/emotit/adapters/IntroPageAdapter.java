/*
 * Serves a fixed set of intro images as swipeable pages, one page per array entry. For each page,
 * instantiateItem inflates the item_intro layout and starts loading the asset image, then adds the
 * page to the pager. When the load finishes, the listener sets the bitmap on that page's image
 * view. The inflated wrapper is both the page view and the key object the pager tracks, so
 * destroyItem removes it and isViewFromObject matches on it.
 */
package au.com.belvifen.emotit.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import au.com.belvifen.emotit.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class IntroPageAdapter extends PagerAdapter
    {
    /**
     * File names under the images folder in assets; the array is held by reference, so the page
     * count follows its length.
     */
    private final String[] _images;
    private final LayoutInflater _inflater;

    public IntroPageAdapter(Context context, String[] images)
        {
        this._images = images;

        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

    @Override
    public void destroyItem(View container, int position, Object object)
        {
        ((ViewPager) container).removeView((View) object);
        }

    @Override
    public int getCount()
        {
        return _images.length;
        }

    @Override
    public Object instantiateItem(ViewGroup view, int position)
        {
        // attachToRoot is false because the wrapper is added to the pager explicitly after the
        // image load is started.
        RelativeLayout wrapper = (RelativeLayout) _inflater.inflate(R.layout.item_intro, view, false);

        final ImageView imageImageView = (ImageView) wrapper.findViewById(R.id.imageViewBanner);

        String imageUri = "assets://images/" + _images[position];
        // Loading is asynchronous, so the page is shown before the bitmap arrives; the final image
        // view is captured by the listener and filled in only on success.
        ImageLoader.getInstance().loadImage(imageUri, new SimpleImageLoadingListener()
            {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                imageImageView.setImageBitmap(loadedImage);
                }
            });

        ((ViewPager) view).addView(wrapper, 0);

        return wrapper;
        }

    @Override
    public boolean isViewFromObject(View viewPager, Object object)
        {
        // The key object is the wrapper itself, so a page matches only its own wrapper.
        return viewPager.equals(object);
        }
    }
