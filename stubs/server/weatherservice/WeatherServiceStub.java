// Stand-in for the weather web service at PrivaraServer.SERVICE_URL
// (http://inform.weather-service.example/inform-service/), which can't be had here. It registers
// clients (refusing the device ids that cities.txt lists as refused), finds cities and builds
// forecasts from the cities in cities.txt beside this file, with the sky texts of texts.txt in the
// request's `lang`, in the XML that PrivaraServer's handlers read. It listens on port 80 of the
// address that the JVM gives for inform.weather-service.example, which stubs/hosts points at this
// machine.
// Tests: WeatherServiceStub.start() / stop(). By hand, from the project root after `mvn test-compile`:
//   java -Djdk.net.hosts.file=stubs/hosts -cp target/test-classes weatherservice.WeatherServiceStub
package weatherservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class WeatherServiceStub {

    static final String HOST = "inform.weather-service.example";
    static final String ROOT = "/inform-service/";
    static final String DATA = "stubs/server/weatherservice/cities.txt";
    static final String TEXTS = "stubs/server/weatherservice/texts.txt";
    // The running server is kept in the system properties, so that a start from another class loader
    // (each Robolectric sandbox has its own) finds it running.
    static final String RUNNING = "weatherservice.WeatherServiceStub.server";
    static final int DAYS = 6;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    enum Sky {
        CLEAR(0, 0, 0, 0, -1),
        PARTLY(1, 0, 0, 0, -1),
        CLOUDY(2, 0, 0, 0, -1),
        OVERCAST(3, 0, 0, 0, -1),
        RAIN(3, 1, 1, 0, -1),
        SHOWER(3, 3, 1, 0, -1),
        SNOW(3, 1, 2, 0, -1),
        STORM(3, 3, 1, 1, 95),
        FOG(2, 0, 0, 0, 45);

        final int cl, prc, prct, st, ph;

        Sky(int cl, int prc, int prct, int st, int ph) {
            this.cl = cl; this.prc = prc; this.prct = prct; this.st = st; this.ph = ph;
        }
    }

    record City(int id, String name, String region, String country, double lat, double lng, int offset,
                int dayT, int nightT, int pressure, int humidity, int windDir, int wind, int grade, Sky[] skies) {
    }

    private static final Set<String> hashes = ConcurrentHashMap.newKeySet();
    private static final Set<String> refused = ConcurrentHashMap.newKeySet();
    private static final SecureRandom random = new SecureRandom();
    private static List<City> cities;
    /** Short and full description by sky and language, e.g. "RAIN|ru". */
    private static Map<String, String[]> texts;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Weather service stand-in on http://" + HOST + ROOT);
    }

    public static synchronized void start() throws IOException {
        if (System.getProperties().get(RUNNING) != null) return;
        cities = load();
        texts = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(TEXTS), UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            texts.put(f[0].trim().toUpperCase(Locale.ROOT) + "|" + f[1].trim(), new String[]{f[2], f[3]});
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 80), 0);
        server.createContext(ROOT, WeatherServiceStub::handle);
        server.start();
        System.getProperties().put(RUNNING, server);
    }

    public static synchronized void stop() {
        HttpServer server = (HttpServer) System.getProperties().remove(RUNNING);
        if (server != null) server.stop(0);
    }

    static List<City> load() throws IOException {
        List<City> list = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(DATA), UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f[0].equals("refused")) {
                refused.add(f[1]);
                continue;
            }
            String[] names = f[14].split(",");
            Sky[] skies = new Sky[names.length];
            for (int i = 0; i < names.length; i++) skies[i] = Sky.valueOf(names[i].trim().toUpperCase(Locale.ROOT));
            list.add(new City(Integer.parseInt(f[0]), f[1], f[2], f[3], Double.parseDouble(f[4]), Double.parseDouble(f[5]),
                    Integer.parseInt(f[6]), Integer.parseInt(f[7]), Integer.parseInt(f[8]), Integer.parseInt(f[9]),
                    Integer.parseInt(f[10]), Integer.parseInt(f[11]), Integer.parseInt(f[12]), Integer.parseInt(f[13]), skies));
        }
        return list;
    }

    static void handle(HttpExchange ex) throws IOException {
        String body;
        try {
            body = answer(ex.getRequestURI().getPath().substring(ROOT.length()), query(ex.getRequestURI().getRawQuery()));
        } catch (RuntimeException e) {
            body = error(2, "WrongInputData");
        }
        byte[] out = body.getBytes(UTF_8);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(out);
            }
            out = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        return q;
    }

    static String answer(String path, Map<String, String> q) {
        if (path.equals("register")) {
            String id = q.get("id");
            if (id == null || id.isEmpty()) return error(2, "WrongInputData");
            if (refused.contains(id)) return error(1, "BadSerial");
            String hash = String.format("%016x", random.nextLong());
            hashes.add(hash);
            return reply("RegisterResponse", "<hash>" + hash + "</hash>");
        }
        String[] parts = path.split("/");
        if (parts.length != 2) return error(2, "WrongInputData");
        if (!hashes.contains(parts[0])) return error(6, "BadHash");
        if (parts[1].equals("cities")) return cities(q);
        if (parts[1].equals("forecast")) return forecast(q);
        return error(2, "WrongInputData");
    }

    static String cities(Map<String, String> q) {
        List<City> found = new ArrayList<>();
        Comparator<City> order = Comparator.comparing(City::name);
        double lat = 0, lng = 0;
        boolean near = false;
        if (q.containsKey("startsWith")) {
            String prefix = q.get("startsWith").toLowerCase(Locale.ROOT);
            for (City c : cities) if (c.name().toLowerCase(Locale.ROOT).startsWith(prefix)) found.add(c);
        } else if (q.containsKey("id")) {
            for (String id : q.get("id").split(",")) {
                for (City c : cities) if (c.id() == Integer.parseInt(id)) found.add(c);
            }
            if (found.isEmpty()) return error(4, "DataNotFound");
            order = null;
        } else if (q.containsKey("lat") && q.containsKey("lng")) {
            lat = Double.parseDouble(q.get("lat"));
            lng = Double.parseDouble(q.get("lng"));
            near = true;
            found.addAll(cities);
            final double la = lat, ln = lng;
            order = Comparator.comparingDouble(c -> distance(la, ln, c));
        } else {
            return error(2, "WrongInputData");
        }
        if (order != null) found.sort(order);
        if (q.containsKey("count")) found = found.subList(0, Math.min(found.size(), Integer.parseInt(q.get("count"))));
        StringBuilder sb = new StringBuilder();
        for (City c : found) {
            sb.append("<LocationInfoFull><id>").append(c.id()).append("</id><name>").append(esc(c.name()))
                    .append("</name><region>").append(esc(c.region())).append("</region><country>").append(esc(c.country()))
                    .append("</country><distance>")
                    .append(String.format(Locale.ROOT, "%.2f", near ? distance(lat, lng, c) : 0.0))
                    .append("</distance><lat>").append(c.lat()).append("</lat><lng>").append(c.lng()).append("</lng></LocationInfoFull>");
        }
        return reply("GetCitiesResponse", sb);
    }

    /** Great-circle distance in km. */
    static double distance(double lat, double lng, City c) {
        double p1 = Math.toRadians(lat), p2 = Math.toRadians(c.lat());
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(c.lng() - lng) / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static String forecast(Map<String, String> q) {
        int id = Integer.parseInt(q.get("city"));
        City city = null;
        for (City c : cities) if (c.id() == id) city = c;
        if (city == null) return error(4, "DataNotFound");
        // Times are the city's wall-clock time.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.ofTotalSeconds(city.offset() * 60)).truncatedTo(ChronoUnit.HOURS);
        StringBuilder sb = new StringBuilder("<GetHHForecastResult cityid=\"" + city.id() + "\" cityName=\"" + esc(city.name()) + "\">");
        String lang = q.getOrDefault("lang", "en");
        sb.append(weather("HHWeather", city, now, true, lang));
        // The first two days have night, morning, day and evening; later days night and day only.
        for (int d = 0; d < DAYS; d++) {
            for (int hour : d < 2 ? new int[]{3, 9, 15, 21} : new int[]{3, 15}) {
                sb.append(weather("HHForecast", city, now.toLocalDate().plusDays(d).atTime(hour, 0), false, lang));
            }
        }
        for (int d = 0; d < DAYS; d++) sb.append(sun(city, now.toLocalDate().plusDays(d)));
        return reply("GetHHForecastResponse", sb.append("</GetHHForecastResult>"));
    }

    /** Night up to 06:00, morning to 10:00, day to 16:00, evening to 22:00, then night again. */
    static int tod(LocalDateTime time) {
        int minutes = time.getHour() * 60 + time.getMinute();
        return minutes <= 360 ? 0 : minutes <= 600 ? 1 : minutes <= 960 ? 2 : minutes <= 1320 ? 3 : 0;
    }

    static String weather(String tag, City c, LocalDateTime time, boolean current, String lang) {
        long day = time.toLocalDate().toEpochDay();
        int shift = (int) Math.floorMod(day, 5L) - 2;
        Sky sky = c.skies()[(int) Math.floorMod(day, (long) c.skies().length)];
        int tod = tod(time);
        int t = (tod == 0 ? c.nightT() : tod == 2 ? c.dayT() : (c.dayT() + c.nightT()) / 2) + shift;
        int spread = tod == 2 ? 2 : 1;
        String[] text = texts.getOrDefault(sky + "|" + lang, texts.get(sky + "|en"));
        return "<" + tag + "><time>" + TIME.format(time) + "</time><tod>" + tod + "</tod><t>" + t
                + "</t><tmin>" + (current ? -9999 : t - spread) + "</tmin><tmax>" + (current ? -9999 : t + spread)
                + "</tmax><p>" + (c.pressure() + shift) + "</p><humidity>" + Math.min(100, c.humidity() + (tod == 0 ? 10 : 0))
                + "</humidity><cl>" + sky.cl + "</cl><prc>" + sky.prc + "</prc><prct>" + sky.prct + "</prct><dd>" + c.windDir()
                + "</dd><ff>" + (c.wind() + sky.st * 5) + "</ff><st>" + sky.st + "</st><ph>" + sky.ph + "</ph><grade>"
                + Math.max(0, c.grade() + shift) + "</grade><fullDesc>" + esc(text[1]) + "</fullDesc><shortDesc>"
                + esc(text[0]) + "</shortDesc></" + tag + ">";
    }

    /** Sunrise and sunset from the sun's declination on the date, ignoring the equation of time. */
    static String sun(City c, LocalDate date) {
        double decl = Math.toRadians(-23.44 * Math.cos(2 * Math.PI / 365 * (date.getDayOfYear() + 10)));
        double cosHour = -Math.tan(Math.toRadians(c.lat())) * Math.tan(decl);
        int duration = cosHour >= 1 ? 0 : cosHour <= -1 ? 1440 : (int) Math.round(Math.toDegrees(Math.acos(cosHour)) * 8);
        int noon = (int) Math.round(720 - c.lng() * 4 + c.offset());
        return "<sunInfoResult><time>" + date + "</time><riseMinutesOffset>" + Math.floorMod(noon - duration / 2, 1440)
                + "</riseMinutesOffset><setMinutesOffset>" + Math.floorMod(noon + duration - duration / 2, 1440)
                + "</setMinutesOffset><durationMinutes>" + duration + "</durationMinutes><offset>" + c.offset()
                + "</offset></sunInfoResult>";
    }

    static String reply(String root, CharSequence content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<" + root + "><errorCode>0</errorCode><errorMessage>OK</errorMessage>"
                + content + "</" + root + ">";
    }

    static String error(int code, String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Response><errorCode>" + code + "</errorCode><errorMessage>"
                + message + "</errorMessage></Response>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
