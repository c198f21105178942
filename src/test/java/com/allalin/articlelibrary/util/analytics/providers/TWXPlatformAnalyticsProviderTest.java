/*
 * Tests the platform analytics provider against an in-memory Room database and a MockWebServer
 * that answers 200 unless a reply is queued. Each test tracks events and triggers an upload,
 * mostly by disabling collection with sendPendingData true. It then decodes the posted JSON batch
 * and checks its views or sessions entries. fields() joins several values with '|' so that one
 * assertion covers many keys.
 */
package com.allalin.articlelibrary.util.analytics.providers;

import static org.junit.Assert.*;

import androidx.room.Room;

import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.models.*;
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings;

import java.net.InetAddress;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TWXPlatformAnalyticsProviderTest {

    private final TWXProject project = new TWXProject("token");
    private final TWXCollection collection = new TWXCollection("c1");
    private final MockWebServer server = new MockWebServer();
    private TWXDatabase database;
    private TWXAnalyticsProvider analytics;

    @Before
    public void setUp() throws Exception {
        QueueDispatcher dispatcher = new QueueDispatcher();
        // With a fail-fast response, an empty queue yields this default 200 instead of blocking,
        // so any number of uploads succeed. An enqueued reply, such as the 500 used below, still
        // takes precedence.
        dispatcher.setFailFast(new MockResponse());
        server.setDispatcher(dispatcher);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Each test's server gets a new port, so the static URL is reset before every test.
        TWXReaderSettings.setAnalyticsUrl(server.url("/").toString());
        // An in-memory database starts every test with an empty table.
        database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), TWXDatabase.class)
                .allowMainThreadQueries().build();
        analytics = new TWXPlatformAnalyticsProvider(database);
        analytics.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        database.close();
    }

    private JSONObject nextBatch() throws Exception {
        // Waits up to 10 seconds; a null result fails the test at getPath. The expected path is
        // analytics/ followed by BuildConfig's application id.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/analytics/com.allalin.pageslibrary", request.getPath());
        return new JSONObject(request.getBody().readUtf8());
    }

    // Sends what is pending, which must be `count` views; returns the last.
    private JSONObject flushedViews(int count) throws Exception {
        // Disabling with sendPendingData true is the upload trigger. The tests show that views
        // tracked afterwards are still recorded, and later flushes still send.
        analytics.setAnalyticsCollectionEnabled(false, true);
        JSONArray views = nextBatch().getJSONArray("views");
        assertEquals(count, views.length());
        // Index count - 1 picks the newest view; for count 2 that is the second one.
        return views.getJSONObject(count - 1);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 checks 25 ms apart, about 5 seconds, after which the final assertion fails if
        // the condition is still false.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(done.getAsBoolean());
    }

    private static String fields(JSONObject row, String... keys) throws JSONException {
        StringBuilder out = new StringBuilder();
        // For values "c1" and 0 this yields "c1|0|"; an empty string leaves an empty segment, and
        // a missing key throws JSONException.
        for (String key : keys) out.append(row.get(key)).append('|');
        return out.toString();
    }

    @Test
    public void collectionView() throws Exception {
        // Whole seconds, truncated, in the same unit the view's created_on is expected to use.
        long now = new Date().getTime() / 1000;
        analytics.trackCollectionIdView(collection, project, "grid");
        JSONObject view = flushedViews(1);
        // Traced: collection c1, view_type collection, mode grid, no content item (empty), page 0,
        // and the project's token.
        assertEquals("c1|collection|grid||0|token|", fields(view, "collection_uuid", "view_type", "view_mode",
                "content_item_uuid", "page", "entitlement_token"));
        // A delta of 1 tolerates the clock passing a second boundary between now and the tracking
        // call.
        assertEquals(now, view.getLong("created_on"), 1);
    }

    @Test
    public void contentItemView() throws Exception {
        analytics.trackContentItemIdView(project, collection, new TWXContentItem("i1"), 3);
        // Content-item views carry the page given and the fixed mode detail_view.
        assertEquals("i1|3|content_item|detail_view|",
                fields(flushedViews(1), "content_item_uuid", "page", "view_type", "view_mode"));
    }

    @Test
    public void signinLogsTheLastViewAgainWithTheNewToken() throws Exception {
        analytics.trackContentItemIdView(project, collection, new TWXContentItem("i1"), 3);
        analytics.signinWithEntitlementToken("reader", project);
        // Two views are sent: the original, then a repeat of it whose token is the newly signed-in
        // one, for the same item i1.
        assertEquals("reader|i1|", fields(flushedViews(2), "entitlement_token", "content_item_uuid"));
    }

    @Test
    public void signoutLogsTheLastViewAgainWithAnEmptyToken() throws Exception {
        analytics.trackCollectionIdView(collection, project, "grid");
        analytics.signoutFromProject(project);
        // After sign-out, the repeated view has an empty token, giving the leading empty segment.
        assertEquals("|c1|", fields(flushedViews(2), "entitlement_token", "collection_uuid"));
    }

    @Test
    public void sessionStopIsUploadedAtOnceWithTheSameDeviceUuid() throws Exception {
        // A null project makes the view's token empty; the session below still uses the project.
        analytics.trackCollectionIdView(collection, null, "grid");
        Date start = new Date(1700000000123L);
        analytics.startSessionForProject(start, project);
        // Milliseconds become whole seconds by truncation: 1700000000123 gives 1700000000, and
        // 1700000060999 gives 1700000060, not 1700000061.
        analytics.stopSessionForProject(start, new Date(1700000060999L));
        // There is no flush here: stopping the session sends the batch itself, with the pending
        // view alongside the session.
        JSONObject batch = nextBatch();
        String uuid = batch.getJSONArray("views").getJSONObject(0).getString("uuid");
        // The session's uuid and id both equal the device uuid found on the view; start_data is
        // the key as the provider writes it.
        assertEquals("1700000000|1700000060|token|" + uuid + "|" + uuid + "|", fields(batch.getJSONArray("sessions")
                .getJSONObject(0), "start_data", "end_time", "entitlement_token", "uuid", "id"));
    }

    @Test
    public void twentyRowsAreUploadedAndDisablingSendsWhatIsPending() throws Exception {
        // Twenty views upload on their own without a flush, so the 21st view lands alone in the
        // next batch.
        for (int i = 0; i < 20; i++) analytics.trackCollectionIdView(collection, project, "grid");
        assertEquals(20, nextBatch().getJSONArray("views").length());
        analytics.trackCollectionIdView(collection, project, "list");
        assertEquals("list", flushedViews(1).getString("view_mode"));
    }

    @Test
    public void signinBeforeAnyViewLogsNothingAndNoProjectGivesAnEmptyToken() throws Exception {
        // With no view yet, sign-in has nothing to repeat, so the later flush holds exactly one
        // view.
        analytics.signinWithEntitlementToken("reader", project);
        analytics.trackCollectionIdView(collection, null, "grid");
        assertEquals("", flushedViews(1).getString("entitlement_token"));
    }

    @Test
    public void failedUploadKeepsTheRowsForTheNextAndSuccessDeletesThem() throws Exception {
        // This queued 500 is used by the first upload only; later uploads fall back to the
        // fail-fast 200.
        server.enqueue(new MockResponse().setResponseCode(500));
        analytics.trackCollectionIdView(collection, project, "grid");
        flushedViews(1);
        // After the failed upload the row returns to pending, so exactly one row again has no
        // session id.
        await(() -> database.analyticsData().getCountThatHaveNoSessionId() == 1);
        // The second flush resends that same row, and this time the server accepts it.
        flushedViews(1);
        // No event keys means the table is empty, so a successful upload deleted its rows.
        await(() -> database.analyticsData().getEventKeys().isEmpty());
    }

    @Test
    public void nothingIsSentWhenNothingIsPendingOrNotAsked() throws Exception {
        // With nothing pending, no request is sent. Any stray earlier request would be read by the
        // final flush instead and fail its count of 2.
        analytics.setAnalyticsCollectionEnabled(false, true);
        // Tracked while collection is disabled, yet still stored, as the final count of 2 shows.
        analytics.trackCollectionIdView(collection, project, "grid");
        analytics.setAnalyticsCollectionEnabled(true, true);
        // sendPendingData false disables without uploading, so the grid view stays pending.
        analytics.setAnalyticsCollectionEnabled(false, false);
        analytics.trackCollectionIdView(collection, project, "list");
        assertEquals("list", flushedViews(2).getString("view_mode"));
    }
}
