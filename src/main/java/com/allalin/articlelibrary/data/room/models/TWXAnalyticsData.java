/*
 * One stored analytics row: an event name, its JSON payload, a provider, and a session_id that
 * stays null until a batch claims the row.
 */
package com.allalin.articlelibrary.data.room.models;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "analytics_data")
public class TWXAnalyticsData {

    /**
     * Room assigns the id when it is 0 at insert, so new rows leave it unset.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String event;
    public String json;
    public String provider;
    @ColumnInfo(name = "session_id")
    public String sessionId;

    public void setEvent(String event) { this.event = event; }

    public String getJson() { return json; }

    public void setJson(String json) { this.json = json; }

    public void setProvider(String provider) { this.provider = provider; }
}
