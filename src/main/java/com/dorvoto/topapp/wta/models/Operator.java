/*
 * Holds one mobile operator as three strings set once in the constructor: its name, its id and its
 * logo address, each read through a getter.
 */
package com.dorvoto.topapp.wta.models;

/**
 * A mobile operator, with the address of its logo.
 */
public class Operator {

    private String mName;
    private String mId;
    private String mImage;

    public Operator(String name, String id, String image) {
        mName = name;
        mId = id;
        mImage = image;
    }

    public String getName() {
        return mName;
    }

    public String getId() {
        return mId;
    }

    public String getImage() {
        return mImage;
    }
}
