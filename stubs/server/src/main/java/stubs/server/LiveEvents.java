package stubs.server;

import static stubs.server.MiddlewareServer.intParam;
import static stubs.server.MiddlewareServer.longParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The live-events endpoints of the server replacement (PROTOCOL.md, "Live events"). An event's times count from
 * the server's start, so the data file's events stay live, upcoming or ended whenever it runs. The caller holds
 * the server's lock.
 */
final class LiveEvents {
    private static final long MINUTE = 60_000L;
    private static final String LIVE_SOON = "LIVE_SOON";
    private static final String PAST = "PAST";

    private final MiddlewareServer server;
    private final Catalog catalog;
    private final long startedAt = System.currentTimeMillis();

    private record EventBody(int id, String name, String desc, String imageUrl, int categoryId, long startTime,
                             long endTime, String status, boolean isFavorite) {}

    private record PageBody(boolean first, boolean last, List<?> content, int number, int totalElements) {}

    private record MediaUrlBody(long id, String playbackUrl) {}

    LiveEvents(MiddlewareServer server, Catalog catalog) {
        this.server = server;
        this.catalog = catalog;
    }

    /**
     * A page of the events of a status (none: any), a category (none: all), whose name or description holds q,
     * only the account's own if favorite, sorted by start time.
     */
    Reply events(String accountId, Map<String, String> query) {
        String status = query.get("status");
        String orderBy = query.getOrDefault("orderBy", "asc");
        if (status != null && !status.equals(LIVE_SOON) && !status.equals(PAST)) {
            return Reply.error(400, "WB0400", "Unknown status " + status);
        }
        if (!query.getOrDefault("sortBy", "startTime").equals("startTime") || !orderBy.matches("asc|desc")) {
            return Reply.error(400, "WB0400", "Events sort by startTime, asc or desc");
        }
        int categoryId = intParam(query, "categoryId", 0);
        String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        boolean favorite = Boolean.parseBoolean(query.get("favorite"));
        long now = System.currentTimeMillis();
        List<EventBody> list = new ArrayList<>();
        for (Catalog.LiveEvent event : catalog.liveEvents()) {
            EventBody body = body(accountId, event, now);
            if ((status == null || status.equals(body.status())) && (categoryId == 0 || event.categoryId() == categoryId)
                    && (!favorite || body.isFavorite()) && (event.name().toLowerCase(Locale.ROOT).contains(q)
                    || event.desc() != null && event.desc().toLowerCase(Locale.ROOT).contains(q))) {
                list.add(body);
            }
        }
        Comparator<EventBody> byStart = Comparator.comparingLong(EventBody::startTime);
        list.sort(orderBy.equals("asc") ? byStart : byStart.reversed());
        return page(list, query);
    }

    Reply categories(Map<String, String> query) {
        return page(catalog.liveEventCategories(), query);
    }

    Reply event(String accountId, Map<String, String> query) {
        Catalog.LiveEvent event = find(intParam(query, "liveEventId", -1));
        return event == null ? unknownEvent() : Reply.ok(body(accountId, event, System.currentTimeMillis()));
    }

    /** The stream of an event that has begun and not ended, for an account that may watch it. */
    Reply liveUrl(String accountId, Map<String, String> query) {
        Catalog.LiveEvent event = find(intParam(query, "liveEventId", -1));
        Reply refused = refusal(accountId, event);
        if (refused != null) {
            return refused;
        }
        long now = System.currentTimeMillis();
        if (start(event) > now || end(event) <= now) {
            return Reply.error(400, "WB0400", "The event is not live");
        }
        return Reply.ok(mediaUrl(event, ""));
    }

    /** The stream from startTime on, which must lie between the event's start and now (or its end). */
    Reply rewindUrl(String accountId, Map<String, String> query) {
        Catalog.LiveEvent event = find(intParam(query, "liveEventId", -1));
        Reply refused = refusal(accountId, event);
        if (refused != null) {
            return refused;
        }
        long startTime = longParam(query, "startTime");
        if (startTime < start(event) || startTime > Math.min(end(event), System.currentTimeMillis())) {
            return Reply.error(400, "WB0400", "startTime is outside the event");
        }
        return Reply.ok(mediaUrl(event, "&from=" + startTime / 1000));
    }

    /** Refuses an unknown event (404) or one the account has not bought (403 EC04); else null. */
    private static Reply refusal(String accountId, Catalog.LiveEvent event) {
        if (event == null) {
            return unknownEvent();
        }
        if (!event.free() && !isOwn(accountId, event)) {
            return Reply.error(403, "EC04", "The event is not paid for");
        }
        return null;
    }

    /** The account bought the event: it is one of the account's own (favorite) events. */
    private static boolean isOwn(String accountId, Catalog.LiveEvent event) {
        return event.accountIds() != null && event.accountIds().contains(accountId);
    }

    private MediaUrlBody mediaUrl(Catalog.LiveEvent event, String params) {
        return new MediaUrlBody(event.id(), server.mediaUrl("sample.mkv") + "?liveEventId=" + event.id() + params);
    }

    private EventBody body(String accountId, Catalog.LiveEvent event, long now) {
        return new EventBody(event.id(), event.name(), event.desc(), event.imageUrl(), event.categoryId(), start(event),
                end(event), end(event) > now ? LIVE_SOON : PAST, isOwn(accountId, event));
    }

    private long start(Catalog.LiveEvent event) {
        return startedAt + event.startMinute() * MINUTE;
    }

    private long end(Catalog.LiveEvent event) {
        return start(event) + event.minutes() * MINUTE;
    }

    private Catalog.LiveEvent find(int id) {
        return catalog.liveEvents().stream().filter(e -> e.id() == id).findFirst().orElse(null);
    }

    /** Page `page` (from 0) of `size` items of the list. */
    private static Reply page(List<?> list, Map<String, String> query) {
        int page = intParam(query, "page", 0);
        int size = intParam(query, "size", 20);
        if (page < 0 || size <= 0) {
            return Reply.error(400, "WB0400", "page must be 0 or more and size more than 0");
        }
        int from = (int) Math.min((long) page * size, list.size());
        int to = (int) Math.min((long) from + size, list.size());
        return Reply.ok(new PageBody(page == 0, to >= list.size(), list.subList(from, to), page, list.size()));
    }

    private static Reply unknownEvent() {
        return Reply.error(404, "WB0400", "No such live event");
    }
}
