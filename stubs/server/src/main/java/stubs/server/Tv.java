/*
 * Answers live TV and catch-up requests for an account from the Catalog's channels, keeping only
 * those whose ids are in the account's channelIds list. The account's favourites and its purchased
 * channels and bundles are kept in in-memory maps keyed by account id, and these maps have no
 * locking of their own. A priced channel counts as paid if it was bought directly or belongs to a
 * purchased bundle. Unpaid priced channels are refused URLs with 403 EC04 and show their price in
 * channel bodies. Catch-up programmes are built by laying the channel's daily schedule onto each
 * UTC day of its catch-up window, keeping only finished ones and numbering them from the day,
 * channel id and slot, while a catch-up id is the channel id plus 100. Stream URLs point at the
 * server's sample.mkv with the channel, start or programme as query parameters, except for
 * ACL-blocked channels, which get GEO_BLOCK_CONTENT_ERROR instead.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import static stubs.server.MiddlewareServer.intParam;
import static stubs.server.MiddlewareServer.longParam;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The live TV and catch-up endpoints of the server replacement (PROTOCOL.md, "Live TV and catch-up") and their
 * state: each account's favourite channels and purchases. The caller holds the server's lock.
 */
final class Tv {
    private static final long MINUTE = 60_000L;
    private static final long DAY = 24 * 60 * MINUTE;
    /** How far back a live channel can be rewound. */
    private static final long REWIND_WINDOW = 2 * 60 * MINUTE;
    private static final int CATCHUP_ID_OFFSET = 100;

    private final MiddlewareServer server;
    private final Catalog catalog;
    private final Map<String, Set<Integer>> favourites = new HashMap<>();
    private final Map<String, Set<Integer>> purchasedChannels = new HashMap<>();
    private final Map<String, Set<Integer>> purchasedBundles = new HashMap<>();

    private record CategoryBody(int id, String name) {}

    private record PriceSettings(String price) {}

    private record PurchaseInfo(boolean purchased) {}

    private record ChannelBody(int id, int number, String name, boolean locked, boolean isBlockedByAcl,
                               boolean isFavorite, PriceSettings priceSettings) {}

    private record ContentBody(List<?> content) {}

    private record CatchupChannelBody(int id, boolean locked, boolean isBlockedByAcl) {}

    private record CatchupBody(int id, CatchupChannelBody catchupChannel) {}

    private record ProgrammeBody(int id, String name, long start, long end) {}

    private record DayBody(long day, List<ProgrammeBody> programmes) {}

    private record DaysBody(List<DayBody> days) {}

    private record MediaUrlBody(long id, String playbackUrl, String errorCode) {}

    private record RewindBody(MediaUrlBody mediaUrl, String continueUrl, long fromSec) {}

    private record BundleBody(int id, String name, PurchaseInfo purchaseInfo) {}

    Tv(MiddlewareServer server, Catalog catalog) {
        this.server = server;
        this.catalog = catalog;
    }

    void purchaseChannel(String accountId, int channelId) {
        purchasedChannels.computeIfAbsent(accountId, k -> new HashSet<>()).add(channelId);
    }

    void purchaseBundle(String accountId, int bundleId) {
        purchasedBundles.computeIfAbsent(accountId, k -> new HashSet<>()).add(bundleId);
    }

    Set<Integer> favourites(String accountId) {
        return Set.copyOf(favourites.getOrDefault(accountId, Set.of()));
    }

    Reply categories() {
        List<CategoryBody> list = new ArrayList<>();
        for (Catalog.Category category : catalog.categories()) {
            list.add(new CategoryBody(category.id(), category.name()));
        }
        return Reply.ok(new ContentBody(list));
    }

    /** The account's channels by number, of a category (0 or none: all), whose name holds q, purchased only if asked. */
    Reply channels(String accountId, Map<String, String> query) {
        int categoryId = intParam(query, "categoryId", 0);
        String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        boolean purchasedOnly = Boolean.parseBoolean(query.get("purchased"));
        List<Catalog.Channel> list = new ArrayList<>();
        for (Catalog.Channel channel : allowedChannels(accountId)) {
            if ((categoryId == 0 || channel.categoryIds() != null && channel.categoryIds().contains(categoryId))
                    && channel.name().toLowerCase(Locale.ROOT).contains(q)
                    && (!purchasedOnly || channel.price() != null && isPaid(accountId, channel))) {
                list.add(channel);
            }
        }
        list.sort(Comparator.comparingInt(Catalog.Channel::number));
        return Reply.ok(new ContentBody(list.stream().map(c -> body(accountId, c)).toList()));
    }

    Reply channel(String accountId, Map<String, String> query) {
        Catalog.Channel channel = allowedChannel(accountId, intParam(query, "channelId", -1));
        return channel == null ? unknownChannel() : Reply.ok(body(accountId, channel));
    }

    Reply setFavourite(String accountId, JsonObject in) {
        JsonElement id = in.get("channelId");
        JsonElement value = in.get("isFavorite");
        if (id == null || value == null || !id.isJsonPrimitive() || !value.isJsonPrimitive()) {
            return Reply.error(400, "WB0400", "channelId and isFavorite are required");
        }
        Catalog.Channel channel = allowedChannel(accountId, id.getAsInt());
        if (channel == null) {
            return unknownChannel();
        }
        Set<Integer> set = favourites.computeIfAbsent(accountId, k -> new HashSet<>());
        if (value.getAsBoolean()) {
            set.add(channel.id());
        } else {
            set.remove(channel.id());
        }
        return Reply.ok(body(accountId, channel));
    }

    Reply liveUrl(String accountId, Map<String, String> query) {
        Catalog.Channel channel = allowedChannel(accountId, intParam(query, "channelId", -1));
        Reply refused = refusal(accountId, channel);
        return refused != null ? refused : Reply.ok(mediaUrl(channel.id(), channel, "channelId=" + channel.id()));
    }

    /** The channel from rewindTime on; rewindTime must lie within the rewind window before now. */
    Reply rewindUrl(String accountId, Map<String, String> query) {
        Catalog.Channel channel = allowedChannel(accountId, intParam(query, "channelId", -1));
        Reply refused = refusal(accountId, channel);
        if (refused != null) {
            return refused;
        }
        long rewindTime = longParam(query, "rewindTime");
        long now = System.currentTimeMillis();
        if (rewindTime < now - REWIND_WINDOW || rewindTime > now) {
            return Reply.error(400, "WB0400", "rewindTime is outside the rewind window");
        }
        long fromSec = rewindTime / 1000;
        MediaUrlBody url = mediaUrl(channel.id(), channel, "channelId=" + channel.id() + "&from=" + fromSec);
        return Reply.ok(new RewindBody(url, mediaUrl(channel.id(), channel, "channelId=" + channel.id()).playbackUrl(),
                fromSec));
    }

    Reply bundle(String accountId, Map<String, String> query) {
        int id = intParam(query, "bundleId", -1);
        for (Catalog.Bundle bundle : catalog.bundles()) {
            if (bundle.id() == id) {
                boolean purchased = purchasedBundles.getOrDefault(accountId, Set.of()).contains(id);
                return Reply.ok(new BundleBody(id, bundle.name(), purchased ? new PurchaseInfo(true) : null));
            }
        }
        return Reply.error(404, "WB0400", "Unknown bundle " + id);
    }

    /** The catch-ups of the account's channels that keep recordings; 403 EC04 without the CATCHUP service. */
    Reply catchups(String accountId) {
        if (!hasCatchup(accountId)) {
            return Reply.error(403, "EC04", "The package has no catch-up");
        }
        List<CatchupBody> list = new ArrayList<>();
        for (Catalog.Channel channel : allowedChannels(accountId)) {
            if (channel.catchupDays() > 0) {
                list.add(new CatchupBody(channel.id() + CATCHUP_ID_OFFSET,
                        new CatchupChannelBody(channel.id(), channel.locked(), channel.isBlockedByAcl())));
            }
        }
        return Reply.ok(new ContentBody(list));
    }

    /** The finished programmes of the channel's catch-up days (UTC), by day, newest day first; empty days left out. */
    Reply programmes(String accountId, Map<String, String> query) {
        Catalog.Channel channel = allowedChannel(accountId, intParam(query, "channelId", -1));
        if (channel == null || !hasCatchup(accountId)) {
            return unknownChannel();
        }
        List<DayBody> days = new ArrayList<>();
        long now = System.currentTimeMillis();
        long today = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        for (long epochDay = today; epochDay > today - channel.catchupDays(); epochDay--) {
            List<ProgrammeBody> list = programmesOf(channel, epochDay, now);
            if (!list.isEmpty()) {
                days.add(new DayBody(epochDay * DAY, list));
            }
        }
        return Reply.ok(new DaysBody(days));
    }

    /** A finished programme of the channel's catch-up, for a channel the account may watch. */
    Reply catchupUrl(String accountId, Map<String, String> query) {
        Catalog.Channel channel = allowedChannel(accountId, intParam(query, "channelId", -1));
        Reply refused = hasCatchup(accountId) ? refusal(accountId, channel) : unknownChannel();
        if (refused != null) {
            return refused;
        }
        int programmeId = intParam(query, "programmeId", -1);
        if (intParam(query, "catchupId", -1) != channel.id() + CATCHUP_ID_OFFSET || channel.catchupDays() == 0) {
            return Reply.error(404, "WB0400", "The channel has no such catch-up");
        }
        long now = System.currentTimeMillis();
        long today = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        for (long epochDay = today; epochDay > today - channel.catchupDays(); epochDay--) {
            for (ProgrammeBody programme : programmesOf(channel, epochDay, now)) {
                if (programme.id() == programmeId) {
                    return Reply.ok(mediaUrl(programmeId, channel, "programmeId=" + programmeId));
                }
            }
        }
        return Reply.error(404, "WB0400", "No programme " + programmeId + " in the catch-up");
    }

    private List<ProgrammeBody> programmesOf(Catalog.Channel channel, long epochDay, long now) {
        List<ProgrammeBody> list = new ArrayList<>();
        List<Catalog.Programme> schedule = channel.programmes() == null ? List.of() : channel.programmes();
        for (int slot = 0; slot < schedule.size(); slot++) {
            Catalog.Programme programme = schedule.get(slot);
            long start = epochDay * DAY + programme.startMinute() * MINUTE;
            long end = start + programme.minutes() * MINUTE;
            if (end <= now) {
                list.add(new ProgrammeBody((int) ((epochDay * 100 + channel.id()) * 10 + slot), programme.name(), start, end));
            }
        }
        return list;
    }

    /** Refuses a channel the account does not have (404) or a sold one it has not paid (403 EC04); else null. */
    private Reply refusal(String accountId, Catalog.Channel channel) {
        if (channel == null) {
            return unknownChannel();
        }
        if (channel.price() != null && !isPaid(accountId, channel)) {
            return Reply.error(403, "EC04", "The channel is not paid for");
        }
        return null;
    }

    /** An ACL-blocked channel gets no stream, only GEO_BLOCK_CONTENT_ERROR. */
    private MediaUrlBody mediaUrl(long id, Catalog.Channel channel, String params) {
        if (channel.isBlockedByAcl()) {
            return new MediaUrlBody(id, null, "GEO_BLOCK_CONTENT_ERROR");
        }
        return new MediaUrlBody(id, server.mediaUrl("sample.mkv") + "?" + params, null);
    }

    private boolean isPaid(String accountId, Catalog.Channel channel) {
        if (purchasedChannels.getOrDefault(accountId, Set.of()).contains(channel.id())) {
            return true;
        }
        for (Catalog.Bundle bundle : catalog.bundles()) {
            if (bundle.channelIds().contains(channel.id())
                    && purchasedBundles.getOrDefault(accountId, Set.of()).contains(bundle.id())) {
                return true;
            }
        }
        return false;
    }

    private ChannelBody body(String accountId, Catalog.Channel channel) {
        boolean sold = channel.price() != null && !isPaid(accountId, channel);
        return new ChannelBody(channel.id(), channel.number(), channel.name(), channel.locked(), channel.isBlockedByAcl(),
                favourites.getOrDefault(accountId, Set.of()).contains(channel.id()),
                sold ? new PriceSettings(channel.price()) : null);
    }

    private boolean hasCatchup(String accountId) {
        List<String> services = server.accounts.get(accountId).services();
        return services != null && services.contains("CATCHUP");
    }

    List<Catalog.Channel> allowedChannels(String accountId) {
        List<Integer> allowed = server.accounts.get(accountId).channelIds();
        return catalog.channels().stream().filter(c -> allowed.contains(c.id())).toList();
    }

    private Catalog.Channel allowedChannel(String accountId, int id) {
        return allowedChannels(accountId).stream().filter(c -> c.id() == id).findFirst().orElse(null);
    }

    private static Reply unknownChannel() {
        return Reply.error(404, "WB0400", "The account has no such channel");
    }
}
