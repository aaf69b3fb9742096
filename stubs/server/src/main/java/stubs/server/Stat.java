package stubs.server;

/**
 * One viewing statistic as the app sends it to POST /api/statistics.
 */
public record Stat(long mediaId, String mediaType, String urlPlatformType, boolean watching, long start, long stop) {}
