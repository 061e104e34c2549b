/*
 * Holds one destination country as strings fixed at construction: a display name, a transfer-to
 * country id, its telephone code, its flag image address and an ISO code. Only the image address
 * can change later, through setImage; the other values are read through getters.
 */
package com.dorvoto.topapp.wta.models;

/**
 * A destination country. code is its telephone code without "+", image its flag address.
 */
public class Country {

    private String mName;
    private String mTransferToCountryId;
    private String mCode;
    private String mImage;
    private String mIso;

    public Country(String name, String transferToCountryId, String code, String image, String iso) {
        mName = name;
        mTransferToCountryId = transferToCountryId;
        mCode = code;
        mImage = image;
        mIso = iso;
    }

    public String getName() {
        return mName;
    }

    public String getTransferToCountryId() {
        return mTransferToCountryId;
    }

    public String getCode() {
        return mCode;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }
}
