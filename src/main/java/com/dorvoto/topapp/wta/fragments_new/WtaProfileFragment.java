/*
 * Shows the user profile kept in SharedPreference and lets the user edit parts of it. Name, email
 * and ID are only displayed. Phone number and home address are editable and are saved when the
 * save button is tapped. A photo picked from the gallery is shown at once and stored as a Base64
 * PNG under "profile_photo". populateView decodes it again the next time the view is built.
 * onCreateView binds every view before populateView runs, which that method relies on.
 */
package com.dorvoto.topapp.wta.fragments_new;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.utilities.SharedPreference;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

public class WtaProfileFragment extends Fragment {
    protected View mView;
    protected TextView mName;
    protected TextView mEmail;
    protected TextView mDorvoToId;
    protected EditText mEdtPhoneNumber;
    protected EditText mEdtHomeAddress;
    protected ImageView mProfilePhoto;
    protected SharedPreference mSharedPreference;

    /**
     * The request code that onActivityResult matches to recognise a gallery pick.
     */
    protected static final int SELECT_PHOTO = 1989;
    View.OnClickListener saveProfileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The fields are written first. The success toast is shown after every save, whatever
            // was entered.
            saveprofile();
            Toast toast = Toast.makeText(getActivity(), "User profile updated", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.getView().setBackgroundColor(getResources().getColor(R.color.colorToastSuccess));
            toast.show();
        }
    };
    View.OnClickListener selectPicture = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, SELECT_PHOTO);
        }
    };

    public static WtaProfileFragment newinstance() {
        return new WtaProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mSharedPreference = new SharedPreference(getActivity());
        mSharedPreference.setPage("user_profile_page");
        mView = inflater.inflate(R.layout.fragment_profile, container, false);
        // The same profile_photo view both shows the picture and opens the picker when tapped.
        mView.findViewById(R.id.profile_photo).setOnClickListener(selectPicture);

        mName = mView.findViewById(R.id.profile_name);
        mEmail = mView.findViewById(R.id.profile_email);
        mDorvoToId = mView.findViewById(R.id.world_top_app_id);
        mEdtPhoneNumber = mView.findViewById(R.id.phone_number);
        mEdtHomeAddress = mView.findViewById(R.id.home_address);
        mProfilePhoto = mView.findViewById(R.id.profile_photo);
        mView.findViewById(R.id.saveProfile).setOnClickListener(saveProfileListener);
        populateView();
        return mView;
    }

    private void saveprofile() {
        // Whatever the boxes contain is saved as it stands, including an empty string.
        mSharedPreference.setProfileUserPhonenumber(mEdtPhoneNumber.getText().toString());
        mSharedPreference.setProfileUserHomeAddress(mEdtHomeAddress.getText().toString());
    }

    private void setProfilePicture(Bitmap bitmap) {
        mProfilePhoto.setImageBitmap(bitmap);
    }

    private String base64Encode(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect. The full-size bitmap is
        // encoded, and the stored string grows with the picture.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] bytes = byteArrayOutputStream.toByteArray();
        // Base64.DEFAULT breaks lines every 76 characters. base64Decode also uses DEFAULT, so it
        // accepts them.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    private Bitmap base64Decode(String encoded) {
        byte[] bytes = Base64.decode(encoded.getBytes(),
                Base64.DEFAULT);
        // Returns null if the bytes do not form an image. setImageBitmap(null) then leaves the
        // view empty.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private void populateView() {
        mName.setText(mSharedPreference.getProfileUserName());
        mEmail.setText(mSharedPreference.getProfileUserEmail());
        mDorvoToId.setText(mSharedPreference.getWtaID());

        mEdtPhoneNumber.setText(mSharedPreference.getProfileUserPhonenumber());
        mEdtHomeAddress.setText(mSharedPreference.getProfileUserHomeAddress());
        // Reads the same key that onActivityResult writes. The empty default means no photo has
        // been saved, so the layout's image is kept.
        String photo = mSharedPreference.preference.getString("profile_photo", "");
        if (!photo.equals("")) {
            setProfilePicture(base64Decode(photo));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // A cancelled pick returns a result other than RESULT_OK and changes nothing.
        if (requestCode == SELECT_PHOTO && resultCode == Activity.RESULT_OK) {
            try {
                Bitmap picked = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(imageReturnedIntent.getData()));
                setProfilePicture(picked);
                mSharedPreference.editor.putString("profile_photo", base64Encode(picked));
                // commit writes to disk synchronously before returning.
                mSharedPreference.editor.commit();
            } catch (FileNotFoundException e) {
                // The picked image is gone: the photo stays as it was
            }
        }
    }
}
