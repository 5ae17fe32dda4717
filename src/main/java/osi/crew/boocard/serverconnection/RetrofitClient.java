package osi.crew.boocard.serverconnection;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the APIService for the server at baseUrl. Replies are parsed with plain Gson, because
 * some models have no @Expose annotations. Callbacks run on the main thread.
 */
public class RetrofitClient {

    private static Retrofit retrofit;

    /**
     * The Retrofit instance is kept and built again only when baseUrl changes. The service paths
     * are absolute, so only the scheme, host and port of baseUrl count.
     */
    public static synchronized APIService getAPIService(String baseUrl) {
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Retrofit picks the main thread by itself only when it detects Android's VM;
                    // set it here so that callbacks always run on the main thread.
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
        }
        return retrofit.create(APIService.class);
    }
}
