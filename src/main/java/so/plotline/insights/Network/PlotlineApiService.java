/*
 * Declares the backend endpoints as Retrofit calls resolved against ApiClientFactory's base URL.
 * Each returns an unparsed ResponseBody that callers read as text. Paths have no leading slash, so
 * they append to the base URL's path, which ApiClientFactory always ends with a slash. A null
 * header argument is left out of the request rather than sent empty.
 */
package so.plotline.insights.Network;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The backend's calls. Each takes NetworkApi's identity values as headers, in NetworkApi's order,
 * and, where one is sent, the JSON body as a String.
 */
public interface PlotlineApiService {
    /**
     * The only GET and the only call without a body; every header value is a string, so isTestUser
     * must be turned into text by the caller.
     */
    @GET("init")
    Call<ResponseBody> fetchInit(@Header("apiKey") String apiKey, @Header("userId") String userId,
                                 @Header("appVersion") String appVersion, @Header("locale") String locale,
                                 @Header("sdkVersion") String sdkVersion, @Header("osVersion") String osVersion,
                                 @Header("deviceModel") String deviceModel, @Header("isTestUser") String isTestUser);

    /**
     * The body string is sent as is by the scalars converter, as text/plain rather than
     * application/json.
     */
    @POST("event")
    Call<ResponseBody> sendEvent(@Header("apiKey") String apiKey, @Header("userId") String userId,
                                 @Header("appVersion") String appVersion, @Header("locale") String locale,
                                 @Header("sdkVersion") String sdkVersion, @Header("osVersion") String osVersion,
                                 @Header("deviceModel") String deviceModel, @Header("isTestUser") String isTestUser,
                                 @Body String body);

    /**
     * Posts to attributes, which is a separate path from user-attributes below; both take the same
     * headers and a string body.
     */
    @POST("attributes")
    Call<ResponseBody> updateAttributes(@Header("apiKey") String apiKey, @Header("userId") String userId,
                                        @Header("appVersion") String appVersion, @Header("locale") String locale,
                                        @Header("sdkVersion") String sdkVersion, @Header("osVersion") String osVersion,
                                        @Header("deviceModel") String deviceModel, @Header("isTestUser") String isTestUser,
                                        @Body String body);

    /**
     * The method name and the path differ: sendStudyResponse posts to survey-answer.
     */
    @POST("survey-answer")
    Call<ResponseBody> sendStudyResponse(@Header("apiKey") String apiKey, @Header("userId") String userId,
                                         @Header("appVersion") String appVersion, @Header("locale") String locale,
                                         @Header("sdkVersion") String sdkVersion, @Header("osVersion") String osVersion,
                                         @Header("deviceModel") String deviceModel, @Header("isTestUser") String isTestUser,
                                         @Body String body);

    /**
     * The only call with a ninth header, testUserToken, placed after isTestUser; its answer is the
     * {url, key} object that PageImageUploadCallback reads.
     */
    @POST("page/upload-url")
    Call<ResponseBody> requestPageImageUpload(@Header("apiKey") String apiKey, @Header("userId") String userId,
                                              @Header("appVersion") String appVersion, @Header("locale") String locale,
                                              @Header("sdkVersion") String sdkVersion, @Header("osVersion") String osVersion,
                                              @Header("deviceModel") String deviceModel, @Header("isTestUser") String isTestUser,
                                              @Header("testUserToken") String testUserToken, @Body String body);

    /**
     * Posts to page/register without the testUserToken header that the upload-URL request carries.
     */
    @POST("page/register")
    Call<ResponseBody> registerPage(@Header("apiKey") String apiKey, @Header("userId") String userId,
                                    @Header("appVersion") String appVersion, @Header("locale") String locale,
                                    @Header("sdkVersion") String sdkVersion, @Header("osVersion") String osVersion,
                                    @Header("deviceModel") String deviceModel, @Header("isTestUser") String isTestUser,
                                    @Body String body);

    /**
     * For a non-2xx answer Retrofit leaves body() null and puts the answer in errorBody(), so
     * callers must check both.
     */
    @POST("eligibility")
    Call<ResponseBody> checkEligibility(@Header("apiKey") String apiKey, @Header("userId") String userId,
                                        @Header("appVersion") String appVersion, @Header("locale") String locale,
                                        @Header("sdkVersion") String sdkVersion, @Header("osVersion") String osVersion,
                                        @Header("deviceModel") String deviceModel, @Header("isTestUser") String isTestUser,
                                        @Body String body);

    /**
     * Each returned Call can be executed or enqueued only once; a retry needs clone().
     */
    @POST("flow-action")
    Call<ResponseBody> sendFlowAction(@Header("apiKey") String apiKey, @Header("userId") String userId,
                                      @Header("appVersion") String appVersion, @Header("locale") String locale,
                                      @Header("sdkVersion") String sdkVersion, @Header("osVersion") String osVersion,
                                      @Header("deviceModel") String deviceModel, @Header("isTestUser") String isTestUser,
                                      @Body String body);

    /**
     * Takes the whole batch as one string, so a JSON array must be turned into text with toString
     * before the call.
     */
    @POST("event-batch")
    Call<ResponseBody> sendEventsBatch(@Header("apiKey") String apiKey, @Header("userId") String userId,
                                       @Header("appVersion") String appVersion, @Header("locale") String locale,
                                       @Header("sdkVersion") String sdkVersion, @Header("osVersion") String osVersion,
                                       @Header("deviceModel") String deviceModel, @Header("isTestUser") String isTestUser,
                                       @Body String body);

    /**
     * Each ResponseBody must be read or closed, or its connection stays held.
     */
    @POST("user-attributes")
    Call<ResponseBody> sendUserAttributes(@Header("apiKey") String apiKey, @Header("userId") String userId,
                                          @Header("appVersion") String appVersion, @Header("locale") String locale,
                                          @Header("sdkVersion") String sdkVersion, @Header("osVersion") String osVersion,
                                          @Header("deviceModel") String deviceModel, @Header("isTestUser") String isTestUser,
                                          @Body String body);
}
