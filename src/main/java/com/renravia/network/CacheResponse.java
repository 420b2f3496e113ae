/*
 * Holds an immutable snapshot of one cached item's row and file state, built by
 * CacheManager.checkCacheStatus from the database row plus the on-disk file length.
 */
package com.renravia.network;

public final class CacheResponse {
    public final int cacheId;
    public final long age;
    public final long maxAge;
    public final int responseSize;
    public final int responseLoaded;
    public final String url;
    public final String mimeType;
    public final String resolvedKey;

    private CacheResponse() {
        this.cacheId = 0;
        this.age = 0L;
        this.maxAge = 0L;
        this.responseSize = 0;
        this.responseLoaded = 0;
        this.url = null;
        this.mimeType = null;
        this.resolvedKey = null;
    }

    /**
     * age is seconds since creation, responseSize the expected length from the row, and
     * responseLoaded the bytes currently on disk.
     */
    public CacheResponse(int cacheId, long age, long maxAge, int responseSize, int responseLoaded, String url, String mimeType, String resolvedKey) {
        this.cacheId = cacheId;
        this.age = age;
        this.maxAge = maxAge;
        this.responseSize = responseSize;
        this.responseLoaded = responseLoaded;
        this.url = url;
        this.mimeType = mimeType;
        this.resolvedKey = resolvedKey;
    }

    /**
     * Complete only when on-disk bytes match the expected length; e.g. 500 expected with 200 on
     * disk gives false. A zero expected length with no file also gives true.
     */
    public boolean isLoaded() {
        return this.responseSize == this.responseLoaded && this.responseSize >= 0;
    }
}
