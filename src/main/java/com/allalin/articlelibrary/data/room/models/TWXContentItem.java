package com.allalin.articlelibrary.data.room.models;

/**
 * Immutable holder for a content item id, set at construction.
 */
public class TWXContentItem {

    private final String id;

    public TWXContentItem(String id) { this.id = id; }

    public String getId() { return id; }
}
