package com.allalin.articlelibrary.data.room.models;

/**
 * Immutable holder for a collection id, set at construction.
 */
public class TWXCollection {

    private final String id;

    public TWXCollection(String id) { this.id = id; }

    public String getId() { return id; }
}
