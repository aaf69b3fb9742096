package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The movie and TV-show endpoints of the server replacement (PROTOCOL.md, "Movies and TV shows") and their state:
 * each account's purchases, favourites and watch positions. The caller holds the server's lock.
 */
final class Vod {
    /** The "vod" part of the data file. price is set on what is sold; a bundle sells its movies and shows. */
    record Data(List<Category> movieCategories, List<Category> tvShowCategories, List<Movie> movies,
                List<TvShow> tvShows, List<Bundle> bundles) {}

    /** A main category (no parentId) or one of its sub-categories. */
    record Category(int id, String name, Integer parentId) {}

    record Movie(int id, String name, List<Integer> categoryIds, String price, boolean isBlockedByAcl) {}

    /** A show is sold whole; its seasons and episodes can also be bought one by one. */
    record TvShow(int id, String name, List<Integer> categoryIds, String price, List<Season> seasons) {}

    record Season(int id, String name, List<Episode> episodes) {}

    record Episode(int id, String name) {}

    record Bundle(int id, String name, List<Integer> movieIds, List<Integer> tvShowIds) {}

    private record PriceSettings(String price) {}

    private record PurchaseInfo(boolean purchased) {}

    private record MovieBody(int id, String name, boolean isFavorite, PurchaseInfo purchaseInfo, boolean isBlockedByAcl,
                             PriceSettings priceSettings, Long latestPosition) {}

    private record TvShowBody(int id, String name, boolean isFavorite, PurchaseInfo purchaseInfo) {}

    private record SeasonBody(int id, String name, PurchaseInfo purchaseInfo) {}

    private record EpisodeBody(int id, String name, Long latestPosition, PurchaseInfo purchaseInfo) {}

    private record PageBody(boolean first, boolean last, List<?> content, int number, int totalElements) {}

    private record ContentBody(List<?> content) {}

    private record CategoryBody(int id, String name) {}

    private record BundleBody(int id, String name, PurchaseInfo purchaseInfo) {}

    private record MediaUrlBody(long id, String playbackUrl, String errorCode) {}

    /** Where an account stopped an item, in milliseconds. */
    private record Position(long position, long duration, boolean finished) {}

    private final MiddlewareServer server;
    private final Data data;
    /** By account: "movie:<id>", "tvShow:<id>", "season:<id>", "episode:<id>" or "bundle:<id>". */
    private final Map<String, Set<String>> purchases = new HashMap<>();
    /** By account: "movie:<id>" or "tvShow:<id>". */
    private final Map<String, Set<String>> favourites = new HashMap<>();
    /** By account, then "movie:<id>" or "episode:<id>". */
    private final Map<String, Map<String, Position>> positions = new HashMap<>();

    Vod(MiddlewareServer server, Data data) {
        this.server = server;
        this.data = data == null ? new Data(List.of(), List.of(), List.of(), List.of(), List.of()) : data;
    }

    void purchase(String accountId, String item) {
        purchases.computeIfAbsent(accountId, k -> new HashSet<>()).add(item);
    }

    Set<String> favourites(String accountId) {
        return Set.copyOf(favourites.getOrDefault(accountId, Set.of()));
    }

    Long position(String accountId, String item) {
        Position position = stored(accountId, item);
        return position == null ? null : position.position();
    }

    private Position stored(String accountId, String item) {
        return positions.getOrDefault(accountId, Map.of()).get(item);
    }

    Reply movies(String accountId, URI uri) {
        if (!hasService(accountId, "MOVIES")) {
            return noService();
        }
        Map<String, String> query = query(uri);
        List<Movie> list = filter(data.movies(), data.movieCategories(), query, Movie::categoryIds, Movie::name);
        list.sort(order(query, Comparator.comparing(Movie::name), Comparator.comparingInt(Movie::id)));
        return page(list, query, m -> movieBody(accountId, m));
    }

    Reply movieCategories(URI uri) {
        return categories(data.movieCategories(), query(uri));
    }

    Reply movie(String accountId, URI uri) {
        Movie movie = movieOf(intParam(query(uri), "movieId"));
        return movie == null ? unknown("movie") : Reply.ok(movieBody(accountId, movie));
    }

    /** The stream of a movie of a paid account with the MOVIES service; an ACL-blocked one gets only its error. */
    Reply movieUrl(String accountId, URI uri) {
        Movie movie = movieOf(intParam(query(uri), "movieId"));
        if (movie == null) {
            return unknown("movie");
        }
        if (!hasService(accountId, "MOVIES")) {
            return noService();
        }
        if (!isPaid(accountId, movie)) {
            return Reply.error(403, "EC04", "The movie is not paid for");
        }
        if (movie.isBlockedByAcl()) {
            return Reply.ok(new MediaUrlBody(movie.id(), null, "GEO_BLOCK_CONTENT_ERROR"));
        }
        return Reply.ok(new MediaUrlBody(movie.id(), server.mediaUrl("sample.mkv") + "?movieId=" + movie.id(), null));
    }

    Reply movieFavourite(String accountId, JsonObject in) {
        Movie movie = movieOf(intField(in, "movieId"));
        if (movie == null || !in.has("isFavorite")) {
            return Reply.error(400, "WB0400", "movieId and isFavorite are required");
        }
        setFavourite(accountId, "movie:" + movie.id(), in.get("isFavorite").getAsBoolean());
        return Reply.ok(movieBody(accountId, movie));
    }

    Reply movieProgress(String accountId, JsonObject in) {
        Movie movie = movieOf(intField(in, "movieId"));
        Position position = position(in);
        if (movie == null || position == null) {
            return Reply.error(400, "WB0400", "movieId and a position within the duration are required");
        }
        positions.computeIfAbsent(accountId, k -> new HashMap<>()).put("movie:" + movie.id(), position);
        return Reply.ok(movieBody(accountId, movie));
    }

    Reply tvShows(String accountId, URI uri) {
        if (!hasService(accountId, "TVSHOWS")) {
            return noService();
        }
        Map<String, String> query = query(uri);
        List<TvShow> list = filter(data.tvShows(), data.tvShowCategories(), query, TvShow::categoryIds, TvShow::name);
        list.sort(order(query, Comparator.comparing(TvShow::name), Comparator.comparingInt(TvShow::id)));
        return page(list, query, s -> tvShowBody(accountId, s));
    }

    Reply tvShowCategories(URI uri) {
        return categories(data.tvShowCategories(), query(uri));
    }

    Reply tvShow(String accountId, URI uri) {
        TvShow show = tvShowOf(intParam(query(uri), "tvShowId"));
        return show == null ? unknown("TV show") : Reply.ok(tvShowBody(accountId, show));
    }

    Reply seasons(String accountId, URI uri) {
        TvShow show = tvShowOf(intParam(query(uri), "tvShowId"));
        if (show == null) {
            return unknown("TV show");
        }
        return Reply.ok(new ContentBody(show.seasons().stream().map(s -> seasonBody(accountId, show, s)).toList()));
    }

    Reply season(String accountId, URI uri) {
        Map<String, String> query = query(uri);
        TvShow show = tvShowOf(intParam(query, "tvShowId"));
        Season season = show == null ? null : seasonOf(show, intParam(query, "seasonId"));
        return season == null ? unknown("season") : Reply.ok(seasonBody(accountId, show, season));
    }

    Reply episodes(String accountId, URI uri) {
        Map<String, String> query = query(uri);
        TvShow show = tvShowOf(intParam(query, "tvShowId"));
        Season season = show == null ? null : seasonOf(show, intParam(query, "seasonId"));
        if (season == null) {
            return unknown("season");
        }
        return page(season.episodes(), query, e -> episodeBody(accountId, show, season, e));
    }

    Reply episode(String accountId, URI uri) {
        Map<String, String> query = query(uri);
        TvShow show = tvShowOf(intParam(query, "tvShowId"));
        Season season = show == null ? null
                : seasonOfEpisode(show, intParam(query, "seasonId"), intParam(query, "episodeId"));
        return season == null ? unknown("episode")
                : Reply.ok(episodeBody(accountId, show, season, episodeOf(season, intParam(query, "episodeId"))));
    }

    /** The stream of an episode of a paid account with the TVSHOWS service. */
    Reply episodeUrl(String accountId, URI uri) {
        Map<String, String> query = query(uri);
        TvShow show = tvShowOf(intParam(query, "tvShowId"));
        Season season = show == null ? null
                : seasonOfEpisode(show, intParam(query, "seasonId"), intParam(query, "episodeId"));
        if (season == null) {
            return unknown("episode");
        }
        if (!hasService(accountId, "TVSHOWS")) {
            return noService();
        }
        Episode episode = episodeOf(season, intParam(query, "episodeId"));
        if (!isPaid(accountId, show, season, episode)) {
            return Reply.error(403, "EC04", "The episode is not paid for");
        }
        return Reply.ok(new MediaUrlBody(episode.id(),
                server.mediaUrl("sample.mkv") + "?episodeId=" + episode.id(), null));
    }

    Reply tvShowFavourite(String accountId, JsonObject in) {
        TvShow show = tvShowOf(intField(in, "tvShowId"));
        if (show == null || !in.has("isFavorite")) {
            return Reply.error(400, "WB0400", "tvShowId and isFavorite are required");
        }
        setFavourite(accountId, "tvShow:" + show.id(), in.get("isFavorite").getAsBoolean());
        return Reply.ok(tvShowBody(accountId, show));
    }

    /** Stores an episode's position; seasonId may be left out. */
    Reply episodeProgress(String accountId, JsonObject in) {
        TvShow show = tvShowOf(intField(in, "tvShowId"));
        Season season = show == null ? null
                : seasonOfEpisode(show, intField(in, "seasonId"), intField(in, "episodeId"));
        Position position = position(in);
        if (season == null || position == null) {
            return Reply.error(400, "WB0400", "tvShowId, episodeId and a position within the duration are required");
        }
        Episode episode = episodeOf(season, intField(in, "episodeId"));
        positions.computeIfAbsent(accountId, k -> new HashMap<>()).put("episode:" + episode.id(), position);
        return Reply.ok(episodeBody(accountId, show, season, episode));
    }

    Reply bundle(String accountId, URI uri) {
        int id = intParam(query(uri), "bundleId");
        for (Bundle bundle : data.bundles()) {
            if (bundle.id() == id) {
                return Reply.ok(new BundleBody(id, bundle.name(), purchaseInfo(isBought(accountId, "bundle:" + id))));
            }
        }
        return unknown("bundle");
    }

    /** The items of a category or of its sub-categories (categoryId 0 or none: all) whose name holds q. */
    private static <T> List<T> filter(List<T> items, List<Category> categories, Map<String, String> query,
                                      java.util.function.Function<T, List<Integer>> categoryIds,
                                      java.util.function.Function<T, String> name) {
        int categoryId = intParam(query, "categoryId");
        Set<Integer> wanted = new HashSet<>();
        for (Category category : categories) {
            if (category.id() == categoryId || Integer.valueOf(categoryId).equals(category.parentId())) {
                wanted.add(category.id());
            }
        }
        String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        List<T> list = new ArrayList<>();
        for (T item : items) {
            boolean inCategory = categoryId <= 0 || categoryIds.apply(item).stream().anyMatch(wanted::contains);
            if (inCategory && name.apply(item).toLowerCase(Locale.ROOT).contains(q)) {
                list.add(item);
            }
        }
        return list;
    }

    /** sortBy name or id (the default), orderBy asc (the default) or desc. */
    private static <T> Comparator<T> order(Map<String, String> query, Comparator<T> byName, Comparator<T> byId) {
        Comparator<T> order = "name".equals(query.get("sortBy")) ? byName : byId;
        return "desc".equalsIgnoreCase(query.get("orderBy")) ? order.reversed() : order;
    }

    /** Page page (from 0) of size elements (20 unless given, at most 100). */
    private static <T> Reply page(List<T> list, Map<String, String> query, java.util.function.Function<T, ?> body) {
        int page = Math.max(0, intParam(query, "page"));
        int size = query.containsKey("size") ? Math.min(100, intParam(query, "size")) : 20;
        if (size <= 0) {
            return Reply.error(400, "WB0400", "size must be positive");
        }
        int from = Math.min(list.size(), page * size);
        int to = Math.min(list.size(), from + size);
        List<Object> content = new ArrayList<>();
        for (T item : list.subList(from, to)) {
            content.add(body.apply(item));
        }
        return Reply.ok(new PageBody(page == 0, to >= list.size(), content, page, list.size()));
    }

    /** The main categories, or the sub-categories of parentId. */
    private static Reply categories(List<Category> categories, Map<String, String> query) {
        Integer parentId = query.containsKey("parentId") ? intParam(query, "parentId") : null;
        return Reply.ok(new ContentBody(categories.stream().filter(c -> java.util.Objects.equals(c.parentId(), parentId))
                .map(c -> new CategoryBody(c.id(), c.name())).toList()));
    }

    private MovieBody movieBody(String accountId, Movie movie) {
        boolean paid = isPaid(accountId, movie);
        Position position = stored(accountId, "movie:" + movie.id());
        return new MovieBody(movie.id(), movie.name(), isFavourite(accountId, "movie:" + movie.id()),
                purchaseInfo(paid && movie.price() != null), movie.isBlockedByAcl(),
                paid ? null : new PriceSettings(movie.price()), latest(position));
    }

    private TvShowBody tvShowBody(String accountId, TvShow show) {
        return new TvShowBody(show.id(), show.name(), isFavourite(accountId, "tvShow:" + show.id()),
                purchaseInfo(show.price() != null && isPaid(accountId, show, null, null)));
    }

    private SeasonBody seasonBody(String accountId, TvShow show, Season season) {
        return new SeasonBody(season.id(), season.name(),
                purchaseInfo(show.price() != null && isPaid(accountId, show, season, null)));
    }

    private EpisodeBody episodeBody(String accountId, TvShow show, Season season, Episode episode) {
        return new EpisodeBody(episode.id(), episode.name(), latest(stored(accountId, "episode:" + episode.id())),
                purchaseInfo(show.price() != null && isPaid(accountId, show, season, episode)));
    }

    /** A finished item starts again from the beginning. */
    private static Long latest(Position position) {
        return position == null ? null : position.finished() ? 0L : position.position();
    }

    private static PurchaseInfo purchaseInfo(boolean purchased) {
        return purchased ? new PurchaseInfo(true) : null;
    }

    /** Free, bought, or in a bought bundle. */
    private boolean isPaid(String accountId, Movie movie) {
        return movie.price() == null || isBought(accountId, "movie:" + movie.id())
                || data.bundles().stream().anyMatch(b -> b.movieIds() != null && b.movieIds().contains(movie.id())
                        && isBought(accountId, "bundle:" + b.id()));
    }

    /** Free, or the show, the season, the episode (those given) or a bundle of the show bought. */
    private boolean isPaid(String accountId, TvShow show, Season season, Episode episode) {
        return show.price() == null || isBought(accountId, "tvShow:" + show.id())
                || season != null && isBought(accountId, "season:" + season.id())
                || episode != null && isBought(accountId, "episode:" + episode.id())
                || data.bundles().stream().anyMatch(b -> b.tvShowIds() != null && b.tvShowIds().contains(show.id())
                        && isBought(accountId, "bundle:" + b.id()));
    }

    private boolean isBought(String accountId, String item) {
        return purchases.getOrDefault(accountId, Set.of()).contains(item);
    }

    private boolean isFavourite(String accountId, String item) {
        return favourites.getOrDefault(accountId, Set.of()).contains(item);
    }

    private void setFavourite(String accountId, String item, boolean isFavourite) {
        Set<String> set = favourites.computeIfAbsent(accountId, k -> new HashSet<>());
        if (isFavourite) {
            set.add(item);
        } else {
            set.remove(item);
        }
    }

    private boolean hasService(String accountId, String service) {
        List<String> services = server.accounts.get(accountId).services();
        return services != null && services.contains(service);
    }

    private Movie movieOf(int id) {
        return data.movies().stream().filter(m -> m.id() == id).findFirst().orElse(null);
    }

    private TvShow tvShowOf(int id) {
        return data.tvShows().stream().filter(s -> s.id() == id).findFirst().orElse(null);
    }

    private static Season seasonOf(TvShow show, int id) {
        return show.seasons().stream().filter(s -> s.id() == id).findFirst().orElse(null);
    }

    /** The season (seasonId, or any when it is -1) that holds episodeId, or null. */
    private static Season seasonOfEpisode(TvShow show, int seasonId, int episodeId) {
        return show.seasons().stream().filter(s -> seasonId == -1 || s.id() == seasonId)
                .filter(s -> episodeOf(s, episodeId) != null).findFirst().orElse(null);
    }

    private static Episode episodeOf(Season season, int id) {
        return season.episodes().stream().filter(e -> e.id() == id).findFirst().orElse(null);
    }

    /** position and duration (milliseconds, position not past duration) and finished, or null when they are not so. */
    private static Position position(JsonObject in) {
        try {
            long position = in.get("position").getAsLong();
            long duration = in.get("duration").getAsLong();
            if (position < 0 || duration < 0 || duration > 0 && position > duration) {
                return null;
            }
            return new Position(position, duration, in.has("finished") && in.get("finished").getAsBoolean());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Reply noService() {
        return Reply.error(403, "EC04", "The package does not hold this service");
    }

    private static Reply unknown(String what) {
        return Reply.error(404, "WB0400", "Unknown " + what);
    }

    private static int intField(JsonObject in, String name) {
        JsonElement value = in.get(name);
        try {
            return value == null || value.isJsonNull() ? -1 : value.getAsInt();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** The parameter as a number; -1 when it is absent or not one. */
    private static int intParam(Map<String, String> query, String name) {
        return MiddlewareServer.intParam(query, name, -1);
    }

    private static Map<String, String> query(URI uri) {
        return MiddlewareServer.query(uri.getRawQuery());
    }
}
