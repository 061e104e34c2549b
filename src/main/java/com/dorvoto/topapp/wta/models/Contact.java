package com.dorvoto.topapp.wta.models;

/**
 * A destination: a typed number, or a phone contact whose number is chosen later with
 * updateNumber.
 */
public class Contact {

    private String mId;
    private String mName;
    private String mImage;
    private String mNumber;

    public Contact(String number) {
        mNumber = number;
    }

    /**
     * image may be null, which shows the placeholder picture.
     */
    public Contact(String id, String name, String image) {
        mId = id;
        mName = name;
        mImage = image;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getImage() {
        return mImage;
    }

    public String getNumber() {
        return mNumber;
    }

    public void updateNumber(String number) {
        mNumber = number;
    }
}
