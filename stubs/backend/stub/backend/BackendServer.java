/*
 * Stand-in for the app's backend (the real one can't be had here): a small HTTP server on
 * 127.0.0.1 that answers the calls of ApiEndpoints (login and logout with session tokens, support
 * network, visited places, moods, activities and their progresses) from in-memory state loaded
 * from a JSON seed (see Data). Dates go out in the app's server form yyyy-MM-dd'T'HH:mm:ss.SSS in
 * the default time zone; dates sent by the app are ISO 8601. Each request is logged to stdout.
 */
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

    private static final DateTimeFormatter SERVER_FORM = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Pattern PROGRESSES = Pattern.compile("/api/activities/(\\d{1,9})/progresses(?:/(\\d{1,9}))?");
    private static final Set<String> ROUTES = Set.of("POST /api/logout", "GET /api/support_network",
            "GET /api/locations", "POST /api/locations", "GET /api/moods", "POST /api/moods", "GET /api/activities");

    /** An answer with an error status; the handler sends it as {"error": message}. */
    private static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // The JSON answers; their component names are the JSON names the app's models use.
    private record UserJson(int id, String auth_token, String first_name, String birthdate, String sober_date,
            String program_start, int program_length, int location_time_gap) { }

    private record ContactJson(int id, String first_name, String last_name, String phone, String email,
            String category, int order) { }

    private record VisitJson(int id, int client_id, String name, double latitude, double longitude, String address,
            String date, String arrived, String departed, List<String> types) { }

    private record FixJson(int id, int client_id, String name, double latitude, double longitude, String address,
            String date, List<String> types) { }

    private record MoodJson(int id, int type, int locationId, String date) { }

    private record ActivityJson(int id, String title, int weekly_req, int daily_req, int client_id, String date,
            List<ProgressJson> progresses) { }

    private record ProgressJson(int id, int activity_id, int client_id, String client_created_at, String dbDate) { }

    private record ActivitiesJson(List<ActivityJson> activityModels, List<Integer> activityIds) { }

    public final Data data;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    private BackendServer(Data data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Loads the seed from the class path, or from a file when there is no such resource, and serves it. */
    public static BackendServer start(String seedResource) {
        try (InputStream in = BackendServer.class.getClassLoader().getResourceAsStream(seedResource)) {
            String json = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    : Files.readString(Path.of(seedResource));
            return new BackendServer(Data.fromSeed(json));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        Object json;
        try {
            Map<String, String> params = decode(exchange.getRequestURI().getRawQuery());
            params.putAll(decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (data) {
                json = route(method, path, token, params);
            }
        } catch (Failure e) {
            code = e.code;
            json = Map.of("error", e.getMessage());
        } catch (NumberFormatException e) {
            code = 422;
            json = Map.of("error", "Not a number: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            json = Map.of("error", String.valueOf(e));
        }
        byte[] body = json == null ? new byte[0] : GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        if (json != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println("backend: " + method + " " + path + " -> " + code);
    }

    private Object route(String method, String path, String token, Map<String, String> params) {
        String call = method + " " + path;
        if (call.equals("POST /api/login")) {
            return login(params.get("email"), params.get("password"));
        }
        Matcher progress = PROGRESSES.matcher(path);
        boolean progressCall = progress.matches() && (method.equals("POST") && progress.group(2) == null
                || method.equals("DELETE") && progress.group(2) != null);
        if (!progressCall && !ROUTES.contains(call)) {
            throw new Failure(404, "Not found");
        }
        Data.User user = authorize(token);
        if (progressCall) {
            int activityId = Integer.parseInt(progress.group(1));
            Data.Activity activity = data.activitiesOf(user).stream().filter(a -> a.id == activityId).findFirst()
                    .orElseThrow(() -> new Failure(404, "No activity " + activityId));
            if (method.equals("POST")) {
                return addProgress(user, activity, params);
            }
            deleteProgress(activity, Integer.parseInt(progress.group(2)));
            return null;
        }
        switch (call) {
            case "POST /api/logout":
                data.tokens.remove(token.trim());
                return userJson(user, null);
            case "GET /api/support_network":
                return data.contacts.stream().sorted(Comparator.comparingInt(c -> c.order))
                        .map(c -> new ContactJson(c.id, c.firstName, c.lastName, c.phone, c.email, c.category, c.order))
                        .toList();
            case "GET /api/locations":
                return data.visits.stream().filter(v -> v.userId == user.id)
                        .sorted(Comparator.comparing(v -> v.arrived)).map(BackendServer::visitJson).toList();
            case "POST /api/locations":
                return addFix(user, params);
            case "GET /api/moods":
                return data.moods.stream().filter(m -> m.userId == user.id)
                        .map(m -> new MoodJson(m.id, m.type, m.locationId, SERVER_FORM.format(m.date))).toList();
            case "POST /api/moods":
                Data.Mood mood = new Data.Mood();
                mood.date = local(instant(required(params, "date")));
                mood.type = Integer.parseInt(required(params, "type"));
                mood.locationId = Integer.parseInt(required(params, "location_id"));
                mood.userId = user.id;
                mood.id = data.nextMoodId();
                data.moods.add(mood);
                return null;
            default:
                return activities(user, params.get("since"));
        }
    }

    private UserJson login(String email, String password) {
        Data.User user = email == null ? null : data.userByEmail(email.trim());
        if (user == null || !user.password.equals(password)) {
            throw new Failure(401, "Invalid e-mail or password");
        }
        if (!user.active) {
            throw new Failure(403, "This account is not active");
        }
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        data.tokens.put(token, user.id);
        return userJson(user, token);
    }

    private Data.User authorize(String token) {
        Integer userId = token == null ? null : data.tokens.get(token.trim());
        Data.User user = userId == null ? null : data.user(userId);
        if (user == null) {
            throw new Failure(401, "Not signed in");
        }
        if (!user.active) {
            throw new Failure(403, "This account is not active");
        }
        return user;
    }

    /** Records a location fix at the nearest known place, extending the latest visit when it is there. */
    private FixJson addFix(Data.User user, Map<String, String> params) {
        double latitude = Double.parseDouble(required(params, "latitude"));
        double longitude = Double.parseDouble(required(params, "longitude"));
        LocalDateTime time = local(instant(required(params, "date")));
        Data.Place place = data.places.stream()
                .min(Comparator.comparingDouble(p -> distance(latitude, longitude, p.latitude, p.longitude)))
                .orElseThrow(() -> new Failure(422, "No known places"));
        Data.Visit latest = data.visits.stream().filter(v -> v.userId == user.id)
                .max(Comparator.comparing(v -> v.departed)).orElse(null);
        if (latest != null && latest.place == place) {
            latest.arrived = time.isBefore(latest.arrived) ? time : latest.arrived;
            latest.departed = time.isAfter(latest.departed) ? time : latest.departed;
        } else {
            latest = new Data.Visit();
            latest.id = data.nextVisitId();
            latest.userId = user.id;
            latest.place = place;
            latest.arrived = time;
            latest.departed = time;
            data.visits.add(latest);
        }
        return new FixJson(latest.id, user.id, place.name, place.latitude, place.longitude, place.address,
                SERVER_FORM.format(time), place.types);
    }

    /** Distance in degrees of latitude; a flat approximation is enough within a city. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        return Math.hypot(lat2 - lat1, (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2)));
    }

    private ActivitiesJson activities(Data.User user, String since) {
        Instant from = since == null || since.isBlank() ? null : instant(since).truncatedTo(ChronoUnit.SECONDS);
        List<Data.Activity> all = data.activitiesOf(user);
        return new ActivitiesJson(all.stream().filter(a -> from == null || !a.changed.isBefore(from))
                .map(BackendServer::activityJson).toList(), all.stream().map(a -> a.id).toList());
    }

    private ProgressJson addProgress(Data.User user, Data.Activity activity, Map<String, String> params) {
        Data.Progress progress = new Data.Progress();
        progress.createdAt = instant(required(params, "client_created_at"));
        progress.id = data.nextProgressId();
        progress.activityId = activity.id;
        progress.userId = user.id;
        activity.progresses.add(progress);
        activity.changed = Instant.now();
        return progressJson(progress);
    }

    private void deleteProgress(Data.Activity activity, int id) {
        if (!activity.progresses.removeIf(p -> p.id == id)) {
            throw new Failure(404, "No progress " + id);
        }
        activity.changed = Instant.now();
    }

    private static UserJson userJson(Data.User user, String token) {
        return new UserJson(user.id, token, user.firstName, user.birthdate,
                SERVER_FORM.format(user.soberDate.atStartOfDay()), SERVER_FORM.format(user.programStart.atStartOfDay()),
                user.programLength, user.locationTimeGap);
    }

    private static VisitJson visitJson(Data.Visit visit) {
        Data.Place place = visit.place;
        return new VisitJson(visit.id, visit.userId, place.name, place.latitude, place.longitude, place.address,
                SERVER_FORM.format(visit.arrived), SERVER_FORM.format(visit.arrived),
                SERVER_FORM.format(visit.departed), place.types);
    }

    private static ActivityJson activityJson(Data.Activity activity) {
        Data.Template template = activity.template;
        return new ActivityJson(activity.id, template.title, template.weeklyReq, template.dailyReq, activity.userId,
                SERVER_FORM.format(activity.day.atStartOfDay()),
                activity.progresses.stream().map(BackendServer::progressJson).toList());
    }

    private static ProgressJson progressJson(Data.Progress progress) {
        LocalDateTime created = local(progress.createdAt);
        return new ProgressJson(progress.id, progress.activityId, progress.userId, SERVER_FORM.format(created),
                created.toLocalDate().toString());
    }

    /** Decodes an application/x-www-form-urlencoded string (a body or a query). */
    private static Map<String, String> decode(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String required(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null || value.isBlank()) {
            throw new Failure(422, "Missing parameter: " + name);
        }
        return value.trim();
    }

    /** Parses an ISO 8601 time with an offset ("...Z" as the app sends), or a local one such as the server form. */
    private static Instant instant(String value) {
        try {
            return OffsetDateTime.parse(value).toInstant();
        } catch (DateTimeParseException e) {
            try {
                return LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toInstant();
            } catch (DateTimeParseException again) {
                throw new Failure(422, "Not an ISO 8601 date: " + value);
            }
        }
    }

    private static LocalDateTime local(Instant instant) {
        return LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
    }
}
