/*
 * Backs a classic AdapterView with operator names and logos and supports filtering by name. It
 * keeps two list fields. mOperatorInfoList is what getView, getCount and getItem read.
 * mOperatorInfoFilterList is the full set that CustomFilter always searches. Both start as the
 * same list passed in. The filter builds a new matching list off the main thread, then
 * publishResults swaps it into mOperatorInfoList and calls notifyDataSetChanged to redraw. An
 * empty or null query restores the full list.
 */
package com.dorvoto.topapp.wta.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.models.Operator;

import java.util.ArrayList;
import java.util.List;

public class WtaSupportedOperatorAdaptor extends BaseAdapter implements Filterable {

    // Declare Variables

    protected CustomFilter mCustomFilter;

    private Context mContext = null;

    protected List<Operator> mOperatorInfoList = new ArrayList<>();

    protected List<Operator> mOperatorInfoFilterList = new ArrayList<>();

    public WtaSupportedOperatorAdaptor(List<Operator> list, Context context) {

        this.mContext = context;

        this.mOperatorInfoList = list;

        // Both fields point at the same list object, not copies, until the first filter result
        // replaces mOperatorInfoList.
        this.mOperatorInfoFilterList = list;

    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // Views are inflated only when none is recycled. The holder is kept in the view's tag, so
        // the id lookups run once per view.
        if (view == null) {

            // With a null root, the row's root layout parameters from XML are not applied by the
            // inflater.
            view = LayoutInflater.from(mContext).inflate(R.layout.supported_operator_info, null);

            TextView nameView = view.findViewById(R.id.grid_item_label);

            ImageView imageView = view.findViewById(R.id.grid_item_image);

            ViewHolder holder = new ViewHolder(nameView, imageView);

            view.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        holder.nameTextView.setText(mOperatorInfoList.get(position).getName());

        Picasso.with(mContext).load(mOperatorInfoList.get(position).getImage()).into(holder.imageView);

        return view;
    }

    private class ViewHolder {
        private final TextView nameTextView;
        private final ImageView imageView;

        public ViewHolder(TextView nameTextView, ImageView imageView) {
            this.nameTextView = nameTextView;
            this.imageView = imageView;
        }
    }

    public int getCount() {
        return mOperatorInfoList.size();
    }

    public long getItemId(int position) {
        // Uses indexOf, which compares with equals, so the id is the index of the first equal
        // operator in the shown list.
        return mOperatorInfoList.indexOf(getItem(position));
    }

    public Object getItem(int position) {
        return mOperatorInfoList.get(position);
    }

    @Override
    public Filter getFilter() {

        if (mCustomFilter == null) {

            mCustomFilter = new CustomFilter();

        }
        return mCustomFilter;
    }

    private class CustomFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            if (constraint == null || constraint.length() <= 0) {

                results.count = mOperatorInfoFilterList.size();

                results.values = mOperatorInfoFilterList;

            } else {

                // Both sides are upper-cased, making the match case-insensitive. For example,
                // "tel" matches "Airtel".
                String constraintString = constraint.toString().toUpperCase();

                List<Operator> filterList = new ArrayList<>();

                for (int i = 0; i < mOperatorInfoFilterList.size(); i++) {

                    if (mOperatorInfoFilterList.get(i).getName()
                            .toUpperCase().contains(constraintString)) {

                        filterList.add(mOperatorInfoFilterList.get(i));

                    }
                }

                results.count = filterList.size();

                results.values = filterList;

            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,

                                      FilterResults results) {

            // performFiltering always stores a List<Operator> in values, so this cast holds for
            // results it produced.
            mOperatorInfoList = (List<Operator>) results.values;

            notifyDataSetChanged();

        }
    }

}
