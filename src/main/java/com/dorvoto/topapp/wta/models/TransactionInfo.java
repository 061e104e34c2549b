/*
 * Holds one transaction record as plain values: a date, a transaction ID, error text, a
 * destination phone number, an amount and a PIN, all kept as strings, plus an int ID. The
 * six-argument constructor leaves the ID at 0 until setID is called, and the seven-argument one
 * sets it directly. The no-argument constructor leaves every field at its default.
 */
package com.dorvoto.topapp.wta.models;

public class TransactionInfo {

    /**
     * Defaults to 0, so a record built without an ID reads as 0 rather than failing.
     */
    private int mID;
    private String mTransactionDate;
    private String mTransactionID;
    private String mWtaError;
    private String mDestinationPhonenumber;
    /**
     * The amount is kept as text, so no parsing or rounding happens here and the caller decides
     * its format.
     */
    private String mTopupAmount;
    private String mTopupPin;

    public TransactionInfo(){

    }

    public TransactionInfo(String transactionDate, String transactionID, String wtaError, String destinationPhonenumber, String topupAmount, String topupPin){
        mTransactionDate = transactionDate;
        mTransactionID = transactionID;
        mWtaError = wtaError;
        mDestinationPhonenumber = destinationPhonenumber;
        mTopupAmount = topupAmount;
        mTopupPin = topupPin;
    }

    public TransactionInfo(int id, String transactionDate, String transactionID, String wtaError, String destinationPhonenumber, String topupAmount, String topupPin){
        mID = id;
        mTransactionDate = transactionDate;
        mTransactionID = transactionID;
        mWtaError = wtaError;
        mDestinationPhonenumber = destinationPhonenumber;
        mTopupAmount = topupAmount;
        mTopupPin = topupPin;
    }

    public int getID(){
        return mID;
    }

    public void setID(int id){
        mID = id;
    }

    public String getTransactionDate(){
        return mTransactionDate;
    }

    public void setTransactionDate(String transactionDate){
        mTransactionDate = transactionDate;
    }

    public String getTransactionID(){
        return mTransactionID;
    }

    /**
     * The error text has no setter, so only the constructors can give it a value.
     */
    public String getWtaError() {
        return mWtaError;
    }

    public void setTransactionID(String transactionID){
        mTransactionID = transactionID;
    }

    public String getDestinationPhonenumber() {
        return mDestinationPhonenumber;
    }

    public void setDestinationPhonenumber(String destinationPhonenumber) {
        mDestinationPhonenumber = destinationPhonenumber;
    }

    public String getTopupAmount() {
        return mTopupAmount;
    }

    public void setTopupAmount(String topupAmount) {
        mTopupAmount = topupAmount;
    }

    public String getTopupPin() {
        return mTopupPin;
    }

    public void setTopupPin(String topupPin) {
        mTopupPin = topupPin;
    }
}
