/*
 * Binds each TransactionInfo record to a fully expanded row showing its raw date, id, WtaError
 * value, phone number, amount and pin. The constructor keeps the list as passed, and
 * onBindViewHolder reads it by position. The pin row is set visible or gone on every bind, so
 * recycled rows do not keep an earlier record's state.
 */
package com.dorvoto.topapp.wta.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.fragments_new.WtaTransferFragment;
import com.dorvoto.topapp.wta.models.TransactionInfo;

import java.util.List;

public class WtaTransactionInfoAdapter extends RecyclerView.Adapter<WtaTransactionInfoAdapter.ViewHolder> {

    private List<TransactionInfo> mTransactionInfoList;
    /**
     * Set from the parent in onCreateViewHolder.
     */
    private Context mContext;
    private WtaTransferFragment transferFragment;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tr_date;
        public TextView tr_id;
        public TextView res_id;
        public TextView dest_phn;
        public TextView topup_amt;
        public TextView topup_pin;
        public LinearLayout topup_pin_layout;

        public ViewHolder(View view) {
            super(view);
            tr_date = view.findViewById(R.id.transaction_date);
            tr_id = view.findViewById(R.id.transaction_id);
            // In onBindViewHolder this view is filled from getWtaError, not from a separate
            // reserved id.
            res_id = view.findViewById(R.id.reserved_id);
            dest_phn = view.findViewById(R.id.destination_phonenumber);
            topup_amt = view.findViewById(R.id.topup_amount);
            topup_pin = view.findViewById(R.id.topup_pin);
            topup_pin_layout = view.findViewById(R.id.topup_pin_layout);

        }

    }

    public WtaTransactionInfoAdapter(List<TransactionInfo> dataSet) {
        mTransactionInfoList = dataSet;
    }

    @Override
    public WtaTransactionInfoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_transaction_info, parent, false);
        mContext = parent.getContext();
        return new WtaTransactionInfoAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final WtaTransactionInfoAdapter.ViewHolder holder, int position) {
        TransactionInfo transactionInfo = mTransactionInfoList.get(position);
        // The date is shown exactly as stored, unlike the dot-reordered form built in
        // WtaTransactionAdapter.
        holder.tr_date.setText(transactionInfo.getTransactionDate());
        holder.tr_id.setText(transactionInfo.getTransactionID());
        holder.res_id.setText(transactionInfo.getWtaError());
        holder.dest_phn.setText(transactionInfo.getDestinationPhonenumber());
        holder.topup_amt.setText(transactionInfo.getTopupAmount());
        holder.topup_pin.setText(transactionInfo.getTopupPin());
        // getTopupPin() must not be null. The pin row is shown only when the pin is non-empty.
        if (!transactionInfo.getTopupPin().equals("")) {
            holder.topup_pin_layout.setVisibility(View.VISIBLE);
        } else {
            // The explicit hide is needed because holders are reused. Without it, a row that once
            // showed a pin would keep its pin row visible for a record with an empty pin.
            holder.topup_pin_layout.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        // The count follows the list's current size.
        return mTransactionInfoList.size();
    }

}
