package com.dorvoto.topapp.wta.models;

/**
 * A top-up product: its face value (name) in the destination currency, and its price and service
 * fee in the preferred currency, kept as the server's text.
 */
public class Product {

    private String mName;
    private String mDescription;
    private String mRetailPrice;
    private String mServiceFee;
    private String mCurrency;

    public Product(String name, String description, String retailPrice, String serviceFee, String currency) {
        mName = name;
        mDescription = description;
        mRetailPrice = retailPrice;
        mServiceFee = serviceFee;
        mCurrency = currency;
    }

    public String getName() {
        return mName;
    }

    public String getRetailPrice() {
        return mRetailPrice;
    }

    public String getServiceFee() {
        return mServiceFee;
    }

    public String getCurrency() {
        return mCurrency;
    }
}
