// Stand-in for the app's content server: the HTTP server, its routes and its per-user state.
package fensazo.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's content server. It answers the "v1/..." calls of ApiInterface and the
 * "web/..." calls of WebInterface that the app makes, from the catalogue in stub-data.json and a
 * state kept per user in memory (favourites, bookmarks, history, profile, push settings, reader
 * statistics), plus placeholder files for the URLs it hands out:
 * <pre>
 * img/{width}x{height}/{name}.png   a solid-colour PNG
 * pdf/issue-{id}-page-{n}.pdf       a one-page PDF
 * photo/{userId}-{version}.jpg      the profile photo a user uploaded
 * </pre>
 * Login is by phone and a 4-digit code that is "sent" by printing it (see lastCode). Issues and
 * articles that are not free answer 403 to download calls unless a test has made the user's
 * subscription active (setSubscriptionActive); purchases and promo codes are always refused.
 * Start it alone with {@code main(port)} (default 8080), or in a test with {@code start(0)}.
 */
public final class StubServer {
    private static final int DEFAULT_PORT = 8080;

    private static final Pattern PHONE = Pattern.compile("7\\d{10}");
    private static final Pattern IMAGE = Pattern.compile("img/(\\d{1,4})x(\\d{1,4})/([A-Za-z0-9_.-]+)\\.png");
    private static final Pattern PDF = Pattern.compile("pdf/issue-(\\d+)-page-(\\d+)\\.pdf");
    private static final Pattern PHOTO = Pattern.compile("photo/(\\d+)-(\\d+)\\.jpg");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    private static final int MAX_IMAGE_SIDE = 2000;
    private static final int PAGE_WIDTH = 450;
    private static final int PAGE_HEIGHT = 600;
    private static final int PREVIEWS = 3;
    private static final int SNIPPET = 60;
    private static final int SUBSCRIPTION_DAYS = 30;

    private static final int ERROR_PAYMENT = 402;
    private static final int ERROR_PROMO_CODE = 1200;
    private static final int ERROR_PHONE = 1302;
    private static final int ERROR_CODE = 1303;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final StubData data;
    private final Map<String, Route> routes = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService executor;

    private final Map<String, User> usersByPhone = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> subscribedPhones = new HashSet<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private String networkPhone;

    private interface Route {
        Reply answer(Request request);
    }

    private static final class User {
        final long id;
        final String phone;
        String firstName = "";
        String lastName = "";
        String profilePhone;
        String sex = "";
        String birthDate = "";
        Integer countryId;
        Integer cityId;
        final List<Integer> categories = new ArrayList<>();
        final Set<Integer> favouriteIssues = new LinkedHashSet<>();
        final Set<Integer> favouriteArticles = new LinkedHashSet<>();
        final Map<Integer, TreeSet<Integer>> bookmarks = new LinkedHashMap<>();
        final List<Integer> issueHistory = new ArrayList<>();
        final List<Integer> articleHistory = new ArrayList<>();
        byte[] photo;
        int photoVersion;

        User(long id, String phone) {
            this.id = id;
            this.phone = phone;
            this.profilePhone = phone;
        }
    }

    private static final class Device {
        String deviceToken;
        boolean registered;
        int disable;
    }

    /**
     * A reader session opened by statistic.issue-open, with the records that statistic.issue-update
     * and statistic.issue-close brought.
     */
    public static final class Session {
        private final String token;
        private final List<String> records = new ArrayList<>();
        private boolean closed;

        Session(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }

        public synchronized List<String> getRecords() {
            return new ArrayList<>(records);
        }

        public synchronized boolean isClosed() {
            return closed;
        }
    }

    private static final class Request {
        final String path;
        final String base;
        final Map<String, List<String>> params;

        Request(String path, String base, Map<String, List<String>> params) {
            this.path = path;
            this.base = base;
            this.params = params;
        }

        String get(String name) {
            final List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> all(String name) {
            final List<String> values = params.get(name);
            return values == null ? Collections.<String>emptyList() : values;
        }

        Integer optInt(String name) {
            final String value = get(name);
            if (value == null || value.isEmpty()) {
                return null;
            }
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                throw new Failure(400, 400, "Bad " + name + ": " + value);
            }
        }

        int intOr(String name, int fallback) {
            final Integer value = optInt(name);
            return value == null ? fallback : value;
        }

        int required(String name) {
            final Integer value = optInt(name);
            if (value == null) {
                throw new Failure(400, 400, "Missing " + name);
            }
            return value;
        }

        boolean flag(String name) {
            return intOr(name, 0) == 1;
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /**
     * An error answer: the HTTP status and the {"code":N,"message":"..."} body.
     */
    private static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int status;
        final int code;

        Failure(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private StubServer(int port) throws IOException {
        data = StubData.load();
        addRoutes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /**
     * Starts a server on the loopback interface; port 0 picks a free port.
     */
    public static StubServer start(int port) throws IOException {
        final StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final StubServer server = start(port);
        System.out.println("Stand-in content server on " + server.url());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /**
     * The base URL of the server, e.g. "http://localhost:8080/".
     */
    public String url() {
        return "http://localhost:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- What tests may set and read -------------------------------------------------------

    /**
     * The last login code sent to the phone (11 digits, e.g. "77011234567"), null when none is
     * waiting.
     */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    /**
     * The phone web/user.phone answers, as if the request came through that phone's network;
     * null for none (the default).
     */
    public synchronized void setPhone(String phone) {
        networkPhone = phone;
    }

    /**
     * Makes the subscription of a user, named by a token or by phone, active or not. Nothing else
     * makes a subscription active.
     */
    public synchronized void setSubscriptionActive(String tokenOrPhone, boolean active) {
        final User user = usersByToken.get(tokenOrPhone);
        final String phone = user != null ? user.phone : tokenOrPhone;
        if (active) {
            subscribedPhones.add(phone);
        } else {
            subscribedPhones.remove(phone);
        }
    }

    /**
     * The token of the last login with the phone, null before any.
     */
    public synchronized String tokenOf(String phone) {
        String token = null;
        for (Map.Entry<String, User> entry : usersByToken.entrySet()) {
            if (entry.getValue().phone.equals(phone)) {
                token = entry.getKey();
            }
        }
        return token;
    }

    public synchronized Set<Integer> favouriteIssues(String token) {
        final User user = usersByToken.get(token);
        return user == null ? Collections.<Integer>emptySet() : new LinkedHashSet<>(user.favouriteIssues);
    }

    public synchronized Set<Integer> favouriteArticles(String token) {
        final User user = usersByToken.get(token);
        return user == null ? Collections.<Integer>emptySet() : new LinkedHashSet<>(user.favouriteArticles);
    }

    /**
     * Bookmarked pages by issue id.
     */
    public synchronized Map<Integer, Set<Integer>> bookmarks(String token) {
        final Map<Integer, Set<Integer>> copy = new LinkedHashMap<>();
        final User user = usersByToken.get(token);
        if (user != null) {
            for (Map.Entry<Integer, TreeSet<Integer>> entry : user.bookmarks.entrySet()) {
                copy.put(entry.getKey(), new TreeSet<>(entry.getValue()));
            }
        }
        return copy;
    }

    public synchronized List<Integer> interestingCategories(String token) {
        final User user = usersByToken.get(token);
        return user == null ? Collections.<Integer>emptyList() : new ArrayList<>(user.categories);
    }

    /**
     * Article ids the user read, last first.
     */
    public synchronized List<Integer> articleHistory(String token) {
        final User user = usersByToken.get(token);
        return user == null ? Collections.<Integer>emptyList() : new ArrayList<>(user.articleHistory);
    }

    /**
     * The saved profile of the user as web/user.info answers it (field names as in the JSON),
     * null for an unknown token.
     */
    public synchronized Map<String, Object> profile(String token) {
        final User user = usersByToken.get(token);
        if (user == null) {
            return null;
        }
        final Map<String, Object> profile = profileJson(user);
        for (Object image : (List<?>) profile.get("photo")) {
            @SuppressWarnings("unchecked")
            final Map<String, Object> photo = (Map<String, Object>) image;
            photo.put("url", ((String) photo.get("url")).replace("{base}", url()));
        }
        return profile;
    }

    /**
     * The uploaded profile photo of the user, null without one.
     */
    public synchronized byte[] photo(String token) {
        final User user = usersByToken.get(token);
        return user == null || user.photo == null ? null : user.photo.clone();
    }

    /**
     * Registered devices: device id to push token.
     */
    public synchronized Map<String, String> registeredDevices() {
        final Map<String, String> registered = new LinkedHashMap<>();
        for (Map.Entry<String, Device> entry : devices.entrySet()) {
            if (entry.getValue().registered) {
                registered.put(entry.getKey(), entry.getValue().deviceToken);
            }
        }
        return registered;
    }

    /**
     * Whether pushes are turned off for the device (push.set with disable=1).
     */
    public synchronized boolean pushDisabled(String deviceId) {
        final Device device = devices.get(deviceId);
        return device != null && device.disable == 1;
    }

    public synchronized List<Session> statisticsSessions() {
        return new ArrayList<>(sessions.values());
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            final Request request = parse(exchange);
            final Route route = routes.get(request.path);
            synchronized (this) {
                reply = route != null ? route.answer(request) : file(request);
            }
        } catch (Failure failure) {
            reply = error(failure.status, failure.code, failure.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(500, 500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
        exchange.close();
    }

    private Request parse(HttpExchange exchange) throws IOException {
        final Map<String, List<String>> params = new LinkedHashMap<>();
        addParams(params, exchange.getRequestURI().getRawQuery());
        final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        final byte[] body = exchange.getRequestBody().readAllBytes();
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            addParams(params, new String(body, StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        final String host = exchange.getRequestHeaders().getFirst("Host");
        final String base = host != null && !host.isEmpty() ? "http://" + host + "/" : url();
        return new Request(path, base, params);
    }

    private static void addParams(Map<String, List<String>> params, String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            final int equals = pair.indexOf('=');
            final String name = decode(equals < 0 ? pair : pair.substring(0, equals));
            final String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
            params.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private Reply json(Request request, Object value) {
        final String text = gson.toJson(value).replace("{base}", request.base);
        return new Reply(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private Reply html(Request request, String text) {
        return new Reply(200, "text/html; charset=utf-8",
                text.replace("{base}", request.base).getBytes(StandardCharsets.UTF_8));
    }

    private Reply error(int status, int code, String message) {
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("message", message);
        return new Reply(status, "application/json; charset=utf-8",
                gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> empty() {
        return new LinkedHashMap<>();
    }

    private void addRoutes() {
        routes.put("v1/issue.list", request -> issues(request, "issue.list"));
        routes.put("v1/issue.popular", request -> issues(request, "issue.popular"));
        routes.put("v1/issue.recommended", request -> issues(request, "issue.recommended"));
        routes.put("v1/issue.history", request -> issues(request, "issue.history"));
        routes.put("v1/issue.bookmarked", request -> issues(request, "issue.bookmarked"));
        routes.put("v1/issue.get", this::issueGet);
        routes.put("v1/issue.download", this::issueDownload);
        routes.put("v1/issue.articles", this::issueArticles);
        routes.put("v1/issue.download-article", this::downloadArticle);
        routes.put("v1/issue.buy", this::issueBuy);
        routes.put("v1/issue.favorite", request -> favourIssue(request, true));
        routes.put("v1/issue.unfavorite", request -> favourIssue(request, false));
        routes.put("v1/share.issue", this::shareIssue);

        routes.put("v1/article.list", request -> articles(request, "article.list"));
        routes.put("v1/article.recommended", request -> articles(request, "article.recommended"));
        routes.put("v1/article.popular", request -> articles(request, "article.popular"));
        routes.put("v1/article.editors-choice", request -> articles(request, "article.editors-choice"));
        routes.put("v1/article.history", request -> articles(request, "article.history"));
        routes.put("v1/article.favorite", request -> favourArticle(request, true));
        routes.put("v1/article.unfavorite", request -> favourArticle(request, false));
        routes.put("v1/event.article-readed", this::articleRead);

        routes.put("v1/category.list", this::categoryList);
        routes.put("v1/user.get-interesting-category", this::getInterestingCategories);
        routes.put("v1/user.set-interesting-category", this::setInterestingCategories);
        routes.put("v1/promo.list", this::promoList);

        routes.put("v1/bookmark.add", request -> bookmark(request, true));
        routes.put("v1/bookmark.remove", request -> bookmark(request, false));
        routes.put("v1/bookmark.pages", this::bookmarkPages);

        routes.put("v1/statistic.issue-open", this::statisticOpen);
        routes.put("v1/statistic.issue-update", request -> statisticRecords(request, false));
        routes.put("v1/statistic.issue-close", request -> statisticRecords(request, true));

        routes.put("v1/push.get", this::pushGet);
        routes.put("v1/push.set", this::pushSet);
        routes.put("v1/push.register-device", this::pushRegister);
        routes.put("v1/push.unregister-device", this::pushUnregister);
        routes.put("v1/push.topics", this::pushTopics);

        routes.put("v1/search", this::search);
        routes.put("v1/search.autocomplete", this::autocomplete);
        routes.put("v1/database.cities-search", this::citiesSearch);
        routes.put("v1/database.city-get", this::cityGet);

        routes.put("web/page.about", this::about);
        routes.put("web/page.terms", this::terms);
        routes.put("web/user.phone", this::phone);
        routes.put("web/user.pre-login", this::preLogin);
        routes.put("web/user.send-code", this::sendCode);
        routes.put("web/user.login", this::login);
        routes.put("web/user.info", request -> json(request, profileJson(requireUser(request))));
        routes.put("web/user.save", this::profileSave);
        routes.put("web/user.set-photo", this::setPhoto);
        routes.put("web/subscription.info", this::subscriptionInfo);
        routes.put("web/promocode.activate", this::activatePromoCode);
    }

    // ---- Users -----------------------------------------------------------------------------

    private User user(Request request) {
        final String token = request.get("token");
        return token == null ? null : usersByToken.get(token);
    }

    private User requireUser(Request request) {
        final User user = user(request);
        if (user == null) {
            throw new Failure(401, 401, "Not signed in");
        }
        return user;
    }

    private boolean subscribed(User user) {
        return user != null && subscribedPhones.contains(user.phone);
    }

    private void requireReadable(User user, StubData.Issue issue) {
        if (issue.free != 1 && !subscribed(user)) {
            throw new Failure(403, 403, "Subscription required");
        }
    }

    private void requireReadable(User user, StubData.Article article) {
        if (!data.isFree(article) && !subscribed(user)) {
            throw new Failure(403, 403, "Subscription required");
        }
    }

    private static void moveToFront(List<Integer> history, int id) {
        history.remove(Integer.valueOf(id));
        history.add(0, id);
    }

    // ---- JSON of the catalogue -------------------------------------------------------------

    private static Map<String, Object> image(String name, int width, int height) {
        final Map<String, Object> image = new LinkedHashMap<>();
        image.put("url", "{base}img/" + width + "x" + height + "/" + name + ".png");
        image.put("width", Integer.toString(width));
        image.put("height", Integer.toString(height));
        return image;
    }

    private static Map<String, Object> cover(StubData.Issue issue) {
        return image("issue-" + issue.id + "-cover", PAGE_WIDTH / 3, PAGE_HEIGHT / 3);
    }

    private static Map<String, Object> coverLarge(StubData.Issue issue) {
        return image("issue-" + issue.id + "-cover-large", PAGE_WIDTH, PAGE_HEIGHT);
    }

    private static Map<String, Object> pageImage(StubData.Issue issue, int page) {
        return image("issue-" + issue.id + "-page-" + page, PAGE_WIDTH, PAGE_HEIGHT);
    }

    private static Map<String, Object> pageThumb(StubData.Issue issue, int page) {
        return image("issue-" + issue.id + "-thumb-" + page, PAGE_WIDTH / 6, PAGE_HEIGHT / 6);
    }

    private static Map<String, Object> pagePdf(StubData.Issue issue, int page) {
        final Map<String, Object> pdf = new LinkedHashMap<>();
        pdf.put("url", "{base}pdf/issue-" + issue.id + "-page-" + page + ".pdf");
        pdf.put("width", Integer.toString(PAGE_WIDTH));
        pdf.put("height", Integer.toString(PAGE_HEIGHT));
        return pdf;
    }

    private static Map<String, Object> articleImage(StubData.Article article) {
        return image("article-" + article.id, 320, 180);
    }

    private static Map<String, Object> articleSquareImage(StubData.Article article) {
        return image("article-" + article.id + "-square", 120, 120);
    }

    private static Map<String, Object> magazineJson(StubData.Magazine magazine) {
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", magazine.id);
        json.put("name", magazine.name);
        json.put("description", magazine.description);
        json.put("descriptions", magazine.descriptions);
        json.put("categories", magazine.categories);
        json.put("periodicity", magazine.periodicity);
        return json;
    }

    private Map<String, Object> issueJson(StubData.Issue issue, User user, boolean withMagazine) {
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", issue.id);
        json.put("magazine_id", issue.magazineId);
        if (withMagazine) {
            json.put("magazine", magazineJson(data.magazine(issue.magazineId)));
        }
        json.put("number", issue.number);
        json.put("date", issue.date);
        json.put("description", issue.description);
        json.put("descriptions", issue.descriptions);
        json.put("free", issue.free);
        json.put("bought", 0);
        json.put("in_favorite", user != null && user.favouriteIssues.contains(issue.id) ? 1 : 0);
        json.put("has_articles", data.articlesOf(issue.id).isEmpty() ? 0 : 1);
        json.put("amount", issue.amount);
        json.put("cover", cover(issue));
        json.put("cover_large", coverLarge(issue));
        final List<Object> previews = new ArrayList<>();
        for (int page = 1; page <= Math.min(PREVIEWS, issue.pages); page++) {
            previews.add(pageImage(issue, page));
        }
        json.put("previews", previews);
        return json;
    }

    private Map<String, Object> articleJson(StubData.Article article, User user, boolean withContent,
                                            boolean extended) {
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", article.id);
        json.put("issue_id", Integer.toString(article.issueId));
        json.put("title", article.title);
        json.put("description", article.description);
        if (withContent) {
            json.put("content", article.content);
        }
        json.put("free", data.isFree(article) ? 1 : 0);
        json.put("in_favorite", user != null && user.favouriteArticles.contains(article.id) ? 1 : 0);
        json.put("read_time", article.readTime);
        json.put("pages", article.pages);
        final List<Object> images = new ArrayList<>();
        images.add(articleImage(article));
        images.add(articleSquareImage(article));
        json.put("image", images);
        if (extended) {
            final StubData.Issue issue = data.issue(article.issueId);
            json.put("issue", issueJson(issue, user, true));
            json.put("magazine", magazineJson(data.magazine(issue.magazineId)));
        }
        return json;
    }

    private static <T> List<T> page(List<T> all, Request request) {
        final int offset = request.intOr("offset", 0);
        final Integer count = request.optInt("count");
        if (offset < 0 || (count != null && count < 0)) {
            throw new Failure(400, 400, "Bad offset or count");
        }
        final int from = Math.min(offset, all.size());
        final int to = count == null ? all.size() : (int) Math.min((long) from + count, all.size());
        return all.subList(from, to);
    }

    private Map<String, Object> issuesResponse(List<StubData.Issue> all, Request request, User user) {
        final boolean extended = request.flag("extended");
        final List<Object> items = new ArrayList<>();
        final Map<Integer, Object> magazines = new LinkedHashMap<>();
        for (StubData.Issue issue : page(all, request)) {
            items.add(issueJson(issue, user, extended));
            magazines.put(issue.magazineId, magazineJson(data.magazine(issue.magazineId)));
        }
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("count", all.size());
        json.put("items", items);
        json.put("magazines", new ArrayList<>(magazines.values()));
        return json;
    }

    private Map<String, Object> articlesResponse(List<StubData.Article> all, Request request, User user) {
        final boolean extended = request.flag("extended");
        final List<Object> items = new ArrayList<>();
        final Map<Integer, Object> issues = new LinkedHashMap<>();
        final Map<Integer, Object> magazines = new LinkedHashMap<>();
        for (StubData.Article article : page(all, request)) {
            final StubData.Issue issue = data.issue(article.issueId);
            items.add(articleJson(article, user, false, extended));
            issues.put(issue.id, issueJson(issue, user, false));
            magazines.put(issue.magazineId, magazineJson(data.magazine(issue.magazineId)));
        }
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("count", all.size());
        json.put("items", items);
        json.put("issues", new ArrayList<>(issues.values()));
        json.put("magazines", new ArrayList<>(magazines.values()));
        return json;
    }

    private StubData.Issue requireIssue(int id) {
        final StubData.Issue issue = data.issue(id);
        if (issue == null) {
            throw new Failure(404, 404, "No issue " + id);
        }
        return issue;
    }

    private StubData.Article requireArticle(int id) {
        final StubData.Article article = data.article(id);
        if (article == null) {
            throw new Failure(404, 404, "No article " + id);
        }
        return article;
    }

    // ---- Issues ----------------------------------------------------------------------------

    private final Comparator<StubData.Issue> newestFirst =
            Comparator.comparing((StubData.Issue issue) -> issue.date).reversed()
                    .thenComparing(issue -> -issue.id);

    /**
     * The issue lists: the method names the list, the parameters filter it (magazine_id,
     * category_id, favorite, free, has_articles, issue_id to leave out, distinct to list an issue
     * once where the list repeats it, as the history does) and page it (offset, count).
     */
    private Reply issues(Request request, String method) {
        User user = user(request);
        final Integer excluded = request.optInt("issue_id");
        List<StubData.Issue> list = new ArrayList<>();
        switch (method) {
            case "issue.list":
                list.addAll(data.issues);
                list.sort(newestFirst);
                break;
            case "issue.popular":
                list.addAll(data.issues);
                list.sort(Comparator.comparingInt((StubData.Issue issue) -> -issue.views));
                break;
            case "issue.recommended":
                list.addAll(recommendedIssues(user, excluded));
                break;
            case "issue.history":
                user = requireUser(request);
                for (int id : user.issueHistory) {
                    list.add(data.issue(id));
                }
                break;
            case "issue.bookmarked":
                user = requireUser(request);
                for (Map.Entry<Integer, TreeSet<Integer>> entry : user.bookmarks.entrySet()) {
                    if (!entry.getValue().isEmpty()) {
                        list.add(data.issue(entry.getKey()));
                    }
                }
                break;
            default:
                throw new Failure(404, 404, "Unknown list " + method);
        }

        final Integer magazineId = request.optInt("magazine_id");
        final Integer categoryId = request.optInt("category_id");
        final boolean favourite = request.flag("favorite");
        if (favourite) {
            user = requireUser(request);
        }
        final boolean freeOnly = request.flag("free");
        final boolean withArticles = request.flag("has_articles");
        final boolean distinct = request.flag("distinct");
        final Set<Integer> seen = new HashSet<>();
        final List<StubData.Issue> filtered = new ArrayList<>();
        for (StubData.Issue issue : list) {
            if ((excluded != null && issue.id == excluded)
                    || (magazineId != null && issue.magazineId != magazineId)
                    || (categoryId != null && !data.inCategory(issue, categoryId))
                    || (favourite && !user.favouriteIssues.contains(issue.id))
                    || (freeOnly && issue.free != 1)
                    || (withArticles && data.articlesOf(issue.id).isEmpty())
                    || (distinct && !seen.add(issue.id))) {
                continue;
            }
            filtered.add(issue);
        }
        return json(request, issuesResponse(filtered, request, user));
    }

    /**
     * For an issue: the other issues of magazines sharing a category with its magazine. Else the
     * issues of the user's chosen categories, or all when none are chosen. Newest first.
     */
    private List<StubData.Issue> recommendedIssues(User user, Integer forIssue) {
        final Set<Integer> categories = new HashSet<>();
        final StubData.Issue issue = forIssue == null ? null : data.issue(forIssue);
        if (issue != null) {
            for (String category : data.magazine(issue.magazineId).categories) {
                categories.add(Integer.parseInt(category));
            }
        } else if (user != null) {
            categories.addAll(user.categories);
        }
        final List<StubData.Issue> list = new ArrayList<>();
        for (StubData.Issue candidate : data.issues) {
            if (categories.isEmpty() || inAny(candidate, categories)) {
                list.add(candidate);
            }
        }
        list.sort(newestFirst);
        return list;
    }

    private boolean inAny(StubData.Issue issue, Set<Integer> categories) {
        for (int category : categories) {
            if (data.inCategory(issue, category)) {
                return true;
            }
        }
        return false;
    }

    private Reply issueGet(Request request) {
        final StubData.Issue issue = requireIssue(request.required("id"));
        return json(request, issueJson(issue, user(request), request.flag("extended")));
    }

    private Reply issueDownload(Request request) {
        final User user = user(request);
        final StubData.Issue issue = requireIssue(request.required("id"));
        requireReadable(user, issue);
        final List<Object> pdf = new ArrayList<>();
        final List<Object> images = new ArrayList<>();
        final List<Object> thumbs = new ArrayList<>();
        for (int page = 1; page <= issue.pages; page++) {
            pdf.add(pagePdf(issue, page));
            images.add(pageImage(issue, page));
            thumbs.add(pageThumb(issue, page));
        }
        final Map<String, Object> content = new LinkedHashMap<>();
        content.put("pdf", pdf);
        content.put("images", images);
        content.put("thumbs", thumbs);
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("issue", issueJson(issue, user, request.flag("extended")));
        json.put("magazine", magazineJson(data.magazine(issue.magazineId)));
        json.put("content", content);
        json.put("toc_pages", issue.tocPages == null ? Collections.emptyList() : issue.tocPages);
        return json(request, json);
    }

    /**
     * The table of contents of an issue for its download, gated like the pages.
     */
    private Reply issueArticles(Request request) {
        final User user = user(request);
        final StubData.Issue issue = requireIssue(request.required("id"));
        requireReadable(user, issue);
        return json(request, articlesResponse(data.articlesOf(issue.id), request, user));
    }

    private Reply downloadArticle(Request request) {
        final User user = user(request);
        final StubData.Article article = requireArticle(request.required("id"));
        requireReadable(user, article);
        return json(request, articleJson(article, user, true, request.flag("extended")));
    }

    private Reply issueBuy(Request request) {
        requireUser(request);
        requireIssue(request.required("id"));
        throw new Failure(200, ERROR_PAYMENT, "Purchases are not available");
    }

    private Reply favourIssue(Request request, boolean favour) {
        final User user = requireUser(request);
        final StubData.Issue issue = requireIssue(request.required("issue_id"));
        if (favour) {
            user.favouriteIssues.add(issue.id);
        } else {
            user.favouriteIssues.remove(issue.id);
        }
        return json(request, 1);
    }

    private Reply shareIssue(Request request) {
        final StubData.Issue issue = requireIssue(request.required("id"));
        final StubData.Magazine magazine = data.magazine(issue.magazineId);
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("title", magazine.name + " №" + issue.number);
        json.put("description", issue.description);
        json.put("url", "{base}issue/" + issue.id);
        return json(request, json);
    }

    // ---- Articles --------------------------------------------------------------------------

    /**
     * The article lists: the method names the list, the parameters filter it (category_id,
     * issue_id, magazine_id, free, favorite), sort it ("page" by issue and page, else newest
     * issue first) and page it (offset, count).
     */
    private Reply articles(Request request, String method) {
        User user = user(request);
        final List<StubData.Article> list = new ArrayList<>();
        switch (method) {
            case "article.list":
                list.addAll(data.articles);
                list.sort(newestArticleFirst());
                break;
            case "article.recommended":
                final Set<Integer> interesting = user == null ? null : new HashSet<>(user.categories);
                for (StubData.Article article : data.articles) {
                    if (user == null || user.categories.isEmpty()
                            || inAny(data.issue(article.issueId), interesting)) {
                        list.add(article);
                    }
                }
                list.sort(newestArticleFirst());
                break;
            case "article.popular":
                list.addAll(data.articles);
                list.sort(Comparator.comparingInt((StubData.Article article) -> -article.views));
                break;
            case "article.editors-choice":
                for (StubData.Article article : data.articles) {
                    if (article.editorsChoice == 1) {
                        list.add(article);
                    }
                }
                list.sort(newestArticleFirst());
                break;
            case "article.history":
                user = requireUser(request);
                for (int id : user.articleHistory) {
                    list.add(data.article(id));
                }
                break;
            default:
                throw new Failure(404, 404, "Unknown list " + method);
        }
        if ("page".equals(request.get("sort"))) {
            list.sort(Comparator.comparingInt((StubData.Article article) -> article.issueId)
                    .thenComparingInt(article -> article.pages[0]));
        }

        final Integer categoryId = request.optInt("category_id");
        final Integer issueId = request.optInt("issue_id");
        final Integer magazineId = request.optInt("magazine_id");
        final boolean freeOnly = request.flag("free");
        final boolean favourite = request.flag("favorite");
        if (favourite) {
            user = requireUser(request);
        }
        final List<StubData.Article> filtered = new ArrayList<>();
        for (StubData.Article article : list) {
            final StubData.Issue issue = data.issue(article.issueId);
            if ((categoryId != null && !data.inCategory(issue, categoryId))
                    || (issueId != null && article.issueId != issueId)
                    || (magazineId != null && issue.magazineId != magazineId)
                    || (freeOnly && !data.isFree(article))
                    || (favourite && !user.favouriteArticles.contains(article.id))) {
                continue;
            }
            filtered.add(article);
        }
        return json(request, articlesResponse(filtered, request, user));
    }

    private Comparator<StubData.Article> newestArticleFirst() {
        return Comparator.comparing((StubData.Article article) -> data.issue(article.issueId), newestFirst)
                .thenComparingInt(article -> article.pages[0]);
    }

    private Reply favourArticle(Request request, boolean favour) {
        final User user = requireUser(request);
        final StubData.Article article = requireArticle(request.required("article_id"));
        if (favour) {
            user.favouriteArticles.add(article.id);
        } else {
            user.favouriteArticles.remove(article.id);
        }
        return json(request, 1);
    }

    private Reply articleRead(Request request) {
        final StubData.Article article = requireArticle(request.required("id"));
        final User user = user(request);
        if (user != null) {
            moveToFront(user.articleHistory, article.id);
        }
        return json(request, empty());
    }

    // ---- Categories and promos -------------------------------------------------------------

    private Reply categoryList(Request request) {
        final List<Object> items = new ArrayList<>();
        for (StubData.Category category : data.categories) {
            final Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", category.id);
            json.put("name", category.name);
            json.put("tag", category.tag);
            json.put("sort", category.sort);
            items.add(json);
        }
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("items", items);
        return json(request, json);
    }

    private Reply getInterestingCategories(Request request) {
        final User user = requireUser(request);
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("items", new ArrayList<>(user.categories));
        return json(request, json);
    }

    /**
     * id is a comma-separated list of category ids, e.g. "3,7"; empty clears the choice.
     */
    private Reply setInterestingCategories(Request request) {
        final User user = requireUser(request);
        final List<Integer> ids = new ArrayList<>();
        for (int categoryId : numbers(request.get("id"), "category id")) {
            if (data.category(categoryId) == null) {
                throw new Failure(400, 400, "No category " + categoryId);
            }
            if (!ids.contains(categoryId)) {
                ids.add(categoryId);
            }
        }
        user.categories.clear();
        user.categories.addAll(ids);
        return json(request, empty());
    }

    /**
     * The promos of one place (promo_place) or of several (promo_places, comma-separated).
     */
    private Reply promoList(Request request) {
        final Set<String> places = new HashSet<>();
        if (request.get("promo_place") != null) {
            places.add(request.get("promo_place"));
        }
        if (request.get("promo_places") != null) {
            for (String place : request.get("promo_places").split(",")) {
                places.add(place.trim());
            }
        }
        final List<Object> items = new ArrayList<>();
        int index = 0;
        for (StubData.Promo promo : data.promos) {
            index++;
            if (places.isEmpty() || places.contains(promo.place)) {
                items.add(promoJson(promo, index));
            }
        }
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("items", items);
        return json(request, json);
    }

    private Map<String, Object> promoJson(StubData.Promo promo, int index) {
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("type", promo.type);
        json.put("id", promo.id);
        json.put("banner_description", promo.bannerDescription);
        StubData.Issue issue = null;
        Object image = image("promo-" + index, 640, 240);
        switch (promo.type) {
            case "issue":
                issue = data.issue(promo.id);
                json.put("name", data.magazine(issue.magazineId).name);
                image = coverLarge(issue);
                break;
            case "magazine":
                issue = data.latestIssue(promo.id);
                json.put("name", data.magazine(promo.id).name);
                image = coverLarge(issue);
                break;
            case "article":
                final StubData.Article article = data.article(promo.id);
                issue = data.issue(article.issueId);
                json.put("name", article.title);
                image = articleImage(article);
                break;
            case "category":
                json.put("name", data.category(promo.id).name);
                break;
            default:
                json.put("url", promo.url);
                break;
        }
        if (issue != null) {
            final StubData.Magazine magazine = data.magazine(issue.magazineId);
            json.put("issue_id", issue.id);
            json.put("magazine_name", magazine.name);
            json.put("issue_number", issue.number);
            json.put("issue_date", issue.date);
            json.put("magazine_category_id", magazine.categories);
        }
        json.put("image", image);
        return json;
    }

    // ---- Bookmarks -------------------------------------------------------------------------

    /**
     * page is a comma-separated list of page numbers, e.g. "3", "3, 4" or "3,7,".
     */
    private Reply bookmark(Request request, boolean add) {
        final User user = requireUser(request);
        final StubData.Issue issue = requireIssue(request.required("id"));
        final List<Integer> pages = numbers(request.get("page"), "page");
        if (pages.isEmpty()) {
            throw new Failure(400, 400, "Missing page");
        }
        final TreeSet<Integer> bookmarked = user.bookmarks.computeIfAbsent(issue.id, id -> new TreeSet<>());
        if (add) {
            bookmarked.addAll(pages);
        } else {
            bookmarked.removeAll(pages);
            if (bookmarked.isEmpty()) {
                user.bookmarks.remove(issue.id);
            }
        }
        return json(request, 1);
    }

    private Reply bookmarkPages(Request request) {
        final User user = requireUser(request);
        final StubData.Issue issue = requireIssue(request.required("id"));
        final TreeSet<Integer> pages = user.bookmarks.get(issue.id);
        return json(request, pages == null ? Collections.emptyList() : new ArrayList<>(pages));
    }

    // ---- Reader statistics -----------------------------------------------------------------

    private Reply statisticOpen(Request request) {
        final StubData.Issue issue = requireIssue(request.required("id"));
        final User user = user(request);
        final String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Integer.toHexString(sessions.size());
        sessions.put(id, new Session(request.get("token")));
        if (user != null) {
            user.issueHistory.add(0, issue.id);
        }
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("session", id);
        return json(request, json);
    }

    /**
     * Adds the records d[] to the session; close ends the session.
     */
    private Reply statisticRecords(Request request, boolean close) {
        final Session session = sessions.get(request.get("session"));
        if (session == null || session.isClosed()) {
            throw new Failure(200, 404, "Unknown session");
        }
        synchronized (session) {
            session.records.addAll(request.all("d[]"));
            if (close) {
                session.closed = true;
            }
        }
        return json(request, empty());
    }

    // ---- Pushes ----------------------------------------------------------------------------

    private Device device(Request request) {
        final String deviceId = request.get("device_id");
        if (deviceId == null || deviceId.isEmpty()) {
            throw new Failure(400, 400, "Missing device_id");
        }
        return devices.computeIfAbsent(deviceId, id -> new Device());
    }

    private Reply pushGet(Request request) {
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("disable", device(request).disable);
        return json(request, json);
    }

    private Reply pushSet(Request request) {
        final int disable = request.required("disable");
        if (disable != 0 && disable != 1) {
            throw new Failure(400, 400, "Bad disable " + disable);
        }
        device(request).disable = disable;
        return json(request, 1);
    }

    private Reply pushRegister(Request request) {
        final String deviceToken = request.get("device_token");
        if (deviceToken == null || deviceToken.isEmpty()) {
            throw new Failure(400, 400, "Missing device_token");
        }
        final Device device = device(request);
        device.deviceToken = deviceToken;
        device.registered = true;
        return json(request, 1);
    }

    private Reply pushUnregister(Request request) {
        final Device device = device(request);
        device.registered = false;
        device.deviceToken = null;
        return json(request, 1);
    }

    /**
     * The topics a device may subscribe to: news for all, one for the user and one per chosen
     * category; debug adds the test topic.
     */
    private Reply pushTopics(Request request) {
        final User user = user(request);
        final Set<String> topics = new LinkedHashSet<>();
        topics.add("news");
        if (user != null) {
            topics.add("user_" + user.id);
            for (int categoryId : user.categories) {
                topics.add("category_" + data.category(categoryId).tag);
            }
        }
        if (request.flag("debug")) {
            topics.add("debug");
        }
        return json(request, topics);
    }

    // ---- Search ----------------------------------------------------------------------------

    /**
     * Issues whose magazine name or description holds q ("magazine" hits) and articles whose title,
     * description or text holds q ("issueArticle" hits), the matches between pre_tag and post_tag;
     * full=1 gives the whole text of an article, else a snippet around the first match.
     */
    private Reply search(Request request) {
        final String query = request.get("q");
        if (query == null || query.trim().isEmpty()) {
            throw new Failure(400, 400, "Missing q");
        }
        final String q = query.trim();
        final String pre = valueOr(request.get("pre_tag"), "");
        final String post = valueOr(request.get("post_tag"), "");
        final boolean full = "1".equals(request.get("full"));
        final List<Object> hits = new ArrayList<>();

        final List<StubData.Issue> issues = new ArrayList<>(data.issues);
        issues.sort(newestFirst);
        for (StubData.Issue issue : issues) {
            final StubData.Magazine magazine = data.magazine(issue.magazineId);
            if (indexOf(magazine.name, q) < 0 && indexOf(issue.description, q) < 0) {
                continue;
            }
            final Map<String, Object> hit = searchHit("magazine", issue.id, issue, magazine);
            hit.put("title", highlight(magazine.name, q, pre, post));
            hit.put("content", highlight(issue.description, q, pre, post));
            if (issue.descriptions != null) {
                final Map<String, String> contents = new LinkedHashMap<>();
                for (Map.Entry<String, String> entry : issue.descriptions.entrySet()) {
                    contents.put(entry.getKey(), highlight(entry.getValue(), q, pre, post));
                }
                hit.put("contents", contents);
            }
            hit.put("image", cover(issue));
            hit.put("free", issue.free);
            hits.add(hit);
        }

        final List<StubData.Article> articles = new ArrayList<>(data.articles);
        articles.sort(newestArticleFirst());
        for (StubData.Article article : articles) {
            final String text = plainText(article.content);
            if (indexOf(article.title, q) < 0 && indexOf(article.description, q) < 0 && indexOf(text, q) < 0) {
                continue;
            }
            final StubData.Issue issue = data.issue(article.issueId);
            final Map<String, Object> hit = searchHit("issueArticle", article.id, issue,
                    data.magazine(issue.magazineId));
            hit.put("title", highlight(article.title, q, pre, post));
            final String content = full ? text : snippet(indexOf(text, q) >= 0 ? text : article.description, q);
            hit.put("content", highlight(content, q, pre, post));
            hit.put("image", articleImage(article));
            hit.put("free", data.isFree(article) ? 1 : 0);
            hits.add(hit);
        }

        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("count", hits.size());
        json.put("items", new ArrayList<>(page(hits, request)));
        return json(request, json);
    }

    private static Map<String, Object> searchHit(String type, int id, StubData.Issue issue,
                                                 StubData.Magazine magazine) {
        final Map<String, Object> hit = new LinkedHashMap<>();
        hit.put("type", type);
        hit.put("id", id);
        hit.put("issue_id", issue.id);
        hit.put("issue_number", issue.number);
        hit.put("issue_date", issue.date);
        hit.put("periodicity", magazine.periodicity);
        hit.put("magazine_name", magazine.name);
        return hit;
    }

    /**
     * Where q first occurs in text, ignoring case; -1 when it does not.
     */
    private static int indexOf(String text, String q) {
        return indexOf(text, q, 0);
    }

    private static int indexOf(String text, String q, int from) {
        if (text == null) {
            return -1;
        }
        for (int i = from; i + q.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, q, 0, q.length())) {
                return i;
            }
        }
        return -1;
    }

    private static String highlight(String text, String q, String pre, String post) {
        if (text == null) {
            return null;
        }
        final StringBuilder out = new StringBuilder();
        int from = 0;
        int at;
        while ((at = indexOf(text, q, from)) >= 0) {
            out.append(text, from, at).append(pre).append(text, at, at + q.length()).append(post);
            from = at + q.length();
        }
        return out.append(text.substring(from)).toString();
    }

    private static String plainText(String html) {
        return html == null ? "" : TAG.matcher(html).replaceAll(" ").replaceAll("\\s+", " ").trim();
    }

    private static String snippet(String text, String q) {
        final int at = Math.max(indexOf(text, q), 0);
        final int from = Math.max(0, at - SNIPPET);
        final int to = Math.min(text.length(), at + q.length() + SNIPPET);
        return (from > 0 ? "..." : "") + text.substring(from, to) + (to < text.length() ? "..." : "");
    }

    /**
     * Magazine names, article titles and category names holding q, those starting with it first.
     */
    private Reply autocomplete(Request request) {
        final String q = valueOr(request.get("q"), "").trim();
        final int count = request.intOr("count", 10);
        final List<String> names = new ArrayList<>();
        for (StubData.Magazine magazine : data.magazines) {
            names.add(magazine.name);
        }
        for (StubData.Article article : data.articles) {
            names.add(article.title);
        }
        for (StubData.Category category : data.categories) {
            names.add(category.name);
        }
        final Set<String> starting = new LinkedHashSet<>();
        final Set<String> holding = new LinkedHashSet<>();
        if (!q.isEmpty()) {
            for (String name : names) {
                final int at = indexOf(name, q);
                if (at == 0) {
                    starting.add(name);
                } else if (at > 0) {
                    holding.add(name);
                }
            }
        }
        final Set<String> suggestions = new LinkedHashSet<>();
        for (String name : starting) {
            if (suggestions.size() < count) {
                suggestions.add(name);
            }
        }
        for (String name : holding) {
            if (suggestions.size() < count) {
                suggestions.add(name);
            }
        }
        return json(request, suggestions);
    }

    // ---- Cities ----------------------------------------------------------------------------

    private static Map<String, Object> cityJson(StubData.City city) {
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("city_id", city.cityId);
        json.put("country_id", city.countryId);
        json.put("city", city.city);
        json.put("region", city.region);
        json.put("country", city.country);
        return json;
    }

    /**
     * Cities whose name holds q (those starting with it first), in the country country_id names
     * (a code such as "kz" or a number) when it is given.
     */
    private Reply citiesSearch(Request request) {
        final String q = valueOr(request.get("q"), "").trim();
        final String country = request.get("country_id");
        final List<StubData.City> starting = new ArrayList<>();
        final List<StubData.City> holding = new ArrayList<>();
        for (StubData.City city : data.cities) {
            if (country != null && !country.isEmpty() && !country.equalsIgnoreCase(city.countryCode)
                    && !country.equals(String.valueOf(city.countryId))) {
                continue;
            }
            final int at = q.isEmpty() ? 0 : indexOf(city.city, q);
            if (at == 0) {
                starting.add(city);
            } else if (at > 0) {
                holding.add(city);
            }
        }
        starting.addAll(holding);
        final List<Object> items = new ArrayList<>();
        for (StubData.City city : page(starting, request)) {
            items.add(cityJson(city));
        }
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("count", starting.size());
        json.put("items", items);
        return json(request, json);
    }

    private Reply cityGet(Request request) {
        final int id = request.required("id");
        final StubData.City city = data.city(id);
        if (city == null) {
            throw new Failure(404, 404, "No city " + id);
        }
        return json(request, cityJson(city));
    }

    // ---- Web: pages, login, profile, subscription ------------------------------------------

    private Reply about(Request request) {
        final String platform = valueOr(request.get("platform"), "");
        return html(request, data.about.replace("{platform}", platform));
    }

    private Reply terms(Request request) {
        final String lang = request.get("lang");
        final String text = lang != null && data.terms.containsKey(lang) ? data.terms.get(lang) : data.terms.get("en");
        return html(request, text);
    }

    private Reply phone(Request request) {
        final Map<String, Object> json = new LinkedHashMap<>();
        if (networkPhone != null) {
            json.put("phone", networkPhone);
        }
        return json(request, json);
    }

    private static String requirePhone(Request request) {
        final String phone = request.get("phone");
        if (phone == null || !PHONE.matcher(phone).matches()) {
            throw new Failure(200, ERROR_PHONE, "Bad phone");
        }
        return phone;
    }

    private Reply preLogin(Request request) {
        final User user = usersByPhone.get(requirePhone(request));
        final Map<String, Object> json = new LinkedHashMap<>();
        if (user != null && user.photo != null) {
            json.put("photo", photoUrl(user));
            json.put("photo_big", photoUrl(user));
        }
        return json(request, json);
    }

    /**
     * Makes a 4-digit code for the phone and "sends" it by printing it.
     */
    private Reply sendCode(Request request) {
        final String phone = requirePhone(request);
        final String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        codes.put(phone, code);
        System.out.println("Stand-in content server: SMS to +" + phone + ": login code " + code);
        return json(request, empty());
    }

    private Reply login(Request request) {
        final String phone = requirePhone(request);
        final String code = codes.get(phone);
        if (code == null || !code.equals(request.get("code"))) {
            throw new Failure(200, ERROR_CODE, "Bad code");
        }
        codes.remove(phone);
        final User user = usersByPhone.computeIfAbsent(phone, key -> new User(usersByPhone.size() + 1, key));
        final String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE)
                + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        usersByToken.put(token, user);
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("token", token);
        json.put("user_id", user.id);
        json.put("status", 0);
        json.put("credit", 0);
        return json(request, json);
    }

    private static String photoUrl(User user) {
        return "{base}photo/" + user.id + "-" + user.photoVersion + ".jpg";
    }

    private Map<String, Object> profileJson(User user) {
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", user.id);
        json.put("username", user.phone);
        json.put("first_name", user.firstName);
        json.put("last_name", user.lastName);
        json.put("phone", user.profilePhone);
        json.put("email", "");
        json.put("sex", user.sex);
        json.put("birth_date", user.birthDate);
        json.put("country_id", user.countryId);
        json.put("city_id", user.cityId);
        json.put("categories", new ArrayList<>(user.categories));
        json.put("social_accounts", new ArrayList<>());
        json.put("photo", user.photo == null ? new ArrayList<>() : photoList(user));
        json.put("empty_password", true);
        json.put("credit", 0);
        json.put("distribution_model", 1);
        return json;
    }

    private Reply profileSave(Request request) {
        final User user = requireUser(request);
        final String sex = request.get("sex");
        if (sex != null && !sex.isEmpty() && !"1".equals(sex) && !"2".equals(sex)) {
            throw new Failure(400, 400, "Bad sex " + sex);
        }
        final String birthDate = request.get("birth_date");
        if (birthDate != null && !birthDate.isEmpty()) {
            try {
                LocalDate.parse(birthDate);
            } catch (RuntimeException e) {
                throw new Failure(400, 400, "Bad birth_date " + birthDate);
            }
        }
        // The profile screen sends the phone as it shows it, e.g. "+7 701 123-45-67".
        final String phone = request.get("phone");
        if (phone != null && !PHONE.matcher(phone.replaceAll("[^0-9]", "")).matches()) {
            throw new Failure(200, ERROR_PHONE, "Bad phone");
        }
        final Integer countryId = request.optInt("country_id");
        final Integer cityId = request.optInt("city_id");
        user.firstName = valueOr(request.get("first_name"), user.firstName);
        user.lastName = valueOr(request.get("last_name"), user.lastName);
        user.profilePhone = valueOr(phone, user.profilePhone);
        user.sex = valueOr(sex, user.sex);
        user.birthDate = valueOr(birthDate, user.birthDate);
        if (countryId != null) {
            user.countryId = countryId;
        }
        if (cityId != null) {
            user.cityId = cityId;
        }
        return json(request, empty());
    }

    private static String valueOr(String value, String fallback) {
        return value == null ? fallback : value;
    }

    /**
     * The numbers of a comma-separated list, e.g. "3, 4" or "3,7,", skipping empty and "null"
     * items; anything else that is not a number is refused.
     */
    private static List<Integer> numbers(String list, String what) {
        final List<Integer> numbers = new ArrayList<>();
        for (String part : String.valueOf(list).split(",")) {
            final String item = part.trim();
            if (item.isEmpty() || "null".equals(item)) {
                continue;
            }
            try {
                numbers.add(Integer.parseInt(item));
            } catch (NumberFormatException e) {
                throw new Failure(400, 400, "Bad " + what + " " + item);
            }
        }
        return numbers;
    }

    /**
     * The form's content is the photo as Base64; the answer lists the stored photo.
     */
    private Reply setPhoto(Request request) {
        final User user = requireUser(request);
        final String content = request.get("content");
        final byte[] photo;
        try {
            photo = content == null ? new byte[0] : Base64.getMimeDecoder().decode(content);
        } catch (IllegalArgumentException e) {
            throw new Failure(400, 400, "Bad content");
        }
        if (photo.length == 0) {
            throw new Failure(400, 400, "Missing content");
        }
        user.photo = photo;
        user.photoVersion++;
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("items", photoList(user));
        return json(request, json);
    }

    /**
     * The stored photo as the one-item list that profiles and uploads answer.
     */
    private List<Object> photoList(User user) {
        final Map<String, Object> image = new LinkedHashMap<>();
        image.put("url", photoUrl(user));
        final List<Object> list = new ArrayList<>();
        list.add(image);
        return list;
    }

    /**
     * Inactive unless a test has made it active; then paid for the next 30 days.
     */
    private Reply subscriptionInfo(Request request) {
        final User user = requireUser(request);
        final Map<String, Object> json = new LinkedHashMap<>();
        final boolean active = subscribed(user);
        json.put("active", active);
        json.put("status", 0);
        if (active) {
            json.put("paid_till", LocalDate.now().plusDays(SUBSCRIPTION_DAYS).toString());
        }
        return json(request, json);
    }

    private Reply activatePromoCode(Request request) {
        requireUser(request);
        throw new Failure(200, ERROR_PROMO_CODE, "Invalid promo code");
    }

    // ---- Files -----------------------------------------------------------------------------

    private Reply file(Request request) {
        Matcher matcher = IMAGE.matcher(request.path);
        if (matcher.matches()) {
            final int width = Integer.parseInt(matcher.group(1));
            final int height = Integer.parseInt(matcher.group(2));
            if (width < 1 || height < 1 || width > MAX_IMAGE_SIDE || height > MAX_IMAGE_SIDE) {
                throw new Failure(404, 404, "No such image");
            }
            return new Reply(200, "image/png",
                    StubPlaceholders.png(width, height, StubPlaceholders.colourOf(matcher.group(3))));
        }
        matcher = PDF.matcher(request.path);
        if (matcher.matches()) {
            final StubData.Issue issue = requireIssue(Integer.parseInt(matcher.group(1)));
            final int page = Integer.parseInt(matcher.group(2));
            if (page < 1 || page > issue.pages) {
                throw new Failure(404, 404, "No page " + page);
            }
            final String text = data.magazine(issue.magazineId).name + " " + issue.number + ", page " + page;
            return new Reply(200, "application/pdf", StubPlaceholders.pdf(PAGE_WIDTH, PAGE_HEIGHT,
                    StubPlaceholders.colourOf("issue-" + issue.id + "-page-" + page), text));
        }
        matcher = PHOTO.matcher(request.path);
        if (matcher.matches()) {
            final long userId = Long.parseLong(matcher.group(1));
            for (User user : usersByPhone.values()) {
                if (user.id == userId && user.photo != null) {
                    return new Reply(200, "image/jpeg", user.photo);
                }
            }
        }
        throw new Failure(404, 404, "Unknown method " + request.path);
    }
}
