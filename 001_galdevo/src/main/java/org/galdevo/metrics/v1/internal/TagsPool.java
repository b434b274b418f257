/*
 * Registers every created tag set under a fresh numeric id and lets callers look it up or snapshot
 * the registry. Ids expire in two steps: markAsExpired only records an id, and cleanExpiredTags
 * later removes all recorded ids at once.
 */
package org.galdevo.metrics.v1.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.EnumMap;
import java.util.concurrent.atomic.AtomicLong;

import org.agrona.collections.Long2ObjectHashMap;
import org.agrona.collections.LongHashSet;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltTag;

/**
 * Tags pool, a registry of created tags.
 * Its methods are synchronized so that it can be accessed from several
 * threads.
 */
public class TagsPool {

    private final AtomicLong idCreator = new AtomicLong(0L);

    private final LongHashSet expiredId2Object = new LongHashSet();

    private final Long2ObjectHashMap<Tags> id2Object = new Long2ObjectHashMap<>();

    public synchronized Long2ObjectHashMap<Tags> getAllTags() {
        // Returns a copy, so callers can iterate it without holding the lock while other creates
        // go on.
        return new Long2ObjectHashMap<>(id2Object);
    }

    public synchronized Tags create(EnumMap<VoltTag, Object> lid) {
        // Construct a new tag with a new! id value.
        TagId tagId = new TagId(idCreator.incrementAndGet());
        // The copy lets callers such as TagsBuilderImpl clear or reuse their map afterward.
        Tags newTags = new Tags(tagId, ImmutableMap.copyOf(lid));
        id2Object.put(tagId.getId(), newTags);
        return newTags;
    }

    public synchronized Tags get(long id) {
        Tags cached = id2Object.get(id);
        if (cached == null) {
            throw new TagsPoolMissException(id);
        }
        return cached;
    }

    public synchronized int size() {
        return id2Object.size();
    }

    public synchronized void markAsExpired(Tags tags) {
        // An id not in the registry is still recorded; cleanExpiredTags then removes nothing for
        // it.
        expiredId2Object.add(tags.getId().getId());
    }

    /**
     * Removes every marked id from the registry. The marks themselves are then cleared.
     */
    public synchronized void cleanExpiredTags() {
        expiredId2Object.forEach(id2Object::remove);
        expiredId2Object.clear();
    }

    @VisibleForTesting
    public synchronized void clean() {
        id2Object.clear();
        expiredId2Object.clear();
        // Resetting the counter means the next create returns id 1 again.
        idCreator.set(0L);
    }

    public static class TagsPoolMissException extends RuntimeException {

        private final long id;

        public TagsPoolMissException(long id) {
            super("Cannot find cached object by " + id);
            this.id = id;
        }

        public long getId() {
            return id;
        }
    }
}
