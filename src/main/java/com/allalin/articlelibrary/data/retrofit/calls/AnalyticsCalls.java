/*
 * Posts one JSON object to the analytics server asynchronously. Each call builds a Retrofit
 * service on the base URL from TWXReaderSettings and the shared OkHttp client. It turns the JSON
 * into the request body, and the outcome reaches the given TWXRetroCallback through enqueue.
 */
package com.allalin.articlelibrary.data.retrofit.calls;

import android.content.Context;

import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback;
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public final class AnalyticsCalls {

    /**
     * One client is shared by every call, so all requests reuse a single connection pool and
     * dispatcher rather than creating new ones.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    interface AnalyticsService {
        /**
         * The application id becomes the last path segment: with a base URL ending in '/', the
         * request goes to <base>analytics/<applicationId>.
         */
        @POST("analytics/{applicationId}")
        Call<ResponseBody> post(@Path("applicationId") String applicationId, @Body RequestBody data);
    }

    // The callback gets the unread ResponseBody as its Object.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void analyticsCall(Context context, String applicationId, JSONObject data, TWXRetroCallback<Object> callback) {
        // Retrofit's baseUrl rejects a null URL, a malformed URL, or a path not ending in '/', so
        // analyticsUrl must be set before the first call.
        AnalyticsService service = new Retrofit.Builder().baseUrl(TWXReaderSettings.analyticsUrl())
                .client(CLIENT).build().create(AnalyticsService.class);
        // The body is data's compact JSON text, sent with content type application/json.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), data.toString());
        service.post(applicationId, body).enqueue((Callback) callback);
    }
}
