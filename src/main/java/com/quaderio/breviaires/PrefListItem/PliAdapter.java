/*
 * Binds PlItem objects to hib_item rows for a list dialog. Each item fills its own icon, while the
 * adapter sets the name, the description and two state icons. mCurrentPosition marks the row that
 * shows the switched-on toggle; it is set from outside and only affects rows as they are bound.
 */
package com.quaderio.breviaires.PrefListItem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaderio.breviaires.R;

import java.util.ArrayList;

public class PliAdapter extends ArrayAdapter<PlItem> {

        /**
         * Defaults to 0, so the first row shows as on until setCurrentPosition is called; a
         * negative value marks no row.
         */
        private int mCurrentPosition;

        public PliAdapter(Context context, ArrayList<PlItem> items)
        {
            super(context, R.layout.hib_item, items);
        }

        /**
         * Set current position.
         *
         * @param currentPosition Current position of item.
         */
        public void setCurrentPosition(int currentPosition)
        {
            // No notifyDataSetChanged here, so rows already shown keep their toggle until they are
            // bound again.
            this.mCurrentPosition = currentPosition;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are reused: the ViewHolder kept in the tag holds the children already found, so
            // findViewById runs only when a row is inflated.
            ViewHolder viewHolder; // view lookup cache stored in tag
            final View result;


            final PlItem item = getItem(position);
            if (item == null)
            {
                // A null item returns the recycled view unchanged, which may itself be null.
                return convertView;
            }

            if (convertView == null) {

                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.hib_item, parent, false);
                viewHolder.name = convertView.findViewById(R.id.hib_name);
                viewHolder.description = convertView.findViewById(R.id.hib_description);
                viewHolder.icon = convertView.findViewById(R.id.hib_icon);
                viewHolder.activation = convertView.findViewById(R.id.hib_activation);
                viewHolder.delete = convertView.findViewById(R.id.hib_delete);
                result=convertView;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                result=convertView;
            }

            // Each bind calls manageIcon, so a recycled icon view is reset or reloaded for this
            // item; storage items may start a download here.
            item.manageIcon(getContext(),viewHolder.icon);
            viewHolder.name.setText(item.name);
            viewHolder.description.setText(item.description);

            // The add-image row has no toggle, and only LOCAL rows show the delete icon.
            viewHolder.activation.setVisibility(item.type == PlItem.PLITYPE.ADD_LOCAL ? View.GONE: View.VISIBLE );
            viewHolder.activation.setImageResource(position == mCurrentPosition ? R.drawable.ic_toggle_switch_outline : R.drawable.ic_toggle_switch_off_outline);
            viewHolder.delete.setVisibility(item.type == PlItem.PLITYPE.LOCAL ? View.VISIBLE: View.GONE );

            return result;
        }

        private static class ViewHolder {
            TextView name;
            TextView description;
            ImageView icon;
            ImageView delete;
            ImageView activation;
        }
}
