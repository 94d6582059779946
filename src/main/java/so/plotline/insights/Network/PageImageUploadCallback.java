/*
 * Runs the upload in two steps: the backend's answer to the upload-URL request is parsed, the
 * local file is PUT through the page client's OkHttp call factory, and only a successful PUT
 * reaches the JsonCallback. Any failure along the way is logged and ends the chain without calling
 * the callback, so a caller waiting on it hears nothing.
 */
package so.plotline.insights.Network;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Takes the answer to a page image upload request ({"url", "key"}), PUTs the image file at that
 * URL, and once it is stored calls back with {"key": key}.
 */
public class PageImageUploadCallback implements Callback<ResponseBody> {
    /**
     * Path of the local image file; it is read only when the PUT request is written.
     */
    public String fileName;
    public JsonCallback callback;

    public PageImageUploadCallback(String fileName, JsonCallback callback) {
        this.fileName = fileName;
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        try {
            // Retrofit leaves the body null for a non-2xx answer, so this catches HTTP errors and
            // logs their code.
            if (response.body() == null) {
                NetworkApi.logError("Page Image Upload", "HTTP " + response.code());
                return;
            }
            JSONObject answer = new JSONObject(response.body().string());
            // getString throws JSONException when key or url is missing, which the catch below
            // logs.
            final String key = answer.getString("key");
            // The file is sent as image/png and streamed when the request is written, not read
            // here.
            Request put = new Request.Builder().url(answer.getString("url"))
                    .put(RequestBody.create(MediaType.parse("image/png"), new File(fileName))).build();
            // The page Retrofit's call factory gives the PUT the same 60-second timeouts; the
            // absolute URL is used as is, and these callbacks run on an OkHttp worker thread, not
            // the main thread.
            ApiClientFactory.getPageRetrofit().callFactory().newCall(put).enqueue(new okhttp3.Callback() {
                @Override
                public void onResponse(okhttp3.Call putCall, okhttp3.Response putResponse) {
                    // The body is not needed, and closing it frees the connection; the status code
                    // is still readable afterwards.
                    putResponse.close();
                    if (!putResponse.isSuccessful()) {
                        NetworkApi.logError("Page Image Upload", "PUT HTTP " + putResponse.code());
                        return;
                    }
                    try {
                        // key comes from the first answer, captured before the PUT was enqueued.
                        callback.onResult(new JSONObject().put("key", key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(okhttp3.Call putCall, IOException e) {
                    NetworkApi.logError("Page Image Upload", e.toString());
                }
            });
        } catch (IOException | JSONException e) {
            NetworkApi.logError("Page Image Upload", e.toString());
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // Reached when the upload-URL request itself fails to get any HTTP answer.
        NetworkApi.logError("Page Image Upload", t.toString());
    }
}
