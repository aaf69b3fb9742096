package stubs.server;

import java.util.List;

/**
 * The content of the server's data file (resource stubs/server/catalog.json by default).
 * Absent lists are null and absent flags false.
 */
record Catalog(List<Account> accounts, List<Channel> channels, List<Category> categories, List<Bundle> bundles,
               List<Announcement> announcements, Features features, Social social, Toa toa, Fingerprint fingerprint,
               List<Category> liveEventCategories, List<LiveEvent> liveEvents, Vod.Data vod) {

    /**
     * A subscriber account: the channels it may watch, how it logs in (pid, username and password, link code,
     * social access token, phone, e-mail), the security code a new device needs, its profiles and flags.
     * guest marks the account guest logins use; geoBlocked makes GET /api/features refuse it (WG0062);
     * features, when present, replace the global ones for it.
     */
    record Account(String id, String pid, String username, String password, List<Integer> channelIds,
                   String email, String phone, String linkCode, String securityCode, String accessToken,
                   String firstName, String lastName, String timezone, String packageName, List<String> services,
                   List<Profile> profiles, boolean toaAccepted, boolean guest, boolean geoBlocked, Features features) {}

    /**
     * A channel: price is set when it is sold (its own purchase or a bundle's), catchupDays is how many days of
     * recordings its catch-up keeps (0: none), programmes its daily schedule.
     */
    record Channel(int id, int number, String name, boolean locked, boolean isBlockedByAcl, List<Integer> categoryIds,
                   String price, int catchupDays, List<Programme> programmes) {}

    /** A programme of a channel's day, from startMinute after midnight UTC, lasting minutes. */
    record Programme(String name, int startMinute, int minutes) {}

    record Category(int id, String name) {}

    /** Channels sold together. */
    record Bundle(int id, String name, List<Integer> channelIds, String price) {}

    /**
     * A live event of a category (liveEventCategories), from startMinute minutes after the server starts (negative:
     * before) for minutes; free ones every account may watch, the others the accounts in accountIds, which bought them.
     */
    record LiveEvent(int id, String name, String desc, String imageUrl, int categoryId, int startMinute, int minutes,
                     boolean free, List<String> accountIds) {}

    /** An announcement for one account, or for all when accountId is null. */
    record Announcement(int id, String title, String text, String accountId) {}

    record Profile(String id, String name) {}

    /** Field names as in the app's FeaturesDataResponse. */
    record Features(boolean guestModeEnabled, boolean registrationEnabled, boolean resetPasswordEnabled,
                    boolean facebookLoginEnabled, boolean signInByQrCodeEnabled, boolean signInWithPhoneEnabled,
                    Country countryLocation) {}

    record Country(String country) {}

    record Social(String facebookAppId, String facebookClientToken, boolean facebookLoginAllowed) {}

    /** The terms of acceptance every account must accept once. */
    record Toa(int id, String title, String text) {}

    record Fingerprint(String natsUrl, int intervalSeconds) {}
}
