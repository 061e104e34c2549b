package com.dorvoto.topapp.wta.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.fragments_new.WtaTransferFragment;
import com.dorvoto.topapp.wta.models.Country;

import java.util.List;

/**
 * Lists the countries for a number without an international prefix. Tapping one picks it for the
 * transfer and checks the picked contact's number with that country's code.
 */
public class WtaCountryAdapter extends RecyclerView.Adapter<WtaCountryAdapter.ViewHolder> {

    protected Context mContext;

    protected WtaTransferFragment transferFragment;

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView name;

        public ImageView image;

        public ViewHolder(View view) {

            super(view);

            this.name = view.findViewById(R.id.country_name);

            this.image = view.findViewById(R.id.country_image);
        }
    }

    private List<Country> mCountryList;

    public WtaCountryAdapter(List<Country> countryList, WtaTransferFragment fragment) {

        mCountryList = countryList;

        this.transferFragment = fragment;
    }

    @Override
    public WtaCountryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.partial_country_row, parent, false);

        mContext = parent.getContext();

        return new WtaCountryAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final Country country = mCountryList.get(position);

        holder.name.setText(country.getName());

        Picasso.with(mContext).load(country.getImage()).into(holder.image);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                transferFragment.mCountry = country;

                ((TextView) transferFragment.mView.findViewById(R.id.selected_country)).setText(country.getName());

                Picasso.with(mContext).load(country.getImage()).into((ImageView) transferFragment.mView.findViewById(R.id.selected_country_flag));

                transferFragment.show(R.id.selected_country_container);

                transferFragment.hide(R.id.countries_container);

                // appendCountryCodeToContact puts the country's code in front of the local number
                String phoneNumber = transferFragment.mContact.getNumber().replace(")", "").replace("(", "").replace("-", "").replace(" ", "");

                transferFragment.loadMSISDN("country_selected", phoneNumber);
            }
        });
    }

    @Override
    public int getItemCount() {

        return mCountryList.size();
    }
}
