/*
 * A full-screen camera screen that captures a voucher and reads its code. A shutter tap calls
 * takeShot with this fragment as callback, and the captured frame arrives in onPictureTaken. There
 * it is cropped to the focus box, turned to grayscale, given more contrast and read by a Google
 * Vision TextRecognizer. The code and the processed image are then handed to
 * WtaConfirmVoucherCodeFragment. onResume binds the views and registers the fragment as the
 * surface callback, surfaceCreated starts the camera, and onPause stops it and unregisters.
 */
package com.dorvoto.topapp.wta.fragments_new;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.camera.AudioManager;
import com.dorvoto.topapp.wta.camera.CameraEngine;
import com.dorvoto.topapp.wta.camera.FocusBoxView;
import com.dorvoto.topapp.wta.camera.Tools;
import com.dorvoto.topapp.wta.utilities.SharedPreference;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WtaSnapperFragment extends Fragment
        implements SurfaceHolder.Callback, View.OnClickListener, Camera.PictureCallback, Camera.ShutterCallback {
    protected View mView;
    protected CameraEngine mCameraEngine;
    protected SurfaceView mCameraFrame;
    protected FocusBoxView mFocusBox;
    protected SharedPreference mSharedPreference;
    protected ImageButton mShutterButton;
    protected Fragment mFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mSharedPreference = new SharedPreference(getActivity());
        mSharedPreference.setPage("snapper_page");
        // The frame's padding is removed and the tabs hidden so the preview fills the screen.
        // Nothing here restores them: MainActivity does when another screen is shown.
        View frame = getActivity().findViewById(R.id.frame);
        if (frame != null)
            frame.setPadding(0, 0, 0, 0);
        View tabControl = getActivity().findViewById(R.id.tabControl);
        if (tabControl != null)
            tabControl.setVisibility(View.GONE);
        mView = inflater.inflate(R.layout.fragment_snaper, container, false);
        return mView;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        android.util.Log.d("SV", "Surface Created - starting camera");
        // After a pause, the old engine is still there but off, so it is restarted here and only
        // logged below. On the first run mCameraEngine is null, and the else branch builds a new
        // engine bound to this holder. The else branch also runs if a restart left the engine off.
        if (mCameraEngine != null && !mCameraEngine.isOn()) mCameraEngine.start();
        if (mCameraEngine != null && mCameraEngine.isOn()) {
            android.util.Log.d("SV", "Camera engine already on");
        } else {
            mCameraEngine = CameraEngine.New(holder);
            mCameraEngine.start();
        }
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onResume() {
        super.onResume();
        mCameraFrame = mView.findViewById(R.id.camera_frame);
        mFocusBox = mView.findViewById(R.id.focus_box);
        mShutterButton = mView.findViewById(R.id.shutter_button);
        SurfaceHolder surfaceHolder = mCameraFrame.getHolder();
        surfaceHolder.addCallback(this);
        // Since API 11 this type is set automatically, so the call matters only on older devices.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mShutterButton.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is stopped before the surface callback is removed, so no preview is left
        // running while the fragment is paused.
        if (mCameraEngine != null && mCameraEngine.isOn()) mCameraEngine.stop();
        SurfaceHolder surfaceHolder = mCameraFrame.getHolder();
        surfaceHolder.removeCallback(this);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // On null data the camera keeps running and the screen does not change.
        if (data == null) return;
        // Only the part of the picture inside the focus box is kept for OCR.
        Bitmap rawImage = Tools.getFocusedBitmap(getActivity(), camera, data, mFocusBox.getBox());
        Bitmap grayScaleImage = com.dorvoto.topapp.wta.camera.Bitmap.toGrayscale(rawImage);
        // The grayscale, higher-contrast bitmap is both read by OCR and passed on to the next
        // screen.
        Bitmap imageForOCR = com.dorvoto.topapp.wta.camera.Bitmap.createContrast(grayScaleImage, 20.0);
        String voucherCodeFromImage = parseVoucherImageWithGoogleVision(imageForOCR);

        // The camera is stopped only after OCR, just before the screen is switched.
        mCameraEngine.stop();
        loadFragment(imageForOCR, voucherCodeFromImage);
    }

    /*
     * this method loads the fragment that contains to process the snapped voucher code
     * */
    private void loadFragment(Bitmap imageBitmap, String voucherCode) {
        // Under these keys the code and image are stored in the new fragment's arguments.
        String VOUCHER_SNAPPED = "voucherCode";
        String VOUCHER_IMAGE = "voucherCodeImage";
        Bundle args = new Bundle();
        args.putString(VOUCHER_SNAPPED, voucherCode);
        args.putParcelable(VOUCHER_IMAGE, imageBitmap);

        mFragment = new WtaConfirmVoucherCodeFragment();
        mFragment.setArguments(args);

        // Uses the activity's support manager, replacing the same frame and adding to the back
        // stack so Back returns here.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frame, mFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /*
     * this method parsers the image that needs to be processed
     * */
    private String parseVoucherImageWithGoogleVision(Bitmap imageForOCR) {
        String voucherCode = null;
        Frame frame = new Frame.Builder()
                .setBitmap(imageForOCR)
                .build();
        try {
            TextRecognizer textRecognizer = new TextRecognizer.Builder(getActivity()).build();
            // SparseArray.get(0) returns the block stored at key 0, or null when there is none. In
            // that case voucherCode stays null.
            SparseArray<TextBlock> textBlocks = textRecognizer.detect(frame);
            if (textBlocks.get(0) != null)
                voucherCode = textBlocks.get(0).getValue().trim().replace(" ", "");
            // Each shot builds its own recognizer, so its native detector is freed here
            textRecognizer.release();
        } catch (Exception e) {
        }
        if (voucherCode != null) {
            voucherCode = removeNonNumericCharactersFromVoucherCode(voucherCode);
        }
        // Can return null, and returns an empty string when the block had no digits.
        return voucherCode;
    }

    /*
     * this method removes unwanted characters from the parsed image data
     * */
    private String removeNonNumericCharactersFromVoucherCode(String voucherCode) {
        Pattern pattern = Pattern.compile("[^\\d]+", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(voucherCode);
        // Every run of non-digits is removed. For example, "AB1234-5678" becomes "12345678".
        return matcher.replaceAll("");
    }

    @Override
    public void onClick(View v) {
        // The shutter sound is muted around the takeShot call, which passes this fragment as all
        // three callbacks.
        AudioManager.mute(getActivity());
        mCameraEngine.takeShot(this, this, this);
        AudioManager.unmute(getActivity());
    }

    @Override
    public void onShutter() {
    }
}
