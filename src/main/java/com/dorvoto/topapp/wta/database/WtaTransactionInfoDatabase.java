package com.dorvoto.topapp.wta.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvoto.topapp.wta.models.TransactionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The transactions kept on the device, one TransactionInfo a row.
 */
public class WtaTransactionInfoDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "wta_transaction_info.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_TRANSACTION_INFO = "transaction_info";

    public WtaTransactionInfoDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_TRANSACTION_INFO + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "transaction_date TEXT, transaction_id TEXT, wta_error TEXT, "
                + "destination_phonenumber TEXT, topup_amount TEXT, topup_pin TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANSACTION_INFO);
        onCreate(db);
    }

    public List<TransactionInfo> getAllTransactionInfo() {
        List<TransactionInfo> transactionInfoList = new ArrayList<TransactionInfo>();
        Cursor cursor = getReadableDatabase().query(TABLE_TRANSACTION_INFO,
                new String[]{"id", "transaction_date", "transaction_id", "wta_error", "destination_phonenumber", "topup_amount", "topup_pin"},
                null, null, null, null, "id");
        while (cursor.moveToNext()) {
            transactionInfoList.add(new TransactionInfo(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6)));
        }
        cursor.close();
        return transactionInfoList;
    }
}
