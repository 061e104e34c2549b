/*
 * Binds a list of TransactionInfo records to collapsible RecyclerView rows. Each row shows a
 * reformatted date and the phone number, and a tap expands it into five detail fields. The adapter
 * keeps the list and the owning WtaTransactionsFragment from its constructor, and picks up the
 * Context in onCreateViewHolder so the ViewHolder's long-press menu can build a confirmation
 * dialog. onBindViewHolder fills the header and collapses every detail row, and
 * toggleTransactionDetails fills and reveals them. Confirming the context-menu dialog passes the
 * row's phone number to the fragment's retriggerTopup.
 */
package com.dorvoto.topapp.wta.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.fragments_new.WtaTransactionsFragment;
import com.dorvoto.topapp.wta.models.TransactionInfo;

import java.util.ArrayList;
import java.util.List;

public class WtaTransactionAdapter extends RecyclerView.Adapter<WtaTransactionAdapter.ViewHolder> {

    /**
     * Binding, toggling and the context menu all read this list by position. It is the caller's
     * list as passed, so later changes to it appear only after the adapter is notified.
     */
    private List<TransactionInfo> mTransactionInfoList;
    /**
     * Stays null until the first view holder is created, and the resend dialog is built with it.
     */
    protected Context mContext;
    /**
     * Receives the retriggerTopup call when a resend is confirmed in the dialog.
     */
    protected WtaTransactionsFragment mTransactionsFragment;

    /**
     * Looks up the header views and the five detail rows once per inflated row, and attaches the
     * long-press menu that offers a resend.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView transaction_date;
        public ImageView image;
        /**
         * The order of the two lists must match (0 id, 1 status, 2 phone, 3 amount, 4 pin),
         * because toggleTransactionDetails() addresses them by index.
         */
        List<TextView> transaction_details = new ArrayList<TextView>();
        List<LinearLayout> transaction_details_layout = new ArrayList<LinearLayout>();

        public ViewHolder(View view) {
            super(view);
            transaction_date = view.findViewById(R.id.transaction_date);
            image = view.findViewById(R.id.contact_image);
            transaction_details.add((TextView) itemView.findViewById(R.id.transaction_id));
            transaction_details.add((TextView) itemView.findViewById(R.id.topup_status));
            transaction_details.add((TextView) itemView.findViewById(R.id.destination_phonenumber));
            transaction_details.add((TextView) itemView.findViewById(R.id.top_up_amount));
            transaction_details.add((TextView) itemView.findViewById(R.id.top_up_pin));
            transaction_details_layout.add((LinearLayout) itemView.findViewById(R.id.transaction_id_layout));
            transaction_details_layout.add((LinearLayout) itemView.findViewById(R.id.topup_status_layout));
            transaction_details_layout.add((LinearLayout) itemView.findViewById(R.id.destination_phonenumber_layout));
            transaction_details_layout.add((LinearLayout) itemView.findViewById(R.id.top_up_amount_layout));
            transaction_details_layout.add((LinearLayout) itemView.findViewById(R.id.top_up_pin_layout));

            // Java runs field initializers before the constructor body, so this listener field is
            // already set here even though it is declared below. Attaching it is what gives the
            // row a context menu on long press.
            view.setOnCreateContextMenuListener(mOnCreateContextMenuListener);
        }

        private final View.OnCreateContextMenuListener mOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // When the adapter has no list, no item is added and the menu stays empty.
                if (mTransactionInfoList != null) {
                    MenuItem action_resend_airtime;
                    action_resend_airtime = menu.add("Click to send top-up again");
                    action_resend_airtime.setOnMenuItemClickListener(mOnMyActionClickListener);
                }
            }
        };

        private final MenuItem.OnMenuItemClickListener mOnMyActionClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // getLayoutPosition is read at click time, so the record looked up is the one the
                // row shows now, not the one at the position it was bound at.
                int pos = getLayoutPosition();
                final TransactionInfo transactionInfo = mTransactionInfoList.get(pos);
                // Uses the Context captured in onCreateViewHolder. The phone number is read once
                // into the prompt and reused in the retrigger call, so the number that is
                // confirmed is the number that was shown.
                new MaterialDialog.Builder(mContext)
                        .theme(Theme.LIGHT)
                        .title("Re-sending Airtime")
                        .titleGravity(GravityEnum.CENTER)
                        .content("Do you want to re-send airtime to " + transactionInfo.getDestinationPhonenumber() + "?")
                        .contentGravity(GravityEnum.CENTER)
                        .positiveText(R.string.OK)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The dialog closes before the fragment starts the new top-up.
                                dialog.dismiss();
                                mTransactionsFragment.retriggerTopup(transactionInfo.getDestinationPhonenumber());
                            }
                        })
                        .negativeText(R.string.Cancel)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();

                            }
                        })
                        .show();
                // Returning true marks the menu click as handled.
                return true;
            }
        };

 }

    /**
     * Stores the list and the fragment as passed; the Context is filled in later by
     * onCreateViewHolder.
     */
    public WtaTransactionAdapter(List<TransactionInfo> dataSet, WtaTransactionsFragment fragment) {
        mTransactionInfoList = dataSet;
        mTransactionsFragment = fragment;
    }

    @Override
    public WtaTransactionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.partial_transaction_row, parent, false);
        // Set again on every holder creation from the parent. This is the Context the resend
        // dialog uses.
        mContext = parent.getContext();
        return new WtaTransactionAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final WtaTransactionAdapter.ViewHolder holder, final int position) {
        TransactionInfo transactionInfo = mTransactionInfoList.get(position);
        // A null or empty date skips reformatting and is printed as it is, so a null date shows as
        // the text null before the phone number.
        if (transactionInfo.getTransactionDate() != null && !transactionInfo.getTransactionDate().equals("")) {
            // Reverse the dash-separated date parts and join them with dots
            String transaction = transactionInfo.getTransactionDate().split(" ")[0];
            // Only the text before the first space is treated as the date, and it is split on
            // dashes.
            String[] toReverse = transaction.split("-");
            String sortedDate = "";
            // Walking the parts backwards with a dot between them turns a-b-c into c.b.a. A date
            // with no dash stays a single part.
            for (int count = toReverse.length - 1; count >= 0; count--) {
                sortedDate += toReverse[count];
                if (count != 0) {
                    sortedDate += ".";
                }
            }

            // Takes the token after the first space as the time. With a stored value a-b-c t, the
            // header reads c.b.a t (phone).
            String timeSorted = transactionInfo.getTransactionDate().split(" ")[1];
            holder.transaction_date.setText(sortedDate + " " + timeSorted + " (" + transactionInfo.getDestinationPhonenumber() + ")");
        } else {
            holder.transaction_date.setText(transactionInfo.getTransactionDate() + " (" + transactionInfo.getDestinationPhonenumber() + ")");
        }

        // The listener captures the bound position, and toggleTransactionDetails uses it to look
        // up the record whose details are shown.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTransactionDetails(v, holder, position);
            }

        });

        // The empty listeners make each detail text clickable, so a tap on a detail is consumed
        // there and does not reach the row's toggle listener.
        for (int i = 0; i < holder.transaction_details.size(); i++) {
            holder.transaction_details.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        // Every bind collapses all five rows, so a recycled holder never shows details left over
        // from an earlier record. The texts are filled only when the row is expanded.
        for (int i = 0; i < holder.transaction_details_layout.size(); i++) {
            holder.transaction_details_layout.get(i).setVisibility(View.GONE);
            holder.transaction_details.get(i).setVisibility(View.GONE);

        }

    }

    /**
     * Uses the visibility of the first detail view as the expanded flag. If it is visible, all
     * five rows are hidden. Otherwise the rows are filled from the record at position and shown.
     */
    private void toggleTransactionDetails(View v, ViewHolder holder, int position) {

        if (holder.transaction_details.get(0).getVisibility() == View.VISIBLE) {
            for (int i = 0; i < holder.transaction_details.size(); i++) {
                holder.transaction_details_layout.get(i).setVisibility(View.GONE);
                holder.transaction_details.get(i).setVisibility(View.GONE);
            }
        } else {
            TransactionInfo transactionInfo = mTransactionInfoList.get(position);
            holder.transaction_details.get(0).setText(transactionInfo.getTransactionID());
            holder.transaction_details.get(0).setVisibility(View.VISIBLE);
            holder.transaction_details_layout.get(0).setVisibility(View.VISIBLE);

            // The status row shows the record's WtaError value.
            holder.transaction_details.get(1).setText(transactionInfo.getWtaError());
            holder.transaction_details.get(1).setVisibility(View.VISIBLE);
            holder.transaction_details_layout.get(1).setVisibility(View.VISIBLE);

            holder.transaction_details.get(2).setText(transactionInfo.getDestinationPhonenumber());
            holder.transaction_details.get(2).setVisibility(View.VISIBLE);
            holder.transaction_details_layout.get(2).setVisibility(View.VISIBLE);

            holder.transaction_details.get(3).setText(transactionInfo.getTopupAmount());
            holder.transaction_details.get(3).setVisibility(View.VISIBLE);
            holder.transaction_details_layout.get(3).setVisibility(View.VISIBLE);

            // The pin text is always set, but its row stays hidden when the pin is empty. Bind and
            // collapse both hide all five rows, so expanding a record with no pin shows four rows.
            holder.transaction_details.get(4).setText(transactionInfo.getTopupPin());
            if (!transactionInfo.getTopupPin().equals("")) {
                holder.transaction_details.get(4).setVisibility(View.VISIBLE);
                holder.transaction_details_layout.get(4).setVisibility(View.VISIBLE);
            }


        }
    }

    @Override
    public int getItemCount() {
        // The count follows the list's current size.
        return mTransactionInfoList.size();
    }

}
