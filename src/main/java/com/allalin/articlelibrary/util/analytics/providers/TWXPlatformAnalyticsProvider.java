/*
 * Records analytics events as JSON rows in a local Room database and sends them to a server in
 * batches. Each tracking method builds a Bundle of view or session fields and passes it to
 * logEvent, which remembers it, converts it to JSON and stores it under its event name. Uploads
 * run when 20 or more stored rows lack a session id, when a session stops, or when collection is
 * disabled with pending data to send. Each upload tags rows with a fresh session id, groups them
 * by event name and posts them. Success deletes that session's rows, and failure calls
 * clearSessionId instead. Call setContext before tracking, since the device UUID lookup and the
 * upload call both read the context.
 */
package com.allalin.articlelibrary.util.analytics.providers;

import android.content.Context;
import android.os.Bundle;

import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback;
import com.allalin.articlelibrary.data.retrofit.calls.AnalyticsCalls;
import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.models.TWXAnalyticsData;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings;
import com.allalin.articlelibrary.kits.TWXDeviceKit;
import com.allalin.articlelibrary.kits.core.TWXLogger;
import com.allalin.articlelibrary.util.categories.TWXUUID;

import java.util.Date;
import java.util.List;

import needle.Needle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TWXPlatformAnalyticsProvider implements TWXAnalyticsProvider {

    private TWXDatabase database;
    /**
     * Bundle most recently passed to logEvent, for any event, sessions included; sign-in and
     * sign-out log a copy of it with a replaced entitlement token.
     */
    private Bundle lastViewBundle;
    private Context context;
    /**
     * Set by the tracking and session methods; read only by stopSessionForProject for its
     * entitlement token.
     */
    private TWXProject project;

    public TWXPlatformAnalyticsProvider(TWXDatabase db) {
        this.database = db;
    }

    private void logEvent(String event, Bundle bundle) {
        // The bundle is kept before conversion, so it is remembered even if some of its values
        // fail to convert.
        synchronized (this) {
            this.lastViewBundle = bundle;
        }
        JSONObject json = new JSONObject();
        // Each key is copied on its own; a value that put rejects, such as a non-finite double, is
        // logged and left out while the other keys are still stored.
        for (String key : bundle.keySet()) {
            try {
                json.put(key, bundle.get(key));
            } catch (JSONException e) {
                TWXLogger.info("TWXANALYTICS LOG EVENT ERROR", e);
            }
        }
        TWXAnalyticsData analyticsData = new TWXAnalyticsData();
        analyticsData.setJson(json.toString());
        analyticsData.setEvent(event);
        analyticsData.setProvider(getClass().getName());
        database.analyticsData().insert(analyticsData);
        //Catch up with a push
        if (database.analyticsData().getCountThatHaveNoSessionId() >= 20) {
            uploadToServer();
        }
    }

    @Override
    public void setAnalyticsCollectionEnabled(boolean analyticsCollectionEnabled, boolean sendPendingData) {
        // Only turning collection off with sendPendingData set does anything here; enabling
        // collection stores no flag and changes nothing.
        if (!analyticsCollectionEnabled && sendPendingData) uploadToServer();
    }

    private void uploadToServer() {
        JSONObject data = new JSONObject();
        // Extract data from db and fill the 'data' variable
        List<String> events = database.analyticsData().getEventKeys();
        // A new id per batch lets the callbacks delete or release exactly the rows sent in this
        // request.
        String sessionId = TWXUUID.UUIDString();
        database.analyticsData().updateSessionId(sessionId);
        // If tagging marked no rows, no request is made and the new id is never used.
        if (database.analyticsData().getCountThatHaveSessionId(sessionId)>0) {
            StringBuilder dispatchingSummary = new StringBuilder();
            for (String event : events) {
                JSONArray jsonArray = new JSONArray();
                List<TWXAnalyticsData> list = database.analyticsData().getAnalyticsDataByEvent(event, sessionId);
                for (TWXAnalyticsData analyticsData : list) {
                    try {
                        JSONObject jsonObject = new JSONObject(analyticsData.getJson());
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        TWXLogger.info("TWXANALYTICS LOG EVENT ERROR", e);
                    }
                }
                // For two view rows and one session row the summary reads "2 views ,1 sessions ,".
                dispatchingSummary.append(list.size());
                dispatchingSummary.append(" ");
                dispatchingSummary.append(event);
                dispatchingSummary.append(" ,");
                try {
                    // The body maps each event name to an array of its rows, for example
                    // {"views":[...],"sessions":[...]}; an event with no rows in this session
                    // still gets an empty array.
                    data.put(event, jsonArray);
                } catch (JSONException e) {
                    TWXLogger.info("TWXANALYTICS LOG EVENT ERROR", e);
                }
            }
            TWXLogger.info("[TwixlAnalytics] Twixl: Dispatching Analytics: " + dispatchingSummary + "(" + sessionId + ")");
            AnalyticsCalls.analyticsCall(context, TWXReaderSettings.applicationId(), data, new TWXRetroCallback<Object>() {
                @Override
                public void onResponse(int statusCode, Object response) {
                    // Any response counts as delivered, whatever its statusCode; the delete runs
                    // on a Needle background thread rather than the callback's thread.
                    Needle.onBackgroundThread().execute(() -> {
                        database.analyticsData().deleteBySessionId(sessionId);
                    });
                }

                @Override
                public void onFailure(Throwable throwable) {
                    TWXLogger.error("[TwixlAnalytics] Dispatch Error: " + throwable.getMessage() + " (" + sessionId + ")");
                    Needle.onBackgroundThread().execute(() -> {
                        // On failure the rows are kept and only their session id is cleared, so
                        // they are not lost.
                        database.analyticsData().clearSessionId(sessionId);
                    });
                }
            });
        }
    }

    @Override
    public void signinWithEntitlementToken(String entitlementToken, TWXProject project) {
        this.project = project;
        if (this.lastViewBundle != null) {
            // The clone is changed so the remembered bundle stays intact; logEvent then makes this
            // copy the new last bundle.
            Bundle bundle = (Bundle) lastViewBundle.clone();
            bundle.putString("entitlement_token", entitlementToken);
            // If no event has been logged yet, nothing is recorded.
            logEvent("views", bundle);
        }
    }

    @Override
    public void signoutFromProject(TWXProject project) {
        this.project = project;
        if (this.lastViewBundle != null) {
            Bundle currentBundle = (Bundle) lastViewBundle.clone();
            // An empty token marks the reader as signed out in the re-logged view.
            currentBundle.putString("entitlement_token", "");
            logEvent("views", currentBundle);
        }
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Uploads come only from the count threshold, stopSessionForProject and
     * setAnalyticsCollectionEnabled, not from here.
     */
    @Override
    public void dispatch() {

    }

    @Override
    public void trackCollectionIdView(TWXCollection toc, TWXProject project, String viewMode) {
        this.project = project;
        Bundle bundle = new Bundle();
        String uuid = TWXDeviceKit.getUUID(this.context);

        bundle.putString("id", uuid);
        bundle.putString("uuid", uuid);
        bundle.putString("view_type", "collection");
        bundle.putString("view_mode", viewMode);
        if (project != null)
            bundle.putString("entitlement_token", project.getEntitlementToken());
        else
            bundle.putString("entitlement_token", "");
        // toc must be non-null; a collection view leaves content_item_uuid empty and page at 0.
        bundle.putString("collection_uuid", toc.getId());
        bundle.putString("content_item_uuid", "");
        // Milliseconds are divided down to whole seconds, so 1700000000123 becomes 1700000000.
        bundle.putLong("created_on", (new Date().getTime() / 1000));
        bundle.putInt("page", 0);
        logEvent("views", bundle);
    }

    @Override
    public void trackContentItemIdView(TWXProject project, TWXCollection toc, TWXContentItem content, int pageNumber) {
        this.project = project;
        Bundle bundle = new Bundle();
        String uuid = TWXDeviceKit.getUUID(this.context);
        bundle.putString("id", uuid);
        bundle.putString("uuid", uuid);
        bundle.putString("view_type", "content_item");
        bundle.putString("view_mode", "detail_view");
        if (project != null)
            bundle.putString("entitlement_token", project.getEntitlementToken());
        else
            bundle.putString("entitlement_token", "");
        bundle.putString("collection_uuid", toc.getId());
        // content must be non-null; pageNumber is passed through unchanged.
        bundle.putString("content_item_uuid", content.getId());
        bundle.putLong("created_on", (new Date().getTime() / 1000));
        bundle.putInt("page", pageNumber);
        logEvent("views", bundle);
    }

    @Override
    public void startSessionForProject(Date date, TWXProject project) {
        // Only stores the project; no event is logged when a session starts.
        this.project = project;
    }

    @Override
    public void stopSessionForProject(Date startDate, Date endDate) {
        Bundle bundle = new Bundle();
        String uuid = TWXDeviceKit.getUUID(context);
        bundle.putLong("start_data", (startDate.getTime() / 1000));
        bundle.putLong("end_time", (endDate.getTime() / 1000));
        // Uses the project from the latest tracking or session call, or an empty token if none was
        // given.
        if (project != null)
            bundle.putString("entitlement_token", project.getEntitlementToken());
        else
            bundle.putString("entitlement_token", "");
        bundle.putString("uuid", uuid);
        bundle.putString("id", uuid);
        logEvent("sessions", bundle);
        // A session stop always tries an upload, even below the 20-row threshold.
        uploadToServer();
    }
}
