/*
 * Lists the operators for the country currently held in WtaTransferFragment.mCountry, with each
 * name shown minus that country's name. Tapping a row fills the fragment's selected-operator label
 * and logo and stores a new Operator built from the row in mOperator. It then calls loadProducts
 * and swaps the operators panel for the selected-operator and products panels. mCountry must be
 * set on the fragment before any row is bound or clicked, since both read its name.
 */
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
import com.dorvoto.topapp.wta.models.Operator;

import java.util.List;

public class WtaOperatorAdapter extends RecyclerView.Adapter<WtaOperatorAdapter.ViewHolder> {

    /**
     * Taken from the parent in onCreateViewHolder for Picasso; set before any bind because
     * RecyclerView creates holders first.
     */
    private Context mContext;

    private WtaTransferFragment transferFragment;

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView name;

        public ImageView image;

        public ViewHolder(View view) {

            super(view);

            this.name = view.findViewById(R.id.operator_name);

            this.image = view.findViewById(R.id.operator_image);

        }
    }

    private List<Operator> mOperatorList;

    public WtaOperatorAdapter(List<Operator> operatorList, WtaTransferFragment fragment) {

        this.mOperatorList = operatorList;

        this.transferFragment = fragment;

    }

    @Override
    public WtaOperatorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.partial_operator_row, parent, false);

        this.mContext = parent.getContext();

        return new WtaOperatorAdapter.ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final Operator operator = this.mOperatorList.get(position);

        // Strips the country name wherever it appears. For example, country "Kenya" and operator
        // "Kenya Airtel" give " Airtel", with the leading space kept.
        String operatorName = operator.getName().replace(transferFragment.mCountry.getName(), "").replace(" ", " ");

        holder.name.setText(operatorName);

        Picasso.with(this.mContext).load(operator.getImage()).into(holder.image);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((TextView) transferFragment.mView.findViewById(R.id.selected_operator)).setText(operator.getName().replace(transferFragment.mCountry.getName(), "").replace(" ", " "));

                ImageView imageView = transferFragment.mView.findViewById(R.id.selected_operator_logo);

                Picasso.with(mContext).load(operator.getImage()).into(imageView);

                // A fresh Operator is made from name, id and image, so the fragment holds its own
                // object rather than the list element.
                transferFragment.mOperator = new Operator(operator.getName(), operator.getId(), operator.getImage());

                // Products are requested before the panels change, so the products panel is shown
                // while they load.
                transferFragment.loadProducts();

                transferFragment.show(R.id.selected_operator_container);

                transferFragment.hide(R.id.operators_container);

                transferFragment.show(R.id.products_container);
            }
        });

    }

    @Override
    public int getItemCount() {

        return this.mOperatorList.size();

    }

}
