/*
 * Runs the analytics provider end to end. It tracks a collection view and two item views, signs in
 * and out, and runs a session. It then prints the first POST the local server receives. Finally it
 * polls the on-disk database until the table is empty or the wait runs out.
 */
package com.allalin.articlelibrary;

import android.content.Context;
import android.database.Cursor;

import androidx.room.Room;

import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.models.*;
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings;
import com.allalin.articlelibrary.util.analytics.providers.*;

import java.net.InetAddress;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's part: Robolectric hosts it and MockWebServer stands in for the analytics server. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {

    @Test
    public void run() throws Exception {
        MockWebServer server = new MockWebServer();
        // Only one reply is queued, so only the first request gets this empty 200 response.
        server.enqueue(new MockResponse());
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // server.url("/") ends in '/', which Retrofit's baseUrl requires of the analytics URL.
        TWXReaderSettings.setAnalyticsUrl(server.url("/").toString());
        Context context = RuntimeEnvironment.getApplication();
        // allowMainThreadQueries lets this test thread query Room directly, both here and in the
        // polling loop below.
        TWXDatabase database = Room.databaseBuilder(context, TWXDatabase.class, "analytics").allowMainThreadQueries().build();
        TWXAnalyticsProvider analytics = new TWXPlatformAnalyticsProvider(database);
        analytics.setContext(context);
        TWXProject project = new TWXProject("project-token");
        TWXCollection collection = new TWXCollection("collection-1");
        analytics.trackCollectionIdView(collection, project, "grid");
        analytics.trackContentItemIdView(project, collection, new TWXContentItem("item-1"), 1);
        analytics.trackContentItemIdView(project, collection, new TWXContentItem("item-2"), 2);
        analytics.signinWithEntitlementToken("reader-token", project);
        analytics.signoutFromProject(project);
        Date start = new Date();
        analytics.startSessionForProject(start, project);
        // The provider tests show that stopping a session uploads at once, so the awaited request
        // can arrive without dispatch.
        analytics.stopSessionForProject(start, new Date());
        // This returns null if no request arrives within 10 seconds, and the next line then throws
        // a NullPointerException.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        System.out.println("The server received POST " + request.getPath() + "\n" + request.getBody().readUtf8());
        int rows = -1;
        // Polls at most 100 times with 50 ms sleeps, about 5 seconds, and stops once the count is
        // 0. Starting rows at -1 forces at least one query.
        for (int i = 0; i < 100 && rows != 0; i++, Thread.sleep(50)) {
            // A raw COUNT over the whole table includes both pending and claimed rows;
            // try-with-resources closes each cursor.
            try (Cursor cursor = database.query("SELECT COUNT(*) FROM analytics_data", null)) {
                cursor.moveToFirst();
                rows = cursor.getInt(0);
            }
        }
        // Prints the last count read, which is nonzero only if the rows were never all removed
        // within the wait.
        System.out.println("Rows left in the database: " + rows);
        database.close();
        server.shutdown();
    }
}
