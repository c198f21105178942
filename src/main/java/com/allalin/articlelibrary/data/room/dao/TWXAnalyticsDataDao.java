/*
 * Moves analytics rows through a pending-then-claimed cycle. Rows start with a null session_id.
 * updateSessionId claims every pending row under one id, and the claimed rows are read per event.
 * They are then either deleted or returned to pending by clearSessionId.
 */
package com.allalin.articlelibrary.data.room.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.allalin.articlelibrary.data.room.models.TWXAnalyticsData;

import java.util.List;

@Dao
public interface TWXAnalyticsDataDao {

    @Insert
    void insert(TWXAnalyticsData analyticsData);

    @Query("SELECT COUNT(*) FROM analytics_data WHERE session_id IS NULL")
    int getCountThatHaveNoSessionId();

    /**
     * This spans all rows in every state, so an empty list means the table is empty.
     */
    @Query("SELECT DISTINCT event FROM analytics_data")
    List<String> getEventKeys();

    /**
     * Only rows that are null at this moment are claimed; rows inserted later stay pending for the
     * next batch.
     */
    @Query("UPDATE analytics_data SET session_id = :sessionId WHERE session_id IS NULL")
    void updateSessionId(String sessionId);

    @Query("SELECT COUNT(*) FROM analytics_data WHERE session_id = :sessionId")
    int getCountThatHaveSessionId(String sessionId);

    @Query("SELECT * FROM analytics_data WHERE event = :event AND session_id = :sessionId ORDER BY id")
    List<TWXAnalyticsData> getAnalyticsDataByEvent(String event, String sessionId);

    @Query("DELETE FROM analytics_data WHERE session_id = :sessionId")
    void deleteBySessionId(String sessionId);

    @Query("UPDATE analytics_data SET session_id = NULL WHERE session_id = :sessionId")
    void clearSessionId(String sessionId);
}
