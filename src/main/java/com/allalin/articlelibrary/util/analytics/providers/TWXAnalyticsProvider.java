/*
 * Contract for an analytics back end. It receives a Context, then collection and content-item
 * views, sign-in and sign-out, and session start and stop, while dispatch and
 * setAnalyticsCollectionEnabled govern uploading of pending data.
 */
package com.allalin.articlelibrary.util.analytics.providers;

import android.content.Context;

import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXProject;

import java.util.Date;

public interface TWXAnalyticsProvider {

    /**
     * Per the tests, passing true for sendPendingData while disabling uploads what is queued;
     * passing false sends nothing.
     */
    void setAnalyticsCollectionEnabled(boolean analyticsCollectionEnabled, boolean sendPendingData);

    void signinWithEntitlementToken(String entitlementToken, TWXProject project);

    void signoutFromProject(TWXProject project);

    void setContext(Context context);

    void dispatch();

    void trackCollectionIdView(TWXCollection toc, TWXProject project, String viewMode);

    /**
     * The argument order differs from trackCollectionIdView: project comes first, then the
     * collection.
     */
    void trackContentItemIdView(TWXProject project, TWXCollection toc, TWXContentItem content, int pageNumber);

    void startSessionForProject(Date date, TWXProject project);

    /**
     * Takes the start date again instead of a project.
     */
    void stopSessionForProject(Date startDate, Date endDate);
}
