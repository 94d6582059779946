/*
 * Sends the SDK's requests to the backend through Retrofit. Each static method builds a
 * PlotlineApiService from ApiClientFactory, reads the API key, locale, test-user flag and default
 * user and device attributes from the Plotline singleton, serializes its own arguments to a JSON
 * string and enqueues the call asynchronously. Only fetchInit and fetchEligibleFlows parse a reply
 * and pass it to a JsonCallback. uploadPageImage hands its reply to PageImageUploadCallback, and
 * the rest ignore the outcome apart from a failure log in registerPage. getDefaultAttributes() is
 * dereferenced in every request, so it must not return null when these methods run.
 */
package so.plotline.insights.Network;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Helpers.EventLogger;
import so.plotline.insights.Plotline;

public class NetworkApi {
    /**
     * Writes to the Android error log under the tag "Plotline" as "Error in <api>: <message>";
     * fetchInit uses it for error bodies, parse failures and network failures.
     */
    public static void logError(String apiName, String errorMessage) {
        Log.e("Plotline", "Error in " + apiName + ": " + errorMessage);
    }

    public static void fetchInit(final JsonCallback jsonCallback) {
        PlotlineApiService client =
                ApiClientFactory.getRetrofit().create(PlotlineApiService.class);
        Plotline plotline = Plotline.getInstance();
        // The eight identifying values here are passed in the same order by every request in this
        // class; the other methods append the serialized JSON body as a ninth argument, and
        // uploadPageImage inserts the test-user token before it.
        Call<ResponseBody> call =
                client.fetchInit(plotline.getApiKey(),
                        plotline.getDefaultAttributes().getUserId(), plotline.getDefaultAttributes().getAppVersion(), plotline.getLocale(),
                        plotline.getDefaultAttributes().getSdkVersion(), plotline.getDefaultAttributes().getOsVersion(),
                        plotline.getDefaultAttributes().getDeviceModel(), plotline.getIsTestUserHeader());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Retrofit leaves body() null for non-2xx responses, so the error body's text
                    // is logged instead and jsonCallback is not called.
                    if (response.body() == null) {
                        if (response.errorBody() != null) {
                            logError("Init API", response.errorBody().string());
                        }
                    } else {
                        // string() reads the whole body and closes it, so it can be read only
                        // once; text that is not a JSON object throws JSONException, which is
                        // logged and the callback skipped.
                        String responseString = response.body().string();
                        JSONObject jsonObject = new JSONObject(responseString);
                        // jsonCallback only ever receives a fully parsed object; it is never
                        // called with null or on any error path.
                        jsonCallback.onResult(jsonObject);
                    }
                } catch (IOException | JSONException e) {
                    logError("Init API", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure or cancellation is only logged; the caller's callback is never
                // invoked, so callers must not wait on it.
                if (t != null)
                    logError("Init API", t.toString());
            }
        });
    }

    /**
     * Reports one named event; propertyKeys, activityName and androidIds are optional and added
     * only when non-null, so a call with only eventName sends {"eventName": ...}. The empty
     * callback discards both responses and failures.
     */
    public static void sendEvent(String eventName, List<String> propertyKeys, String activityName,
                                 List<String> androidIds) {
        Callback<ResponseBody> callback = new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        };
        PlotlineApiService client =
                ApiClientFactory.getRetrofit().create(PlotlineApiService.class);
        Plotline plotline = Plotline.getInstance();
        JSONObject jsonEvent = new JSONObject();

        try {
            // JSONObject.put throws JSONException only for a null key or a non-finite number, so
            // these string values do not reach the catch; if one did, the partly filled object
            // would still be sent below.
            jsonEvent.put("eventName", eventName);

            if (propertyKeys != null) {
                JSONArray propertyKeysJsonArray = new JSONArray();

                // Copying element by element makes the list serialize as a JSON array of strings
                // in list order.
                for (String key : propertyKeys) {
                    propertyKeysJsonArray.put(key);
                }

                jsonEvent.put("propertyKeys", propertyKeysJsonArray);
            }

            if (activityName != null)
                jsonEvent.put("activityName", activityName);

            if (androidIds != null) {
                JSONArray androidIdsJsonArray = new JSONArray();

                for (String id : androidIds) {
                    androidIdsJsonArray.put(id);
                }

                jsonEvent.put("androidIds", androidIdsJsonArray);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The event is passed as an already serialized string, so later changes to jsonEvent
        // cannot affect the request.
        Call<ResponseBody> call =
                client.sendEvent(plotline.getApiKey(),
                        plotline.getDefaultAttributes().getUserId(),
                        plotline.getDefaultAttributes().getAppVersion(), plotline.getLocale(),
                        plotline.getDefaultAttributes().getSdkVersion(), plotline.getDefaultAttributes().getOsVersion(),
                        plotline.getDefaultAttributes().getDeviceModel(), plotline.getIsTestUserHeader(),
                        jsonEvent.toString());
        call.enqueue(callback);
    }

    /**
     * Wraps the caller's array under the "attributes" key and sends it with the shared identifying
     * values; the response is ignored.
     */
    public static void sendAttributes(JSONArray attributes) {
        PlotlineApiService client =
                ApiClientFactory.getRetrofit().create(PlotlineApiService.class);
        Plotline plotline = Plotline.getInstance();
        JSONObject data = new JSONObject();
        try {
            data.put("attributes", attributes);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // data.toString() runs before enqueue, so changes the caller makes to the array after this
        // method returns do not alter what is sent.
        Call<ResponseBody> call =
                client.updateAttributes(plotline.getApiKey(),
                        plotline.getDefaultAttributes().getUserId(), plotline.getDefaultAttributes().getAppVersion(),
                        plotline.getLocale(),
                        plotline.getDefaultAttributes().getSdkVersion(), plotline.getDefaultAttributes().getOsVersion(),
                        plotline.getDefaultAttributes().getDeviceModel(), plotline.getIsTestUserHeader(),
                        data.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Sends one answer to one question; surveyId goes out under the key "studyId". Android's
     * JSONObject.put removes a key when the value is null, so a null answer or isCompleted leaves
     * that field out of the body instead of sending null.
     */
    public static void sendSurveyAnswer(String surveyId, String questionId, JSONArray answer,
                                        Boolean isCompleted) {
        PlotlineApiService client =
                ApiClientFactory.getRetrofit().create(PlotlineApiService.class);
        Plotline plotline = Plotline.getInstance();
        JSONObject data = new JSONObject();
        try {
            data.put("studyId", surveyId);
            data.put("questionId", questionId);
            data.put("answer", answer);
            data.put("isCompleted", isCompleted);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call =
                client.sendStudyResponse(plotline.getApiKey(),
                        plotline.getDefaultAttributes().getUserId(), plotline.getDefaultAttributes().getAppVersion(),
                        plotline.getLocale(),
                        plotline.getDefaultAttributes().getSdkVersion(), plotline.getDefaultAttributes().getOsVersion(),
                        plotline.getDefaultAttributes().getDeviceModel(), plotline.getIsTestUserHeader(),
                        data.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Requests an upload for a page image through the page Retrofit instance; the body names the
     * page and the operation "putObject", and this is the only request that also passes the
     * test-user token.
     */
    public static void uploadPageImage(String clientPageId, String fileName,
                                       JsonCallback uploadPageImageCallback) {
        PlotlineApiService client =
                ApiClientFactory.getPageRetrofit().create(PlotlineApiService.class);
        Plotline plotline = Plotline.getInstance();
        JSONObject data = new JSONObject();
        try {
            data.put("clientPageId", clientPageId);
            data.put("operation", "putObject");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Call<ResponseBody> call =
                client.requestPageImageUpload(plotline.getApiKey(),
                        plotline.getDefaultAttributes().getUserId(), plotline.getDefaultAttributes().getAppVersion(),
                        plotline.getLocale(),
                        plotline.getDefaultAttributes().getSdkVersion(), plotline.getDefaultAttributes().getOsVersion(),
                        plotline.getDefaultAttributes().getDeviceModel(), plotline.getIsTestUserHeader(),
                        plotline.getTestUserToken(),
                        data.toString());
        // The response is handled by PageImageUploadCallback, which receives the local fileName
        // and the caller's callback.
        call.enqueue(new PageImageUploadCallback(fileName, uploadPageImageCallback));
    }

    /**
     * Posts a page description keyed by clientPageId: image path, height, width, element array and
     * orientation, through the page Retrofit instance rather than the default one.
     */
    public static void registerPage(String imgPath, String clientPageId, int height, int width,
                                    JSONArray elements, String orientation) {
        Callback<ResponseBody> callback = new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Failures are logged at debug level, unlike fetchInit's error-level log;
                // responses, including error responses, are not inspected.
                Log.d("Plotline", "Error in Page Register" + t.toString());
            }
        };
        PlotlineApiService client =
                ApiClientFactory.getPageRetrofit().create(PlotlineApiService.class);
        Plotline plotline = Plotline.getInstance();
        JSONObject data = new JSONObject();
        try {
            data.put("clientPageId", clientPageId);
            data.put("pageImage", imgPath);
            data.put("pageHeight", height);
            data.put("pageWidth", width);
            data.put("pageElements", elements);
            data.put("pageOrientation", orientation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Call<ResponseBody> call =
                client.registerPage(plotline.getApiKey(),
                        plotline.getDefaultAttributes().getUserId(), plotline.getDefaultAttributes().getAppVersion(),
                        plotline.getLocale(),
                        plotline.getDefaultAttributes().getSdkVersion(), plotline.getDefaultAttributes().getOsVersion(),
                        plotline.getDefaultAttributes().getDeviceModel(), plotline.getIsTestUserHeader(),
                        data.toString());
        call.enqueue(callback);
    }

    /**
     * Asks the server which of the given flows and surveys apply to triggerEvent and passes the
     * parsed reply to callback. Both id lists must be non-null: iterating a null list throws
     * NullPointerException, which the JSONException catch does not stop, so no request is sent.
     */
    public static void fetchEligibleFlows(List<String> eligibleFlowIds,
                                          List<String> eligibleSurveyIds,
                                          String triggerEvent, JSONObject eventData,
                                          final JsonCallback callback) {
        PlotlineApiService client =
                ApiClientFactory.getRetrofit().create(PlotlineApiService.class);
        Plotline plotline = Plotline.getInstance();

        JSONObject params = new JSONObject();

        // Setup Flow Ids
        JSONArray jFlowIds = new JSONArray();
        // Survey ids are sent under the key "studyIds".
        JSONArray jSurveyIds = new JSONArray();

        try {
            for (String id : eligibleFlowIds) {
                jFlowIds.put(id);
            }
            for (String id : eligibleSurveyIds) {
                jSurveyIds.put(id);
            }

            params.put("flowIds", jFlowIds);
            params.put("studyIds", jSurveyIds);
            params.put("triggerEvent", triggerEvent);
            // A null eventData becomes an empty object, so "properties" is always present in the
            // body.
            if (eventData != null) {
                params.put("properties", eventData);
            } else {
                params.put("properties", new JSONObject());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call =
                client.checkEligibility(plotline.getApiKey(),
                        plotline.getDefaultAttributes().getUserId(), plotline.getDefaultAttributes().getAppVersion(),
                        plotline.getLocale(),
                        plotline.getDefaultAttributes().getSdkVersion(), plotline.getDefaultAttributes().getOsVersion(),
                        plotline.getDefaultAttributes().getDeviceModel(), plotline.getIsTestUserHeader(),
                        params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A non-2xx response has a null body and ends here silently; callback is not told
                // about errors or failures.
                if (response.body() == null) {
                    return;
                }
                try {
                    String responseString = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseString);
                    callback.onResult(jsonObject);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Records a flow step action twice: first as a server request with all five fields, then as a
     * local event through EventLogger. actionType must be non-null because equals is called on it.
     */
    public static void logFlowEvent(String flowId, String stepId, String actionType, String action,
                                    Boolean isCompleted) {
        PlotlineApiService client =
                ApiClientFactory.getRetrofit().create(PlotlineApiService.class);
        Plotline plotline = Plotline.getInstance();

        JSONObject params = new JSONObject();
        try {
            params.put("flowId", flowId);
            params.put("stepId", stepId);
            params.put("actionType", actionType);
            params.put("action", action);
            params.put("isCompleted", isCompleted);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call =
                client.sendFlowAction(plotline.getApiKey(),
                        plotline.getDefaultAttributes().getUserId(), plotline.getDefaultAttributes().getAppVersion(),
                        plotline.getLocale(),
                        plotline.getDefaultAttributes().getSdkVersion(), plotline.getDefaultAttributes().getOsVersion(),
                        plotline.getDefaultAttributes().getDeviceModel(), plotline.getIsTestUserHeader(),
                        params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });

        // With actionType "show" the event is "Plotline Flow Shown" carrying only flowId and
        // stepId; any other value gives "Plotline Flow Action" and adds actionType plus action
        // under the key "actionId".
        String eventName = "Plotline Flow Shown";
        try {
            JSONObject data = new JSONObject();
            data.put("flowId", flowId);
            data.put("stepId", stepId);
            if (!actionType.equals("show")) {
                eventName = "Plotline Flow Action";
                data.put("actionType", actionType);
                data.put("actionId", action);
            }
            // The local event is logged right after the request is enqueued, whether or not the
            // server call later succeeds.
            EventLogger.logEvent(eventName, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends several events in one request under the key "eventsData"; the array is serialized as
     * given with no checks here.
     */
    public static void sendEventBatch(JSONArray events) {
        PlotlineApiService client =
                ApiClientFactory.getRetrofit().create(PlotlineApiService.class);
        Plotline plotline = Plotline.getInstance();

        JSONObject params = new JSONObject();
        try {
            params.put("eventsData", events);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call =
                client.sendEventsBatch(plotline.getApiKey(),
                        plotline.getDefaultAttributes().getUserId(), plotline.getDefaultAttributes().getAppVersion(),
                        plotline.getLocale(),
                        plotline.getDefaultAttributes().getSdkVersion(), plotline.getDefaultAttributes().getOsVersion(),
                        plotline.getDefaultAttributes().getDeviceModel(), plotline.getIsTestUserHeader(),
                        params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Sends the user object as the whole body, without wrapping it under a key; user must be
     * non-null because toString is called on it.
     */
    public static void sendUserAttributes(JSONObject user) {
        PlotlineApiService client =
                ApiClientFactory.getRetrofit().create(PlotlineApiService.class);
        Plotline plotline = Plotline.getInstance();

        Call<ResponseBody> call =
                client.sendUserAttributes(plotline.getApiKey(),
                        plotline.getDefaultAttributes().getUserId(), plotline.getDefaultAttributes().getAppVersion(),
                        plotline.getLocale(),
                        plotline.getDefaultAttributes().getSdkVersion(), plotline.getDefaultAttributes().getOsVersion(),
                        plotline.getDefaultAttributes().getDeviceModel(), plotline.getIsTestUserHeader(),
                        user.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }
}
