// Stand-in for the app's REST API (https://sales-api.example/api/ and https://www.app-host.example/check-version),
// which cannot be had here. It serves the paths of WebService and FileUploadService over HTTPS on 127.0.0.1 from an
// in-memory store seeded from data.json, and is not part of the app.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * start() binds the server once per JVM; reset() restores the store to the seed; records(kind) and appVersion() give
 * the tests the live store. System properties: stubserver.port (443), stubserver.keystore and stubserver.password
 * (PKCS12 key store holding the key pair for both host names), stubserver.data (stubs/server/data.json).
 */
public final class ApiServer {
    private static final int PAGE_SIZE = 10;
    /** Each kind of record and the field that holds its id. */
    private static final Map<String, String> ID_FIELDS = Map.of("users", "agentId", "quotes", "quoteId",
            "forms", "numberId", "insurances", "insuranceId", "orders", "workOrderId", "documents", "documentId",
            "branches", "siteId", "equipments", "position");
    /** The date format the app sends (Utilities.currentDate); stored dates are kept in the API's ISO format. */
    private static final Pattern APP_DATE = Pattern.compile("\\d{2}-[^-\\s]+-\\d{4} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}");
    private static final Gson GSON = new Gson();

    private static final Map<String, List<JsonObject>> store = new HashMap<>();
    private static final Map<String, Integer> nextIds = new HashMap<>();
    private static JsonObject seed;
    private static JsonObject appVersion;
    private static HttpsServer server;
    private static Path filesDir;
    private static String filesUrl;

    private ApiServer() {
    }

    public static synchronized void start() {
        if (server != null) return;
        int port = Integer.getInteger("stubserver.port", 443);
        char[] password = System.getProperty("stubserver.password", "").toCharArray();
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stubserver.keystore", "")))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            // The JDK's own TLS provider, whatever other providers (Conscrypt under Robolectric) are listed first.
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(kmf.getKeyManagers(), null, null);
            // The JDK's TLS classes read the EC curves once, through the first provider; Conscrypt cannot give them.
            java.security.Provider first = java.security.Security.getProviders()[0];
            java.security.Security.removeProvider(first.getName());
            try {
                tls.createSSLEngine();
            } finally {
                java.security.Security.insertProviderAt(first, 1);
            }
            seed = new JsonParser().parse(Files.readString(Paths.get(System.getProperty("stubserver.data",
                    "stubs/server/data.json")), UTF_8)).getAsJsonObject();
            filesDir = Files.createTempDirectory("stubserver-files");
            filesDir.toFile().deleteOnExit();
            filesUrl = "https://sales-api.example" + (port == 443 ? "" : ":" + port) + "/files/";
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.setExecutor(Executors.newFixedThreadPool(4));
            https.createContext("/", ApiServer::handle);
            https.start();
            server = https;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in API server could not start", e);
        }
        reset();
    }

    /** Puts back the seeded records and app version, and drops every uploaded file. */
    public static synchronized void reset() {
        if (server == null) {
            start();
            return;
        }
        store.clear();
        nextIds.clear();
        try (var old = Files.list(filesDir)) {
            for (Path p : (Iterable<Path>) old::iterator) Files.delete(p);
            for (String kind : ID_FIELDS.keySet()) {
                List<JsonObject> records = new ArrayList<>();
                for (JsonElement e : seed.getAsJsonArray(kind)) records.add(e.getAsJsonObject().deepCopy());
                store.put(kind, records);
                nextIds.put(kind, records.stream().mapToInt(r -> num(r, ID_FIELDS.get(kind))).max().orElse(0) + 1);
            }
            // Seeded documents (the certificates) get a generated image as their file.
            for (JsonObject doc : store.get("documents")) saveFile(doc, certificateImage());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        appVersion = seed.getAsJsonObject("appVersion").deepCopy();
    }

    /** The live records of a kind: users, quotes, forms, insurances, orders, documents, branches or equipments. */
    public static synchronized List<JsonObject> records(String kind) {
        start();
        return store.get(kind);
    }

    /** The live app version (production, test) that check-version returns. */
    public static synchronized JsonObject appVersion() {
        start();
        return appVersion;
    }

    private static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private record Reply(int code, String type, byte[] body) {
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            try {
                synchronized (ApiServer.class) {
                    reply = route(ex, body);
                }
            } catch (ApiError e) {
                reply = error(e.code, e.getMessage());
            } catch (JsonParseException | IllegalStateException | NumberFormatException
                     | UnsupportedOperationException e) {
                reply = error(400, "Bad request: " + e.getMessage());
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                reply = error(500, "Server error: " + e);
            }
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
            ex.getResponseBody().write(reply.body());
        }
    }

    private static Reply route(HttpExchange ex, byte[] raw) throws IOException {
        List<String> segments = new ArrayList<>();
        for (String s : ex.getRequestURI().getRawPath().split("/"))
            if (!s.isEmpty()) segments.add(URLDecoder.decode(s, UTF_8));
        Map<String, String> q = new HashMap<>();
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        String method = ex.getRequestMethod();
        if (method.equals("GET") && segments.size() == 3 && segments.get(0).equals("files")) return file(segments.get(1));
        if (method.equals("GET") && segments.equals(List.of("check-version"))) {
            if (!appVersion.get("id").getAsString().equals(q.get("id"))) throw new ApiError(404, "Unknown app id");
            JsonObject version = new JsonObject();
            version.add("production", appVersion.get("production"));
            version.add("test", appVersion.get("test"));
            return json(200, version);
        }
        // Numeric segments become # in the route key and are collected in order.
        List<Integer> n = new ArrayList<>();
        StringBuilder key = new StringBuilder(method);
        for (String s : segments) {
            if (s.matches("-?\\d{1,9}")) {
                n.add(Integer.parseInt(s));
                key.append(" #");
            } else key.append(' ').append(s);
        }
        return switch (key.toString()) {
            case "POST api users mobil login" -> login(body(raw));
            case "POST api mobil quotes" -> ok(create("quotes", body(raw)));
            case "PUT api mobil quotes #" -> ok(update(find("quotes", n.get(0)), body(raw), "quoteId"));
            case "GET api mobil quotes agent #" -> list(records("quotes", agentIs(n.get(0))), null);
            case "POST api mobil forms" -> ok(create("forms", body(raw)));
            case "GET api mobil forms agent #" -> list(records("forms", agentIs(n.get(0))), null);
            case "GET api mobil equipments" -> list(store.get("equipments"), null);
            case "POST api insurances mobil" -> ok(create("insurances", body(raw)));
            case "PUT api insurances mobil #" -> ok(update(find("insurances", n.get(0)), body(raw), "insuranceId"));
            case "GET api insurances mobil search" -> {
                String name = q.getOrDefault("name", "");
                yield list(records("insurances", agentIs(intParam(q, "agentId")).and(r -> matches(r, "customer", name))), null);
            }
            case "GET api insurances mobil #" -> ok(find("insurances", n.get(0)));
            case "POST api mobil orders" -> ok(create("orders", body(raw)));
            case "PUT api mobil orders # favorite" -> {
                JsonObject favorite = body(raw);
                if (!favorite.has("favorite")) throw new ApiError(400, "favorite is required");
                JsonObject order = find("orders", n.get(0));
                order.add("favorite", favorite.get("favorite"));
                yield ok(order);
            }
            case "GET api mobil orders agent #" -> orders(n.get(0), q);
            case "GET api mobil orders agent # favorites" ->
                    list(records("orders", agentIs(n.get(0)).and(r -> "Y".equals(str(r, "favorite")))), null);
            case "GET api mobil orders sites agent #" ->
                    list(store.get("branches").stream().filter(r -> n.get(0) == 0 || num(r, "agentId") == n.get(0))
                            .collect(Collectors.toList()), null);
            case "POST api insurances # mobil multi documents" -> upload(find("insurances", n.get(0)),
                    ex.getRequestHeaders().getFirst("Content-Type"), raw);
            case "GET api insurances # mobil supports" -> documents(n.get(0), false);
            case "GET api insurances # mobil certificates" -> documents(n.get(0), true);
            case "DELETE api insurances # mobil documents #" -> {
                JsonObject doc = find("documents", n.get(1));
                if (num(doc, "insuranceId") != n.get(0)) throw new ApiError(404, "Document not found");
                store.get("documents").remove(doc);
                Files.deleteIfExists(filesDir.resolve(String.valueOf(n.get(1))));
                yield ok(doc);
            }
            default -> throw new ApiError(404, "Not found: " + method + " " + ex.getRequestURI().getPath());
        };
    }

    private static Reply login(JsonObject credentials) {
        String email = str(credentials, "email").trim(), password = str(credentials, "password");
        if (email.isEmpty() || password.isEmpty()) throw new ApiError(400, "Email and password are required");
        JsonObject user = store.get("users").stream()
                .filter(u -> str(u, "email").equalsIgnoreCase(email) && str(u, "password").equals(password))
                .findFirst().orElseThrow(() -> new ApiError(401, "Invalid email or password")).deepCopy();
        user.remove("password");
        user.remove("managerId");
        return ok(user);
    }

    /**
     * The agent's work orders, newest first. managerId adds the orders of the reps that manager manages (agentId 0 then
     * means any of them; without managerId it means any agent), status=Pending keeps those not Confirmed, name filters
     * by company, and pageNo (from 0) gives one page of PAGE_SIZE.
     */
    private static Reply orders(int agentId, Map<String, String> q) {
        Predicate<JsonObject> agents = agentId == 0 ? r -> true : agentIs(agentId);
        if (q.containsKey("managerId")) {
            int managerId = intParam(q, "managerId");
            Set<Integer> reps = new HashSet<>();
            for (JsonObject u : store.get("users")) if (num(u, "managerId") == managerId) reps.add(num(u, "agentId"));
            if (agentId != 0) reps.add(agentId);
            agents = r -> reps.contains(num(r, "agentId"));
        }
        String status = q.get("status"), name = q.getOrDefault("name", "");
        Predicate<JsonObject> withStatus = status == null ? r -> true : status.equalsIgnoreCase("Pending")
                ? r -> !"Confirmed".equals(str(r, "status")) : r -> status.equalsIgnoreCase(str(r, "status"));
        return list(records("orders", agents.and(withStatus).and(r -> matches(r, "company", name))), q.get("pageNo"));
    }

    private static Reply documents(int insuranceId, boolean certificates) {
        find("insurances", insuranceId);
        return list(store.get("documents").stream().filter(d -> num(d, "insuranceId") == insuranceId
                && "Certificate".equals(str(d, "documentType")) == certificates).collect(Collectors.toList()), null);
    }

    /** Stores every part of the multipart field "files" as a support document of the request. */
    private static Reply upload(JsonObject insurance, String contentType, byte[] raw) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) throw new ApiError(400, "A multipart/form-data body is required");
        String body = new String(raw, ISO_8859_1), delimiter = "--" + boundary.group(1);
        Pattern disposition = Pattern.compile("(?i)content-disposition:[^\\r\\n]*?\\bname=\"([^\"]*)\"(?:[^\\r\\n]*?filename=\"([^\"]*)\")?");
        List<JsonObject> saved = new ArrayList<>();
        int at = body.indexOf(delimiter);
        while (at >= 0 && !body.startsWith("--", at + delimiter.length())) {
            int headersEnd = body.indexOf("\r\n\r\n", at);
            int next = headersEnd < 0 ? -1 : body.indexOf("\r\n" + delimiter, headersEnd);
            if (next < 0) throw new ApiError(400, "Malformed multipart body");
            Matcher part = disposition.matcher(new String(body.substring(at, headersEnd).getBytes(ISO_8859_1), UTF_8));
            if (part.find() && part.group(1).equals("files") && part.group(2) != null) {
                String name = part.group(2).substring(Math.max(part.group(2).lastIndexOf('/'), part.group(2).lastIndexOf('\\')) + 1);
                JsonObject doc = new JsonObject();
                doc.addProperty("insuranceId", num(insurance, "insuranceId"));
                doc.addProperty("name", name);
                doc.addProperty("documentType", "Support");
                doc.addProperty("creationDate", iso(new Date()));
                doc.addProperty("createdBy", "MOBIL");
                doc.addProperty("deleted", false);
                saveFile(create("documents", doc), body.substring(headersEnd + 4, next).getBytes(ISO_8859_1));
                saved.add(doc);
            }
            at = next + 2;
        }
        if (saved.isEmpty()) throw new ApiError(400, "No file was sent in the field files");
        return list(saved, null);
    }

    private static void saveFile(JsonObject doc, byte[] content) throws IOException {
        String id = String.valueOf(num(doc, "documentId"));
        Path file = Files.write(filesDir.resolve(id), content);
        file.toFile().deleteOnExit();
        doc.addProperty("docUrl", filesUrl + id + "/" + URLEncoder.encode(str(doc, "name"), UTF_8).replace("+", "%20"));
    }

    private static Reply file(String id) throws IOException {
        JsonObject doc = find("documents", Integer.parseInt(id));
        String type = URLConnection.guessContentTypeFromName(str(doc, "name"));
        return new Reply(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(filesDir.resolve(id)));
    }

    /** A small solid-colour JPEG standing in for a certificate scan. */
    private static byte[] certificateImage() throws IOException {
        BufferedImage image = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x2E7D32));
        g.fillRect(0, 0, 120, 160);
        g.dispose();
        var out = new java.io.ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static JsonObject create(String kind, JsonObject record) {
        String idField = ID_FIELDS.get(kind);
        int id = nextIds.merge(kind, 1, Integer::sum) - 1;
        normalizeDates(record).addProperty(idField, id);
        store.get(kind).add(record);
        return record;
    }

    /** Copies the sent fields into the stored record; its id stays. */
    private static JsonObject update(JsonObject record, JsonObject changes, String idField) {
        changes.remove(idField);
        for (Map.Entry<String, JsonElement> e : normalizeDates(changes).entrySet()) record.add(e.getKey(), e.getValue());
        return record;
    }

    private static JsonObject find(String kind, int id) {
        String idField = ID_FIELDS.get(kind);
        return store.get(kind).stream().filter(r -> num(r, idField) == id).findFirst()
                .orElseThrow(() -> new ApiError(404, kind.substring(0, kind.length() - 1) + " " + id + " not found"));
    }

    /** The records of a kind that pass the filter, newest (highest id) first. */
    private static List<JsonObject> records(String kind, Predicate<JsonObject> filter) {
        return store.get(kind).stream().filter(filter)
                .sorted(Comparator.comparingInt((JsonObject r) -> num(r, ID_FIELDS.get(kind))).reversed())
                .collect(Collectors.toList());
    }

    private static Predicate<JsonObject> agentIs(int agentId) {
        return r -> num(r, "agentId") == agentId;
    }

    private static boolean matches(JsonObject record, String field, String name) {
        return str(record, field).toLowerCase(Locale.ROOT).contains(name.trim().toLowerCase(Locale.ROOT));
    }

    /** Dates the app sends as dd-MMM-yyyy HH:mm:ss.SSS (local time) are kept as yyyy-MM-dd'T'HH:mm:ss.SSS (UTC). */
    private static JsonObject normalizeDates(JsonObject record) {
        for (String field : new ArrayList<>(record.keySet())) {
            JsonElement value = record.get(field);
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) continue;
            if (!APP_DATE.matcher(value.getAsString()).matches()) continue;
            for (Locale locale : new Locale[]{Locale.getDefault(), Locale.US}) {
                SimpleDateFormat appFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS", locale);
                appFormat.setLenient(false);
                try {
                    record.add(field, new JsonPrimitive(iso(appFormat.parse(value.getAsString()))));
                    break;
                } catch (ParseException ignored) {
                    // not a date in this locale's month names
                }
            }
        }
        return record;
    }

    private static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static JsonObject body(byte[] raw) {
        if (raw.length == 0) throw new ApiError(400, "A JSON body is required");
        return new JsonParser().parse(new String(raw, UTF_8)).getAsJsonObject();
    }

    private static int intParam(Map<String, String> q, String name) {
        if (!q.containsKey(name)) throw new ApiError(400, name + " is required");
        return Integer.parseInt(q.get(name).trim());
    }

    private static int num(JsonObject record, String field) {
        JsonElement value = record.get(field);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    private static String str(JsonObject record, String field) {
        JsonElement value = record.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject success(JsonElement data) {
        JsonObject body = new JsonObject();
        body.addProperty("status", "success");
        body.add("data", data);
        return body;
    }

    private static Reply ok(JsonObject data) {
        return json(200, success(data));
    }

    /** A list reply: the whole list with totalPages 1, or one page of it when pageNo is given. */
    private static Reply list(List<JsonObject> records, String pageNo) {
        int totalPages = 1;
        List<JsonObject> shown = records;
        if (pageNo != null) {
            int page = Integer.parseInt(pageNo.trim());
            if (page < 0) throw new ApiError(400, "pageNo starts at 0");
            totalPages = (records.size() + PAGE_SIZE - 1) / PAGE_SIZE;
            shown = records.subList(Math.min(records.size(), page * PAGE_SIZE), Math.min(records.size(), (page + 1) * PAGE_SIZE));
        }
        JsonObject body = success(GSON.toJsonTree(shown));
        body.addProperty("totalPages", totalPages);
        return json(200, body);
    }

    private static Reply error(int code, String message) {
        JsonObject body = new JsonObject(), first = new JsonObject();
        first.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(first);
        body.addProperty("status", "error");
        body.addProperty("message", message);
        body.add("errors", errors);
        return json(code, body);
    }

    private static Reply json(int code, JsonObject body) {
        return new Reply(code, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(UTF_8));
    }
}
