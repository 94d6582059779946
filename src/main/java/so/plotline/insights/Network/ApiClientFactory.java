package so.plotline.insights.Network;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds the Retrofit instances from the backend's base URL, which the host sets before the start.
 * Page calls get longer timeouts, since they come with image uploads. Answers are handed to the
 * main thread.
 */
public class ApiClientFactory {
    private static String baseUrl;
    private static Retrofit retrofit;
    private static Retrofit pageRetrofit;

    public static synchronized void setBaseUrl(String url) {
        // Retrofit rejects a base URL that does not end in "/", so one is added when missing.
        baseUrl = url.endsWith("/") ? url : url + "/";
        // The cached instances are dropped so that the next get builds them with the new URL.
        retrofit = null;
        pageRetrofit = null;
    }

    public static synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            // Uses a 10 s connect and read timeout; page calls get 60 s.
            retrofit = build(10);
        }
        return retrofit;
    }

    public static synchronized Retrofit getPageRetrofit() {
        if (pageRetrofit == null) {
            pageRetrofit = build(60);
        }
        return pageRetrofit;
    }

    /**
     * baseUrl must be set before the first get, because Retrofit refuses a null base URL.
     */
    private static Retrofit build(int timeoutSeconds) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
        // The scalars converter sends the String bodies as plain text, and ResponseBody answers
        // pass through unchanged.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                // Answers arrive on the main thread, as the SDK's callbacks expect
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
    }
}
