/*
 * Room database with one table, analytics_data, at schema version 1; analyticsData() returns its
 * DAO, and Room writes no schema file.
 */
package com.allalin.articlelibrary.data.room;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.allalin.articlelibrary.data.room.dao.TWXAnalyticsDataDao;
import com.allalin.articlelibrary.data.room.models.TWXAnalyticsData;

@Database(entities = {TWXAnalyticsData.class}, version = 1, exportSchema = false)
public abstract class TWXDatabase extends RoomDatabase {

    public abstract TWXAnalyticsDataDao analyticsData();
}
