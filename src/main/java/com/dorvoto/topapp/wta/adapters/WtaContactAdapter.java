/*
 * Binds a list of Contact objects to RecyclerView rows, each with a name, an image and five
 * radio-button slots for phone numbers. Tapping a row toggles the slots. If the first slot is
 * showing, all slots are hidden and cleared. Otherwise the contact's numbers are read from the
 * Contacts provider, de-duplicated and shown. Checking a slot writes the choice straight into the
 * shared WtaTransferFragment through its public mView and mContact fields. It then either starts
 * an MSISDN lookup for internationally prefixed numbers or opens the country picker.
 */
package com.dorvoto.topapp.wta.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.fragments_new.WtaTransferFragment;
import com.dorvoto.topapp.wta.models.Contact;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WtaContactAdapter extends RecyclerView.Adapter<WtaContactAdapter.ViewHolder> {

    /**
     * Taken from the parent in onCreateViewHolder and used by Picasso during binding; RecyclerView
     * creates a holder before binding it, so it is set by the time it is read.
     */
    protected Context mContext;

    protected WtaTransferFragment transferFragment;

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView name;

        public ImageView image;

        /**
         * The five slots in fixed order; their count is also the cap on how many numbers a row can
         * show.
         */
        List<RadioButton> phoneNumbers = new ArrayList<RadioButton>();

        public ViewHolder(View view) {

            super(view);

            this.name = view.findViewById(R.id.contact_name);

            this.image = view.findViewById(R.id.contact_image);

            // After super(view), itemView is the same view, so these lookups match the ones above.
            this.phoneNumbers.add((RadioButton) itemView.findViewById(R.id.phone_number_1));
            this.phoneNumbers.add((RadioButton) itemView.findViewById(R.id.phone_number_2));
            this.phoneNumbers.add((RadioButton) itemView.findViewById(R.id.phone_number_3));
            this.phoneNumbers.add((RadioButton) itemView.findViewById(R.id.phone_number_4));
            this.phoneNumbers.add((RadioButton) itemView.findViewById(R.id.phone_number_5));

        }
    }

    private List<Contact> mContactList;

    public WtaContactAdapter(List<Contact> contactList, WtaTransferFragment fragment) {

        mContactList = contactList;

        this.transferFragment = fragment;

    }

    @Override
    public WtaContactAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.partial_contact_row, parent, false);

        // Replaced on every create; all holders come from the same parent, so the value stays
        // usable.
        mContext = parent.getContext();

        return new WtaContactAdapter.ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final Contact contact = mContactList.get(position);

        holder.name.setText(contact.getName());

        // A contact without an image gets the profile placeholder, so a recycled row never keeps
        // another contact's picture.
        if (contact.getImage() != null) {

            Picasso.with(mContext).load(contact.getImage()).into(holder.image);

        } else {

            Picasso.with(mContext).load(R.mipmap.profile).into(holder.image);
        }

        // Position is captured at bind time and later used by handlePhoneNumbers to find the
        // contact id to query.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                handlePhoneNumbers(view, holder, position);

            }
        });

        // Listeners are re-attached on every bind, replacing the old ones, so each closure refers
        // to the contact bound now.
        for (int i = 0; i < holder.phoneNumbers.size(); i++) {
            holder.phoneNumbers.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    RadioButton radioButton = (RadioButton) view;

                    // Only a click that leaves the button checked acts as a selection.
                    if (radioButton.isChecked()) {

                        // contact selected

                        transferFragment.show(R.id.selected_contact_container);

                        transferFragment.hide(R.id.search_contact_container);

                        // The fragment gets the same Contact object as the list, so the
                        // updateNumber call below changes both.
                        transferFragment.mContact = contact;

                        ImageView image = transferFragment.mView.findViewById(R.id.selected_contact_image);

                        if (contact.getImage() != null) {

                            Picasso.with(mContext).load(contact.getImage()).into(image);

                        } else {

                            Picasso.with(mContext).load(R.mipmap.profile).into(image);
                        }

                        ((TextView) transferFragment.mView.findViewById(R.id.selected_contact)).setText(contact.getName());

                        // The raw text goes to updateNumber. The label shows it without dashes and
                        // spaces, and the prefix test below also drops parentheses.
                        String phoneNumber = radioButton.getText().toString();

                        ((TextView) transferFragment.mView.findViewById(R.id.selected_contact_number)).setText(phoneNumber.replace("-", "").replace(" ", ""));

                        transferFragment.mContact.updateNumber(phoneNumber);

                        // For example, "(011) 234-5678" becomes "0112345678", which starts with
                        // "011" and so goes to loadMSISDN. "(555) 123-4567" becomes "5551234567"
                        // and opens the country list instead.
                        phoneNumber = phoneNumber.replace(")", "").replace("(", "").replace("-", "").replace(" ", "");

                        // numbers with an international prefix are looked up directly, others need a country first
                        if (phoneNumber.startsWith("011") || phoneNumber.startsWith("+") || phoneNumber.startsWith("00")) {

                            transferFragment.loadMSISDN("phone_number_selected", phoneNumber);

                        } else {

                            // The number is already stored in mContact, so only the country choice
                            // is still missing.
                            transferFragment.show(R.id.countries_container);

                        }
                    }
                }
            });
        }

        // Every bind starts with all slots hidden and unchecked, so a recycled holder never shows
        // the previous contact's numbers or choice.
        for (int i = 0; i < holder.phoneNumbers.size(); i++) {

            // These resets run after the listeners are set, so they do not trigger a selection.
            holder.phoneNumbers.get(i).setVisibility(View.GONE);

            holder.phoneNumbers.get(i).setChecked(false);

        }
    }

    /**
     * Whether slot 0 is visible serves as the open/closed state, because filling the slots always
     * makes slot 0 visible first. A contact with no phone rows leaves slot 0 hidden, so each tap
     * queries the provider again.
     */
    private void handlePhoneNumbers(View view, ViewHolder holder, int position) {

        if (holder.phoneNumbers.get(0).getVisibility() == View.VISIBLE) {

            for (int i = 0; i < holder.phoneNumbers.size(); i++) {

                holder.phoneNumbers.get(i).setVisibility(View.GONE);

                holder.phoneNumbers.get(i).setChecked(false);
            }

        } else {

            ContentResolver contentResolver = view.getContext().getContentResolver();

            // Selects only Phone rows whose CONTACT_ID matches this contact's id. Of the two
            // projected columns, only NUMBER is read.
            Cursor cursor = contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{mContactList.get(position).getId()}, null);

            List<String> numbers = new ArrayList<String>();

            int count = 0;

            // At most five rows are read before de-duplication, so duplicate rows leave fewer
            // filled slots. For example, "123", "1 23" and "456" give "123", "123", "456" and show
            // two slots.
            while (cursor.moveToNext() && count < holder.phoneNumbers.size()) {

                // Inner spaces are removed before comparison, so numbers that differ only in
                // spacing count as duplicates.
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace(" ", "").trim();

                numbers.add(number);

                count++;
            }

            // LinkedHashSet drops repeats but keeps first-seen order. Its size is at most five, so
            // k never goes past the last slot.
            Set<String> noDupes = new LinkedHashSet<String>(numbers);

            Iterator<String> it = noDupes.iterator();

            int k = 0;

            while (it.hasNext()) {

                String s = it.next();

                holder.phoneNumbers.get(k).setText(s);

                holder.phoneNumbers.get(k).setVisibility(View.VISIBLE);

                k++;
            }

            cursor.close();

        }
    }

    @Override
    public int getItemCount() {

        return mContactList.size();

    }

}
