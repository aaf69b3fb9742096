package stubs.server;

import java.util.List;

/**
 * The content of the server's data file (resource stubs/server/catalog.json by default).
 */
record Catalog(List<Account> accounts, List<Channel> channels, List<Announcement> announcements) {

    /** A subscriber account and the ids of the channels it may watch. */
    record Account(String id, String pid, String username, String password, List<Integer> channelIds) {}

    record Channel(int id, int number, String name, boolean locked, boolean isBlockedByAcl) {}

    /** An announcement for one account, or for all when accountId is null. */
    record Announcement(int id, String title, String text, String accountId) {}
}
