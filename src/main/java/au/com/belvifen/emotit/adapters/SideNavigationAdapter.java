/*
 * Shows the side navigation labels in rows built from the layout resource passed in, caching each
 * row's text view in a tag holder. The item at position 4 alone gets a Facebook icon on its right;
 * every other row has its drawables cleared.
 */
package au.com.belvifen.emotit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import au.com.belvifen.emotit.R;

public class SideNavigationAdapter  extends ArrayAdapter<String>
{
    private final int                 _resource;
    private final String[]            _items;
    private final LayoutInflater      _inflater;

    public SideNavigationAdapter(Context context, int resource, String[] items)
    {
        // Passing the items to the superclass makes its count equal the array length.
        super(context, resource, items);

        this._resource = resource;
        this._items    = items;
        this._inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v  = convertView;
        ViewHolder holder;

        if (v == null)
        {
            // The caller-supplied layout must contain textViewItemName, since the holder looks it
            // up.
            v = _inflater.inflate(_resource, parent, false);

            holder = new ViewHolder();

            holder.textView = (TextView) v.findViewById(R.id.textViewItemName);

            v.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) v.getTag();
        }

        // Set the text.
        holder.textView.setText(_items[position]);

        // Connect with Facebook
        if(position == 4)
        {
            // A padding of 16 pixels separates the label from the icon at its right.
            holder.textView.setCompoundDrawablePadding(16);
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_facebook, 0);
        }
        else
        {
            // Needed because a recycled row that once showed position 4 would otherwise keep the
            // icon.
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        return v;
    }

    /**
     * Readable stored UI element for each list item
     */
    public class ViewHolder
    {
        TextView textView;
    }

}
