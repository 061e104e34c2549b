package com.dorvoto.topapp.wta.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

// API client that instantiates the OkHttpClient and Retrofit objects for a given base URL
public class WTAAPIClient {

    /**
     * Starts true so the first call builds the Retrofit object. Set it to true before calling
     * getWTAClient with a different base URL, or the cached instance keeps the old URL.
     */
    public static boolean urlUpdated = true;

    private static OkHttpClient sWtaOkHttpClient;
    private static Retrofit sWtaRetrofit;

    // Static method for retrieving the Retrofit object for the base URL
    public static Retrofit getWTAClient(String baseURL) {

        // Initiate OkHttpClient object
        if (sWtaOkHttpClient == null) {
            // Every Retrofit object built here shares this one client, so the 60 second connect,
            // read and write timeouts apply to all requests.
            sWtaOkHttpClient = new OkHttpClient().newBuilder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
        }

        // Instantiate the Retrofit object
        if (sWtaRetrofit == null || urlUpdated) {

            // baseURL is used only when rebuilding; on other calls it is not read.
            sWtaRetrofit = new Retrofit.Builder()
                    .baseUrl(baseURL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(sWtaOkHttpClient)
                    .build();

            // Reset the flag
            urlUpdated = false;
        }

        return sWtaRetrofit;
    }

}
