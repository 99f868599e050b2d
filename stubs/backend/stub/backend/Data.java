package stub.backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in backend's in-memory state, loaded from a JSON seed. The server reads and changes it
 * while holding this object's lock, so tests that change it while the server runs should do so in
 * synchronized (data) { ... } or through the synchronized methods.
 */
public final class Data {

    public static final class User {
        public int id;
        public String email, password, firstName, birthdate;
        public boolean active = true;
        public int programLength, locationTimeGap;
        /** Not read from the seed as such: it gives them as sober_date_days_ago and program_start_days_ago. */
        public transient LocalDate soberDate, programStart;
    }

    /** An activity template; it is daily when dailyReq > 0, else weekly when weeklyReq > 0. */
    public static final class Template {
        public int id;
        public String title;
        public int dailyReq, weeklyReq;
    }

    /** One served activity: a template for one user and one day (the Monday for weekly ones). */
    public static final class Activity {
        public int id, userId;
        public Template template;
        public LocalDate day;
        public final List<Progress> progresses = new ArrayList<>();
        public Instant changed;
    }

    public static final class Progress {
        public int id, activityId, userId;
        public Instant createdAt;
    }

    public static final class Contact {
        public int id;
        public String firstName, lastName, phone, email, category;
        public int order;
    }

    public static final class Place {
        public String name, address;
        public double latitude, longitude;
        public List<String> types = new ArrayList<>();
    }

    public static final class Visit {
        public int id, userId;
        public Place place;
        public LocalDateTime arrived, departed;
    }

    public static final class Mood {
        public int id, type, locationId, userId;
        public LocalDateTime date;
    }

    public final List<User> users = new ArrayList<>();
    public final List<Template> templates = new ArrayList<>();
    public final List<Activity> activities = new ArrayList<>();
    public final List<Contact> contacts = new ArrayList<>();
    public final List<Place> places = new ArrayList<>();
    public final List<Visit> visits = new ArrayList<>();
    public final List<Mood> moods = new ArrayList<>();
    /** Issued session tokens, each mapped to its user's id. */
    public final Map<String, Integer> tokens = new LinkedHashMap<>();
    private int lastProgressId = 999;

    /** Reads a seed; days_ago counts and "HH:mm" times are taken relative to today. */
    public static Data fromSeed(String json) {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        JsonObject seed = gson.fromJson(json, JsonObject.class);
        Data data = new Data();
        LocalDate today = LocalDate.now();
        for (JsonElement element : seed.getAsJsonArray("users")) {
            JsonObject o = element.getAsJsonObject();
            User user = gson.fromJson(o, User.class);
            user.soberDate = today.minusDays(o.get("sober_date_days_ago").getAsInt());
            user.programStart = today.minusDays(o.get("program_start_days_ago").getAsInt());
            data.users.add(user);
        }
        data.templates.addAll(gson.fromJson(seed.get("activities"), new TypeToken<List<Template>>() { }.getType()));
        data.contacts.addAll(gson.fromJson(seed.get("contacts"), new TypeToken<List<Contact>>() { }.getType()));
        data.places.addAll(gson.fromJson(seed.get("places"), new TypeToken<List<Place>>() { }.getType()));
        for (JsonElement element : seed.getAsJsonArray("visits")) {
            JsonObject o = element.getAsJsonObject();
            Visit visit = new Visit();
            visit.id = data.visits.size() + 1;
            visit.userId = o.has("user_id") ? o.get("user_id").getAsInt() : data.users.get(0).id;
            JsonElement place = o.get("place");
            visit.place = place.getAsJsonPrimitive().isNumber() ? data.places.get(place.getAsInt())
                    : data.places.stream().filter(p -> p.name.equals(place.getAsString())).findFirst().orElseThrow();
            visit.arrived = today.atTime(LocalTime.parse(o.get("arrived").getAsString()));
            visit.departed = today.atTime(LocalTime.parse(o.get("departed").getAsString()));
            data.visits.add(visit);
        }
        for (JsonElement element : seed.getAsJsonArray("moods")) {
            JsonObject o = element.getAsJsonObject();
            Visit visit = data.visits.get(o.get("visit").getAsInt());
            Mood mood = new Mood();
            mood.id = data.moods.size() + 1;
            mood.type = o.get("type").getAsInt();
            mood.locationId = visit.id;
            mood.userId = visit.userId;
            mood.date = today.atTime(LocalTime.parse(o.get("time").getAsString()));
            data.moods.add(mood);
        }
        for (User user : data.users) {
            data.activitiesOf(user);
        }
        return data;
    }

    public synchronized User user(int id) {
        return users.stream().filter(u -> u.id == id).findFirst().orElse(null);
    }

    public synchronized User userByEmail(String email) {
        return users.stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    /**
     * The user's activities up to today: one per day from the program start for each daily
     * template, one per week from the program start's week for each weekly one. Any not stored yet
     * are stored now, with now as their last change.
     */
    public synchronized List<Activity> activitiesOf(User user) {
        LocalDate today = LocalDate.now();
        List<Activity> result = new ArrayList<>();
        for (Template template : templates) {
            boolean daily = template.dailyReq > 0;
            if (!daily && template.weeklyReq <= 0) {
                continue;
            }
            LocalDate first = daily ? user.programStart : user.programStart.with(DayOfWeek.MONDAY);
            for (LocalDate day = first; !day.isAfter(today); day = day.plusDays(daily ? 1 : 7)) {
                result.add(activity(user, template, day));
            }
        }
        return result;
    }

    private Activity activity(User user, Template template, LocalDate day) {
        int id = template.id * 100000 + (int) (day.toEpochDay() % 100000);
        for (Activity activity : activities) {
            if (activity.id == id && activity.userId == user.id) {
                return activity;
            }
        }
        Activity activity = new Activity();
        activity.id = id;
        activity.userId = user.id;
        activity.template = template;
        activity.day = day;
        activity.changed = Instant.now();
        activities.add(activity);
        return activity;
    }

    /** Every stored progress, of all activities. */
    public synchronized List<Progress> progresses() {
        List<Progress> result = new ArrayList<>();
        activities.forEach(a -> result.addAll(a.progresses));
        return result;
    }

    public synchronized int nextProgressId() {
        return ++lastProgressId;
    }

    public synchronized int nextVisitId() {
        return visits.stream().mapToInt(v -> v.id).max().orElse(0) + 1;
    }

    public synchronized int nextMoodId() {
        return moods.stream().mapToInt(m -> m.id).max().orElse(0) + 1;
    }
}
