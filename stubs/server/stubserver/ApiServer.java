/*
 * Stand-in for the app's API server, which cannot be had here. It is not part of the app: a small
 * HTTP server of our own (JDK com.sun.net.httpserver + json-simple) that answers the endpoints the
 * app calls. Its state lives in memory, seeded from stubs/server/data.json (or the file named by the
 * system property stubserver.data); every answer is computed from the request and that state.
 * Static files under assets/{PID}/ come from the files/ folder next to the data file.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Answers the app's HTTP calls from one in-memory JSON tree. handle parses each exchange into a
 * Req (path segments plus one lower-case field map built from headers, query and body), logs it
 * and passes it to route while holding the server's lock, so endpoints read and change data,
 * uploads and log one request at a time. JSON endpoints answer HTTP 200 with {result, msg} plus
 * extra keys; a handler refuses by throwing Refuse, whose code becomes result. Signed-in calls go
 * through auth, which checks the token pair from login or renew, and paths no case claims are
 * matched against course URLs before a 404.
 */
@SuppressWarnings("unchecked")
public class ApiServer {

    private final HttpServer http;
    /**
     * Runs the exchanges; handle still routes them under the server's lock, so the threads only
     * overlap while parsing and writing.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final JSONObject data;
    private final File filesDir;
    private final String pid;
    /**
     * Lifetime given to each token issueToken hands out; changing it affects only tokens issued
     * afterwards.
     */
    private long tokenMillis;
    /**
     * Uploaded files keyed by their generated name and served back at uploads/{name}; the map only
     * grows, and its size gives the next name's number.
     */
    private final Map<String, Part> uploads = new LinkedHashMap<>();
    /**
     * One entry per handled request, appended under the lock in handle and copied out by
     * requests().
     */
    private final List<JSONObject> log = new ArrayList<>();

    public static void main(String[] args) {
        // Defaults to port 18089; a first argument that is not a number makes parseInt throw
        // before anything starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        ApiServer s = start(port);
        System.out.println("Stand-in API server listening on " + s.baseUrl() + " (Ctrl-C stops it)");
    }

    /**
     * Port 0 binds a free port, which port() then reports; an unreadable data file or a busy port
     * comes out as UncheckedIOException.
     */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ApiServer(int port) throws IOException {
        String prop = System.getProperty("stubserver.data");
        File f = prop != null ? new File(prop) : new File("stubs/server/data.json");
        // data.json in the working directory is tried only when no property was given; if neither
        // file exists, readAllBytes throws and start fails.
        if (!f.isFile() && prop == null) f = new File("data.json");
        data = (JSONObject) JSONValue.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        filesDir = new File(f.getAbsoluteFile().getParentFile(), "files");
        // A missing ProjectID gives the empty string, the value every PID segment is compared with
        // in route.
        pid = str(data.get("ProjectID"));
        // The stubserver.tokenSeconds property wins over the data file; an empty value means 86400
        // seconds (one day), so tokenSeconds 60 gives tokenMillis 60000. A non-numeric value makes
        // parseLong throw at start.
        String secs = System.getProperty("stubserver.tokenSeconds", str(data.get("tokenSeconds")));
        tokenMillis = 1000L * Long.parseLong(secs.isEmpty() ? "86400" : secs);
        // Registered devices start empty on each run; any devices list in the seed file is
        // replaced.
        data.put("devices", new JSONArray());
        // Bound to the loopback address only; a backlog of 0 leaves the queue length to the system
        // default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public void stop() {
        // A delay of 0 closes the server without waiting for exchanges in progress; shutdownNow
        // then interrupts the worker threads.
        http.stop(0);
        pool.shutdownNow();
    }

    /**
     * The port actually bound, which differs from the requested one when 0 was passed.
     */
    public int port() { return http.getAddress().getPort(); }

    /**
     * Always names localhost; links inside answers are built from each request's Host header
     * instead (Req.base).
     */
    public String baseUrl() { return "http://localhost:" + port() + "/"; }

    /** The live state (seed data plus what requests added); tests may read or change it. */
    public JSONObject data() { return data; }

    /** Every request handled so far: {method, path, fields} (fields: headers, query and form, keys lower-case). */
    public synchronized List<JSONObject> requests() { return new ArrayList<>(log); }

    /** Makes every token issued so far expired (the next UserInfo answers -2). */
    public synchronized void expireTokens() {
        // Setting the expiry to 0 makes auth's currentTimeMillis check fail with -2 for every
        // member that has signed in; members without a token are left alone, and renew still
        // accepts these tokens since it does not check expiry.
        for (Object o : arr(data, "members")) if (((JSONObject) o).containsKey("TokenExpMillis")) ((JSONObject) o).put("TokenExpMillis", 0L);
    }

    /**
     * Tokens already issued keep their expiry; only later login or renew calls use the new
     * lifetime.
     */
    public synchronized void setTokenSeconds(long seconds) { tokenMillis = seconds * 1000L; }

    // ---------------------------------------------------------------- request plumbing

    static class Part {
        /**
         * One file part of a multipart body: name is the form field, type the part's own
         * Content-Type or application/octet-stream.
         */
        final String name, filename, type; final byte[] bytes;
        Part(String n, String f, String t, byte[] b) { name = n; filename = f; type = t; bytes = b; }
    }

    static class Req {
        /**
         * fields is filled in order headers, then query, then body, so a body value overwrites a
         * query value of the same (lower-cased) name, which overwrites a header.
         */
        String method, path, rawQuery = "", rawBody = "", base;
        String[] seg;
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<Part> files = new ArrayList<>();
        /**
         * Missing keys read as "", so handlers test isEmpty and never see null; the key is
         * lower-cased to match how fields are stored.
         */
        String get(String k) { String v = fields.get(k.toLowerCase()); return v == null ? "" : v; }
        /**
         * seg holds the %-decoded, non-empty path segments; any index past the end reads as "".
         */
        String seg(int i) { return i < seg.length ? seg[i] : ""; }
        boolean is(int i, String s) { return seg(i).equalsIgnoreCase(s); }
    }

    static class Resp {
        /**
         * An empty body is sent with no content (length -1 in handle).
         */
        final int code; final String type; final byte[] body;
        Resp(int c, String t, byte[] b) { code = c; type = t; body = b; }
    }

    /**
     * result is sent as the reply's result code: "0" for bad input, "-1" for an invalid sign-in,
     * "-2" for an expired one.
     */
    static class Refuse extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String result;
        Refuse(String result, String msg) { super(msg); this.result = result; }
    }

    /**
     * Parsing runs outside the lock; logging and routing run inside it, so a request is logged
     * even when its handler refuses or throws.
     */
    private void handle(HttpExchange ex) throws IOException {
        Resp out;
        try {
            Req r = parse(ex);
            synchronized (this) {
                JSONObject entry = new JSONObject();
                entry.put("method", r.method);
                entry.put("path", r.path);
                entry.put("fields", new JSONObject(r.fields));
                log.add(entry);
                try {
                    out = route(r);
                } catch (Refuse e) {
                    out = json(reply(e.result, e.getMessage()));
                }
            }
        } catch (Exception e) {
            // Any other exception, from parsing or a handler, still gets HTTP 200 with result "0"
            // and the exception text as msg.
            out = json(reply("0", "Server error: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", out.type);
        // A length of -1 tells HttpExchange there is no body; 0 would mean a chunked body of
        // unknown length.
        ex.sendResponseHeaders(out.code, out.body.length == 0 ? -1 : out.body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out.body); }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        String raw = ex.getRequestURI().getRawPath();
        // Dropping the leading slash makes path comparable with the relative ActivityURL values in
        // coursePage.
        r.path = raw.startsWith("/") ? raw.substring(1) : raw;
        // Splitting before decoding keeps an encoded %2F inside one segment; empty pieces from
        // doubled or trailing slashes are dropped.
        r.seg = Arrays.stream(r.path.split("/")).filter(s -> !s.isEmpty()).map(ApiServer::pct).toArray(String[]::new);
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host != null ? host : "localhost:" + port()) + "/";
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
            if (!h.getValue().isEmpty()) r.fields.put(h.getKey().toLowerCase(), pct(h.getValue().get(0)));
        if (ex.getRequestURI().getRawQuery() != null) {
            r.rawQuery = ex.getRequestURI().getRawQuery();
            pairs(r.rawQuery, r.fields);
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String ctype = ex.getRequestHeaders().getFirst("Content-Type");
        // Takes the boundary quoted or bare, up to a quote or semicolon.
        Matcher b = Pattern.compile("(?i)boundary=\"?([^\";]+)").matcher(ctype == null ? "" : ctype);
        if (ctype != null && ctype.toLowerCase().startsWith("multipart/") && b.find()) {
            multipart(body, b.group(1), r);
        } else {
            r.rawBody = new String(body, StandardCharsets.UTF_8);
            pairs(r.rawBody.trim(), r.fields);
        }
        return r;
    }

    /** k=v&k=v; values are %-decoded only ('+' stays '+', as Uri.encode never makes it a space). */
    private static void pairs(String s, Map<String, String> into) {
        // Example: "a=1&=2&b" adds only a; pairs without '=' or with an empty key are skipped, and
        // a repeated key keeps its last value.
        for (String p : s.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) into.put(pct(p.substring(0, eq)).toLowerCase(), pct(p.substring(eq + 1)));
        }
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            // A delimiter followed by "--" closes the body.
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            // Skips the CRLF after the delimiter line.
            start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int hdrEnd = indexOf(body, blank, start);
            // A part whose blank line is missing or lies past the next delimiter is skipped.
            if (hdrEnd >= 0 && hdrEnd < next) {
                String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
                // The content ends two bytes before the next delimiter, dropping the CRLF that
                // precedes it; Math.max keeps the range from inverting for an empty part. Example:
                // hdrEnd 100 and next 110 give bytes 104 to 107.
                byte[] content = Arrays.copyOfRange(body, hdrEnd + 4, Math.max(hdrEnd + 4, next - 2));
                String name = attr(headers, "name"), filename = attr(headers, "filename");
                Matcher t = Pattern.compile("(?im)^Content-Type:\\s*(\\S+)").matcher(headers);
                // Parts with a filename become files; parts with only a name become fields,
                // lower-cased and %-decoded like query values.
                if (filename != null)
                    r.files.add(new Part(name, filename, t.find() ? t.group(1) : "application/octet-stream", content));
                else if (name != null)
                    r.fields.put(name.toLowerCase(), pct(new String(content, StandardCharsets.UTF_8)));
            }
            pos = next;
        }
    }

    private static String attr(String headers, String key) {
        // The [;\s] before the key keeps "name" from matching inside "filename"; only quoted
        // values are found.
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Decodes %XX sequences (UTF-8); anything else is kept as it is. */
    static String pct(String s) {
        // null comes back as null and a string without '%' as the same string.
        if (s == null || s.indexOf('%') < 0) return s;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ) {
            int h1 = i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
            int h2 = i + 2 < s.length() ? Character.digit(s.charAt(i + 2), 16) : -1;
            // A '%' not followed by two hex digits is kept as a literal character.
            if (s.charAt(i) == '%' && h1 >= 0 && h2 >= 0) {
                b.write(h1 * 16 + h2);
                i += 3;
            } else {
                // Other characters are written back as their UTF-8 bytes, so decoded and literal
                // text join into one byte stream; "caf%C3%A9" becomes "café".
                int cp = s.codePointAt(i);
                byte[] u = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                b.write(u, 0, u.length);
                i += Character.charCount(cp);
            }
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- routing

    private Resp route(Req r) throws IOException {
        // The endpoint name is compared in lower case and the PID (segment 1) ignoring case, e.g.
        // UserInfo/{PID}.
        String s0 = r.seg(0).toLowerCase();
        boolean ourPid = r.is(1, pid);
        switch (s0) {
            case "profile": if (ourPid) return json(profile(r)); break;
            case "auth":
                if (ourPid && r.is(2, "Login")) return json(login(r));
                if (ourPid && r.is(2, "ReNew")) return json(renew(r));
                break;
            case "userinfo": if (ourPid) return json(userInfo(r)); break;
            // GET reads the member's class; any other method joins one.
            case "classauth": if (ourPid) return json(r.method.equals("GET") ? classGet(r) : classPost(r)); break;
            case "checkversion": if (ourPid) return json(version()); break;
            case "booksinfo": if (ourPid) return json(books(r)); break;
            // Needs segments 3 to 6: book, lesson, activity and score.
            case "setactivityportfolio": if (ourPid && r.seg.length >= 7) return json(portfolio(r)); break;
            case "quizinfo": if (ourPid) return json(quizInfo(r)); break;
            case "setquestionscore": if (ourPid) return json(questionScore(r)); break;
            case "scanresult": if (ourPid) return json(scanResult(r)); break;
            // Four or more segments (irs/{PID}/{IRSID}/{choice}) send an answer; fewer ask for the
            // next question.
            case "irs": if (ourPid) return json(r.seg.length >= 4 ? irsAnswer(r) : irsQuestion(r)); break;
            case "userconfig": if (ourPid) return json(r.method.equals("GET") ? configGet(r) : configPost(r)); break;
            case "sendfile": if (ourPid) return json(upload(r)); break;
            case "app":
                // Handled like sendfile: it needs a signed-in member and a file part.
                if (r.is(1, "information") && r.is(2, "InformationAndroidVersion")) return json(upload(r));
                break;
            case "uploads": {
                // Upload links carry no PID, only the generated name.
                Part p = uploads.get(r.seg(1));
                if (p != null) return new Resp(200, p.type, p.bytes);
                break;
            }
            case "assets": if (ourPid) return file(r); break;
            case "functions":
                // The functions and students pages are served without a PID segment.
                if (r.is(1, "SignUp.aspx")) return signUp(r);
                if (r.is(1, "Termsofuse.aspx")) return textPage("Terms of Use", "Termsofuse");
                if (r.is(1, "Privacy.aspx")) return textPage("Privacy Policy", "Privacy");
                break;
            case "students":
                if (r.is(1, "AHFlashcard.aspx")) return flashcards(r);
                if (r.is(1, "AHMedals.aspx")) return medals(r);
                break;
            default:
                break;
        }
        // Every case that does not return falls through here, so an unclaimed path can still be a
        // course page.
        Resp page = coursePage(r);
        return page != null ? page : notFound(r);
    }

    // ---------------------------------------------------------------- members and tokens

    private JSONObject member(String id) {
        // IDs match ignoring case; the first matching member wins.
        for (Object o : arr(data, "members"))
            if (str(((JSONObject) o).get("ID")).equalsIgnoreCase(id)) return (JSONObject) o;
        return null;
    }

    /** The member named by MemberID whose AuthToken matches; refusal -1 otherwise, -2 when the token has expired. */
    private JSONObject auth(Req r) {
        // MemberID and AuthToken may come from a header, the query or the body. Checks run in
        // order: unknown member -1, wrong or empty token -1, then expiry -2.
        JSONObject m = member(r.get("MemberID"));
        if (m == null) throw new Refuse("-1", "Unknown member. Please sign in again.");
        String token = r.get("AuthToken");
        if (token.isEmpty() || !token.equals(m.get("AuthToken")))
            throw new Refuse("-1", "Your sign-in is not valid. Please sign in again.");
        if (System.currentTimeMillis() > ((Number) m.get("TokenExpMillis")).longValue())
            throw new Refuse("-2", "Your sign-in has expired.");
        return m;
    }

    private JSONObject viewer(Req r) {
        // Any refusal gives null, so pages fall back to showing a guest.
        try { return auth(r); } catch (Refuse e) { return null; }
    }

    private JSONObject issueToken(JSONObject m, JSONObject reply) {
        long exp = System.currentTimeMillis() + tokenMillis;
        // Each issue replaces the stored token, so the member's previous token stops working at
        // once.
        m.put("AuthToken", UUID.randomUUID().toString().replace("-", ""));
        m.put("TokenExpMillis", exp);
        reply.put("AuthToken", m.get("AuthToken"));
        // TokenExp is written in the server's default time zone; with the default lifetime it is
        // one day after the request.
        reply.put("TokenExp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(exp)));
        return reply;
    }

    private String image(JSONObject m, Req r) {
        String img = str(m.get("Image"));
        return img.isEmpty() || img.toLowerCase().startsWith("http") ? img : r.base + img;
    }

    private JSONObject classOf(JSONObject m) {
        // A member's ClassCode is matched against each class's AuthCode ignoring case.
        for (Object o : list(data, "classes"))
            if (str(((JSONObject) o).get("AuthCode")).equalsIgnoreCase(str(m.get("ClassCode")))) return (JSONObject) o;
        return null;
    }

    private boolean isPro(JSONObject m) {
        JSONObject c = classOf(m);
        return c != null && Boolean.TRUE.equals(c.get("isPro"));
    }

    private String lang(JSONObject m, String requested) {
        // A language stored by configPost wins over the requested one; without it, only "CHS" (any
        // case) gives CHS and everything else, empty included, gives CHT.
        String l = m == null ? "" : str(m.get("Language"));
        if (!l.isEmpty()) return l;
        return requested.equalsIgnoreCase("CHS") ? "CHS" : "CHT";
    }

    private static String title(JSONObject o, String lang) {
        return str(o.get(lang.equals("CHT") ? "TitleCht" : "TitleChs"));
    }

    // ---------------------------------------------------------------- JSON endpoints

    private JSONObject profile(Req r) {
        JSONObject device = new JSONObject();
        // Missing fields are stored as "", so a device record always has all eight keys.
        for (String k : new String[]{"ID", "AppVersion", "AdID", "AppName", "DeviceOSVersion", "DeviceName", "AppSign", "PushKey"})
            device.put(k, r.get(k));
        JSONArray devices = arr(data, "devices");
        // A later registration with the same non-empty AdID replaces the earlier record; records
        // with an empty AdID pile up.
        devices.removeIf(d -> str(((JSONObject) d).get("AdID")).equals(r.get("AdID")) && !r.get("AdID").isEmpty());
        devices.add(device);
        JSONObject m = member(r.get("ID"));
        if (m != null && !r.get("PushKey").isEmpty()) m.put("PushKey", r.get("PushKey"));
        // result is "1" whatever the signature; validapp is "true" only when AppSign is listed in
        // appSigns.
        boolean valid = list(data, "appSigns").contains(r.get("AppSign"));
        JSONObject out = reply("1", "Device registered.");
        out.put("validapp", valid ? "true" : "false");
        return out;
    }

    private JSONObject login(Req r) {
        // The login type is compared in lower case, so IDPW and idpw are the same.
        String type = r.get("LoginType").toLowerCase();
        String id = r.get("ID");
        JSONObject m = member(id);
        if (type.equals("idpw")) {
            if (id.isEmpty() || r.get("PW").isEmpty()) throw new Refuse("0", "Please enter your ID and password.");
            if (m == null) throw new Refuse("0", "No account " + id + ". Please sign up first.");
            if (!str(m.get("PW")).equals(r.get("PW"))) throw new Refuse("0", "Wrong password.");
        } else if (type.equals("facebook") || type.equals("google")) {
            if (id.isEmpty()) throw new Refuse("0", "The " + type + " sign-in gave no account id.");
            // A Facebook or Google id not seen before creates a member with no password; Name,
            // Email and Picture overwrite stored values only when sent non-empty.
            if (m == null) {
                m = new JSONObject();
                m.put("ID", id);
                m.put("LoginType", type);
                arr(data, "members").add(m);
            }
            for (String k : new String[]{"Name", "Email"}) if (!r.get(k).isEmpty()) m.put(k, r.get(k));
            if (!r.get("Picture").isEmpty()) m.put("Image", r.get("Picture"));
        } else {
            throw new Refuse("0", "Unknown login type " + r.get("LoginType") + ".");
        }
        // Field keys are lower-cased, so Pushkey and PushKey reach the same value.
        if (!r.get("Pushkey").isEmpty()) m.put("PushKey", r.get("Pushkey"));
        JSONObject out = issueToken(m, reply("1", "Welcome, " + str(m.get("Name")) + "!"));
        out.put("MemberID", m.get("ID"));
        out.put("Username", str(m.get("Name")));
        out.put("UserImage", image(m, r));
        return out;
    }

    private JSONObject renew(Req r) {
        JSONObject m = member(r.get("ID"));
        // Expiry is not checked here, so an expired (-2) token can still get a new one; the member
        // comes from ID, not MemberID.
        if (m == null || r.get("AuthToken").isEmpty() || !r.get("AuthToken").equals(m.get("AuthToken")))
            throw new Refuse("-1", "Cannot renew this sign-in. Please sign in again.");
        return issueToken(m, reply("1", "Sign-in renewed."));
    }

    private JSONObject userInfo(Req r) {
        JSONObject m = auth(r);
        JSONObject out = reply("1", "OK");
        out.put("MemberID", m.get("ID"));
        out.put("Username", str(m.get("Name")));
        out.put("Email", str(m.get("Email")));
        out.put("UserImage", image(m, r));
        out.put("Language", lang(m, ""));
        JSONObject c = classOf(m);
        // Without a class the class fields are "" and isPro is false.
        out.put("AuthCode", c == null ? "" : c.get("AuthCode"));
        out.put("SchoolName", c == null ? "" : c.get("SchoolName"));
        out.put("ClassID", c == null ? "" : c.get("ClassID"));
        out.put("isPro", isPro(m));
        return out;
    }

    private JSONObject classReply(JSONObject c, String msg) {
        JSONObject out = reply("1", msg);
        out.put("AuthCode", c.get("AuthCode"));
        out.put("SchoolName", c.get("SchoolName"));
        out.put("ClassID", c.get("ClassID"));
        out.put("isPro", Boolean.TRUE.equals(c.get("isPro")));
        return out;
    }

    private JSONObject classGet(Req r) {
        JSONObject c = classOf(auth(r));
        if (c == null) throw new Refuse("0", "No class is bound to this account yet.");
        return classReply(c, "Class " + c.get("ClassID") + " of " + c.get("SchoolName") + ".");
    }

    private JSONObject classPost(Req r) {
        JSONObject m = auth(r);
        for (Object o : list(data, "classes")) {
            JSONObject c = (JSONObject) o;
            // An empty code is refused even if some class has an empty AuthCode; a match stores
            // the class's own spelling as the member's ClassCode.
            if (str(c.get("AuthCode")).equalsIgnoreCase(r.get("AuthCode")) && !r.get("AuthCode").isEmpty()) {
                m.put("ClassCode", c.get("AuthCode"));
                return classReply(c, "You joined class " + c.get("ClassID") + " of " + c.get("SchoolName") + ".");
            }
        }
        throw new Refuse("0", "Class code " + r.get("AuthCode") + " was not found.");
    }

    private JSONObject version() {
        // A data file without an android object makes this throw, which handle answers with result
        // "0".
        JSONObject a = (JSONObject) data.get("android");
        JSONObject v = new JSONObject();
        v.put("ver", str(a.get("ver")));
        v.put("update", str(a.get("update")));
        JSONArray list = new JSONArray();
        list.add(v);
        JSONObject out = reply("1", "OK");
        out.put("InformationAndroidVersion", list);
        return out;
    }

    private JSONObject books(Req r) {
        JSONObject m = auth(r);
        JSONArray books = new JSONArray();
        for (Object b : list(data, "books")) {
            // Only the listed keys are sent, so course details such as Text, Audio or Pro stay on
            // the server.
            JSONObject book = copy((JSONObject) b, "BookID", "IMG", "TitleCht", "TitleChs");
            JSONArray lessons = new JSONArray();
            for (Object l : list((JSONObject) b, "Lessons")) {
                JSONObject lesson = copy((JSONObject) l, "LessonID", "IMG", "TitleCht", "TitleChs");
                // A lesson without a Courses key is sent without one, not with an empty list.
                if (((JSONObject) l).containsKey("Courses")) {
                    JSONArray courses = new JSONArray();
                    for (Object c : list((JSONObject) l, "Courses"))
                        courses.add(copy((JSONObject) c, "ActivityID", "TitleCht", "TitleChs", "ActivityIMG", "ActivityURL", "Type"));
                    lesson.put("Courses", courses);
                }
                lessons.add(lesson);
            }
            book.put("Lessons", lessons);
            books.add(book);
        }
        JSONObject out = reply("1", "OK");
        out.put("Language", lang(m, r.get("Language")));
        out.put("Books", books);
        return out;
    }

    /** {book, lesson, course} holding the activity, or null. */
    private JSONObject[] course(String activityId) {
        // Searches every book, lesson and course in seed order; the ActivityID matches ignoring
        // case and the first hit wins.
        for (Object b : list(data, "books"))
            for (Object l : list((JSONObject) b, "Lessons"))
                for (Object c : list((JSONObject) l, "Courses"))
                    if (str(((JSONObject) c).get("ActivityID")).equalsIgnoreCase(activityId))
                        return new JSONObject[]{(JSONObject) b, (JSONObject) l, (JSONObject) c};
        return null;
    }

    private JSONObject portfolio(Req r) {
        JSONObject m = auth(r);
        JSONObject[] c = course(r.seg(5));
        if (c == null) throw new Refuse("0", "Unknown activity " + r.seg(5) + ".");
        JSONObject e = new JSONObject();
        // Book and lesson are stored as given; only the activity must exist. Each call appends, so
        // repeated attempts are all kept.
        e.put("BookID", r.seg(3));
        e.put("LessonID", r.seg(4));
        e.put("ActivityID", c[2].get("ActivityID"));
        e.put("Title", c[2].get("TitleCht"));
        e.put("Score", r.seg(6));
        e.put("Time", now());
        arr(m, "Portfolio").add(e);
        return reply("1", "Progress saved: " + c[2].get("TitleCht") + " " + r.seg(6) + ".");
    }

    private JSONObject quiz(String activityId, String questionId) {
        for (Object o : list(data, "quizzes")) {
            JSONObject q = (JSONObject) o;
            // A null questionId never matches, since equalsIgnoreCase(null) is false; quizInfo
            // thus finds a quiz by activity only.
            if (str(q.get("ActivityID")).equalsIgnoreCase(activityId) || str(q.get("QuestionID")).equalsIgnoreCase(questionId))
                return q;
        }
        return null;
    }

    private JSONObject quizInfo(Req r) {
        JSONObject m = auth(r);
        JSONObject q = quiz(r.get("ActivityID"), null);
        if (q == null) throw new Refuse("0", "No quiz for activity " + r.get("ActivityID") + ".");
        String lang = lang(m, r.get("Language"));
        JSONObject out = reply("1", "OK");
        out.put("ActivityName", str(q.get(lang.equals("CHT") ? "NameCht" : "NameChs")));
        out.put("QuestionID", q.get("QuestionID"));
        out.put("QuizType", r.get("QuizType"));
        JSONArray qs = new JSONArray();
        for (Object o : list(q, "Questions"))
            qs.add(copy((JSONObject) o, "subQuestionID", "Question", "Choice1", "Choice2", "Choice3", "Answer"));
        out.put("Questions", qs);
        Object last = obj(m, "QuizScores").get(str(q.get("QuestionID")));
        // "-1" means the member has no final score for this quiz yet.
        out.put("lastscore", last == null ? "-1" : str(last));
        return out;
    }

    private JSONObject questionScore(Req r) {
        JSONObject m = auth(r);
        JSONObject q = quiz(r.get("ActivityID"), r.get("QuestionID"));
        // A quiz found through the activity id is refused when its QuestionID differs from the one
        // sent.
        if (q == null || !str(q.get("QuestionID")).equalsIgnoreCase(r.get("QuestionID")))
            throw new Refuse("0", "Unknown question " + r.get("QuestionID") + ".");
        String score = r.get("Score");
        // One to three digits: "100" and "999" pass, "1000" and "-5" are refused.
        if (!score.matches("\\d{1,3}")) throw new Refuse("0", "Score must be a number.");
        // With a subQuestionID the answer is appended and the final score is left unchanged;
        // without one the final score is overwritten.
        if (!r.get("subQuestionID").isEmpty()) {
            boolean found = false;
            for (Object o : list(q, "Questions"))
                found |= str(((JSONObject) o).get("subQuestionID")).equals(r.get("subQuestionID"));
            if (!found) throw new Refuse("0", "Unknown sub-question " + r.get("subQuestionID") + ".");
            JSONObject e = new JSONObject();
            e.put("QuestionID", q.get("QuestionID"));
            e.put("subQuestionID", r.get("subQuestionID"));
            e.put("Score", score);
            arr(m, "Answers").add(e);
            return reply("1", "Answer saved.");
        }
        obj(m, "QuizScores").put(str(q.get("QuestionID")), score);
        return reply("1", "Quiz finished. Your score: " + score + ".");
    }

    private JSONObject scanResult(Req r) {
        JSONObject m = auth(r);
        JSONArray ids = null;
        // Page ids match ignoring case; the loop does not stop, so the last matching key wins.
        for (Object e : ((JSONObject) data.get("scans")).entrySet()) {
            Map.Entry<String, Object> en = (Map.Entry<String, Object>) e;
            if (en.getKey().equalsIgnoreCase(r.get("ScanID"))) ids = (JSONArray) en.getValue();
        }
        if (ids == null) throw new Refuse("0", "No lesson is linked to page " + r.get("ScanID") + " yet.");
        boolean pro = isPro(m);
        JSONArray rows = new JSONArray();
        for (Object id : ids) {
            JSONObject[] c = course(str(id));
            // Linked ids with no course are dropped from the list.
            if (c == null) continue;
            JSONObject row = new JSONObject();
            row.put("BookID", c[0].get("BookID"));
            row.put("LessonID", c[1].get("LessonID"));
            row.put("ActivityID", c[2].get("ActivityID"));
            row.put("ActivityType", c[2].get("Type"));
            row.put("TitleCht", c[2].get("TitleCht"));
            row.put("TitleChs", c[2].get("TitleChs"));
            row.put("ActivityImg", c[2].get("ActivityIMG"));
            // A Pro course seen by a member outside a Pro class keeps its row but loses its URL.
            boolean locked = Boolean.TRUE.equals(c[2].get("Pro")) && !pro;
            row.put("ActivityURL", locked ? "" : c[2].get("ActivityURL"));
            rows.add(row);
        }
        JSONObject out = reply("1", rows.size() + " course(s) for page " + r.get("ScanID") + ".");
        out.put("ScanResult", rows);
        return out;
    }

    private JSONObject irs(String id) {
        for (Object o : list(data, "irs")) if (str(((JSONObject) o).get("IRSID")).equalsIgnoreCase(id)) return (JSONObject) o;
        return null;
    }

    private JSONObject irsQuestion(Req r) {
        JSONObject m = auth(r);
        JSONObject c = classOf(m);
        if (c == null) throw new Refuse("0", "Please enter your class code first.");
        for (Object o : list(data, "irs")) {
            JSONObject q = (JSONObject) o;
            // Gives the first question aimed at the member's class that the member has not
            // answered; contains compares with equals, so a ClassID of 5 (a number) does not match
            // "5" (a string).
            if (list(q, "Classes").contains(c.get("ClassID")) && !obj(m, "IRS").containsKey(str(q.get("IRSID")))) {
                JSONObject out = copy(q, "IRSID", "QuestionTitle", "Choice1", "Choice2", "Choice3", "Choice4", "DurationTime");
                out.put("result", "1");
                out.put("msg", "OK");
                return out;
            }
        }
        throw new Refuse("0", "There is no instant question for your class right now.");
    }

    private JSONObject irsAnswer(Req r) {
        JSONObject m = auth(r);
        JSONObject q = irs(r.seg(2));
        if (q == null) throw new Refuse("0", "Unknown question " + r.seg(2) + ".");
        JSONObject c = classOf(m);
        if (c == null || !list(q, "Classes").contains(c.get("ClassID"))) throw new Refuse("0", "This question is not for your class.");
        if (obj(m, "IRS").containsKey(str(q.get("IRSID")))) throw new Refuse("0", "You have already answered this question.");
        // The choice must be 1 to 4 and that choice must have text: answer 4 is refused when
        // Choice4 is empty.
        if (!r.seg(3).matches("[1-4]") || str(q.get("Choice" + r.seg(3))).isEmpty()) throw new Refuse("0", "Invalid answer " + r.seg(3) + ".");
        // Recording the choice is what makes later answers to the same question refused.
        obj(m, "IRS").put(str(q.get("IRSID")), r.seg(3));
        return reply("1", "Your answer (" + r.seg(3) + ") has been sent to the teacher.");
    }

    private JSONObject configGet(Req r) {
        JSONObject m = auth(r);
        JSONObject out = reply("1", "OK");
        out.put("Language", lang(m, ""));
        return out;
    }

    private JSONObject configPost(Req r) {
        JSONObject m = auth(r);
        String l = r.get("Language").toUpperCase();
        // Upper-cased first, so "chs" is accepted; once stored, this language overrides the
        // Language of every later request.
        if (!l.equals("CHT") && !l.equals("CHS")) throw new Refuse("0", "Language must be CHT or CHS.");
        m.put("Language", l);
        JSONObject out = reply("1", "Language set to " + l + ".");
        out.put("Language", l);
        return out;
    }

    private JSONObject upload(Req r) {
        JSONObject m = auth(r);
        if (r.files.isEmpty()) throw new Refuse("0", "No file received.");
        // Only the first file part is kept.
        Part p = r.files.get(0);
        String ext = r.get("FileExt");
        if (ext.isEmpty() && p.filename.contains(".")) ext = p.filename.substring(p.filename.lastIndexOf('.') + 1);
        // The counter keeps names unique: the third upload of "my photo.JPG" with no FileExt
        // becomes "3_my_photo.JPG", served as image/jpeg.
        String name = (uploads.size() + 1) + "_" + p.filename.replaceAll("\\.[^.]*$", "").replaceAll("[^A-Za-z0-9_-]", "_")
                + (ext.isEmpty() ? "" : "." + ext.replaceAll("[^A-Za-z0-9]", ""));
        uploads.put(name, new Part(p.name, p.filename, contentType(name, p.type), p.bytes));
        JSONObject e = new JSONObject();
        e.put("FileURL", r.base + "uploads/" + name);
        e.put("Size", p.bytes.length);
        // The ids linking the file to a course or question are stored as sent, "" when absent.
        for (String k : new String[]{"BookID", "LessonID", "ActivityID", "QuestionID", "subQuestionID"}) e.put(k, r.get(k));
        e.put("Time", now());
        arr(m, "Uploads").add(e);
        JSONObject out = reply("1", "File uploaded.");
        out.put("FileURL", e.get("FileURL"));
        out.put("FileName", name);
        out.put("Size", p.bytes.length);
        return out;
    }

    // ---------------------------------------------------------------- files and pages

    private Resp file(Req r) throws IOException {
        // Segments after assets/{PID} form a path under files/; the canonical check below answers
        // 404 for any path that resolves outside it, and fewer than three segments also give 404.
        File f = new File(filesDir, String.join("/", Arrays.copyOfRange(r.seg, 2, r.seg.length)));
        if (r.seg.length < 3 || !f.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator) || !f.isFile())
            return notFound(r);
        return new Resp(200, contentType(f.getName(), "application/octet-stream"), Files.readAllBytes(f.toPath()));
    }

    private static String contentType(String name, String fallback) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".3gp")) return "audio/3gpp";
        // .mp4 is answered as audio, like .m4a.
        if (n.endsWith(".m4a") || n.endsWith(".mp4")) return "audio/mp4";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        return fallback;
    }

    private Resp coursePage(Req r) {
        // The query is compared undecoded and in lower case; with no query the string ends in "?".
        String asked = (r.path + "?" + r.rawQuery).toLowerCase();
        for (Object b : list(data, "books"))
            for (Object l : list((JSONObject) b, "Lessons"))
                for (Object o : list((JSONObject) l, "Courses")) {
                    JSONObject c = (JSONObject) o;
                    String url = str(c.get("ActivityURL")).toLowerCase();
                    // Matches an equal URL or one extended by "&": "Course/Read.aspx?id=7" matches
                    // "course/read.aspx?id=7&Language=CHS" but not "...?id=70". Absolute http URLs
                    // are skipped.
                    if (url.isEmpty() || url.startsWith("http") || !(asked.equals(url) || asked.startsWith(url + "&"))) continue;
                    return course(r, c);
                }
        return null;
    }

    private Resp course(Req r, JSONObject c) {
        // Signing in is optional here; without it the page is shown to a guest.
        JSONObject m = viewer(r);
        String lang = lang(m, r.get("Language"));
        String font = lang.equals("CHT") ? "cht.ttf" : "chs.ttf";
        StringBuilder h = new StringBuilder();
        // The font comes from the assets route, so cht.ttf and chs.ttf must sit in the files
        // folder.
        h.append("<style>@font-face{font-family:ah;src:url('/assets/").append(pid).append('/').append(font)
                .append("')}body{font-family:ah,sans-serif}</style>");
        h.append("<h1>").append(esc(title(c, lang))).append("</h1>");
        h.append("<p class='who'>").append(m == null ? "Guest (not signed in)" : "Student: " + esc(str(m.get("Name")))).append("</p>");
        if (!str(c.get("Text")).isEmpty()) h.append("<p class='text'>").append(esc(str(c.get("Text")))).append("</p>");
        if (!str(c.get("Audio")).isEmpty())
            h.append("<audio controls src='/").append(esc(str(c.get("Audio")))).append("'></audio>");
        JSONObject q = quiz(str(c.get("ActivityID")), null);
        if (q != null) {
            h.append("<ol>");
            for (Object o : list(q, "Questions")) h.append("<li>").append(esc(str(((JSONObject) o).get("Question")))).append("</li>");
            h.append("</ol>");
        }
        // window.mobiledevice is the app's script bridge; without it the buttons only change the
        // page or go back.
        h.append("<p id='status'></p><script>\nfunction say(t){document.getElementById('status').innerText=t;}\n"
                + "function bridge(){return window.mobiledevice;}\n");
        // Recording pages hand the course's question ids to the bridge and let it open the
        // recorder; goNext shows the result.
        if (str(c.get("ActivityURL")).toUpperCase().contains("RECORD")) {
            h.append("function getQID(){ if(bridge()) mobiledevice.setQID('").append(esc(str(c.get("QuestionID")))).append("','")
                    .append(esc(str(c.get("subQuestionID")))).append("'); }\n")
                    .append("function showRecord(){ if(bridge()) mobiledevice.showRecord(); }\n")
                    .append("function goNext(){ say('Recording uploaded. Well done!'); }\n</script>")
                    .append("<button id='btnRecord' onclick='showRecord()'>Record</button>");
        } else if (Boolean.TRUE.equals(c.get("Upload"))) {
            // Upload pages expect the app to call setIMGURL or setSoundURL with the upload reply
            // as JSON; JSON that does not parse shows as a failure.
            h.append("function show(kind,json){var o;try{o=JSON.parse(json);}catch(e){o={};}\n"
                    + " say(o.result=='1' ? kind+' uploaded: '+o.FileURL : 'Upload failed: '+(o.msg||json));}\n"
                    + "function setIMGURL(json){show('Photo',json);}\nfunction setSoundURL(json){show('Sound',json);}\n</script>"
                    + "<button id='btnPhoto' onclick=\"bridge()&&mobiledevice.callback('uploadIMG')\">Take a photo</button>"
                    + "<button id='btnSound' onclick=\"bridge()&&mobiledevice.callback('uploadSound')\">Record a sentence</button>");
        } else {
            h.append("</script>");
        }
        h.append("<button id='btnDone' onclick=\"bridge()?mobiledevice.goback():history.back()\">Done</button>");
        // Tags in the title are stripped for the window title only.
        return html(200, title(c, lang).replaceAll("<[^>]*>", ""), h.toString());
    }

    private Resp textPage(String title, String key) {
        return html(200, title, "<h1>" + esc(title) + "</h1><p>" + esc(str(((JSONObject) data.get("pages")).get(key))) + "</p>");
    }

    private Resp signUp(Req r) throws IOException {
        String form = "<form method='post' action='/functions/SignUp.aspx'>"
                + "<p><label>ID (e-mail) <input name='ID'></label></p><p><label>Password <input name='PW' type='password'></label></p>"
                + "<p><label>Name <input name='Name'></label></p><p><button type='submit'>Create account</button></p></form>";
        // Any method other than POST only shows the empty form.
        if (!r.method.equals("POST")) return html(200, "Create Account", "<h1>Create Account</h1>" + form);
        Map<String, String> f = new LinkedHashMap<>();
        for (String p : r.rawBody.split("&")) {
            int eq = p.indexOf('=');
            // Decoded with URLDecoder, so '+' becomes a space here unlike pairs, and keys stay
            // case-sensitive (ID, PW, Name).
            if (eq > 0) f.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), "UTF-8").trim());
        }
        String id = f.getOrDefault("ID", ""), pw = f.getOrDefault("PW", ""), name = f.getOrDefault("Name", "");
        String problem = id.isEmpty() || pw.isEmpty() || name.isEmpty() ? "Please fill in ID, password and name."
                : member(id) != null ? "The ID " + id + " is already taken." : null;
        if (problem != null) return html(200, "Create Account", "<h1>Create Account</h1><p class='msg'>" + esc(problem) + "</p>" + form);
        JSONObject m = new JSONObject();
        m.put("ID", id);
        m.put("PW", pw);
        m.put("Name", name);
        m.put("Email", id);
        m.put("LoginType", "idpw");
        // No token is issued; the new member signs in through login with LoginType idpw.
        m.put("Image", "assets/" + pid + "/user.png");
        arr(data, "members").add(m);
        return html(200, "Create Account", "<h1>Create Account</h1><p class='msg'>Account " + esc(id)
                + " created. You can now sign in.</p><button onclick=\"window.mobiledevice?mobiledevice.goback():history.back()\">Back</button>");
    }

    private Resp flashcards(Req r) {
        JSONObject m = viewer(r);
        String lang = lang(m, r.get("Language"));
        StringBuilder h = new StringBuilder("<h1>Flashcards</h1><ul class='cards'>");
        for (Object o : list(data, "flashcards")) {
            JSONObject w = (JSONObject) o;
            // Shows the Cht or Chs word for the viewer's language, falling back to the requested
            // one for guests.
            h.append("<li><b>").append(esc(str(w.get(lang.equals("CHT") ? "Cht" : "Chs")))).append("</b> ")
                    .append(esc(str(w.get("Pinyin")))).append(" - ").append(esc(str(w.get("English")))).append("</li>");
        }
        return html(200, "Flashcards", h.append("</ul>").toString());
    }

    private Resp medals(Req r) {
        JSONObject m;
        try {
            m = auth(r);
        } catch (Refuse e) {
            // A refused sign-in becomes a page with HTTP 200 rather than a JSON reply.
            return html(200, "Medals", "<h1>Medals</h1><p class='msg'>" + esc(e.getMessage()) + "</p>");
        }
        StringBuilder h = new StringBuilder("<h1>Medals of " + esc(str(m.get("Name"))) + "</h1><h2>Courses done</h2><table id='portfolio'>");
        // arr stores empty lists on the member when missing, so viewing this page adds Portfolio
        // and Uploads keys.
        for (Object o : arr(m, "Portfolio")) {
            JSONObject e = (JSONObject) o;
            h.append("<tr><td>").append(esc(e.get("BookID") + "/" + e.get("LessonID") + "/" + e.get("ActivityID"))).append("</td><td>")
                    .append(esc(str(e.get("Title")))).append("</td><td>").append(esc(str(e.get("Score")))).append("</td></tr>");
        }
        h.append("</table><h2>Quizzes</h2><table id='quizzes'>");
        for (Object o : list(data, "quizzes")) {
            JSONObject q = (JSONObject) o;
            Object s = obj(m, "QuizScores").get(str(q.get("QuestionID")));
            if (s == null) continue;
            // Scores were checked as one to three digits by questionScore, so parseInt gets a
            // number from there.
            int n = Integer.parseInt(str(s));
            h.append("<tr><td>").append(esc(str(q.get("QuestionID")))).append("</td><td>").append(esc(str(q.get("NameCht"))))
                    .append("</td><td>").append(n).append("</td><td>").append(n >= 80 ? "Gold" : n >= 50 ? "Silver" : "Bronze").append("</td></tr>");
        }
        h.append("</table><h2>Recordings and photos</h2><ul id='uploads'>");
        for (Object o : arr(m, "Uploads")) {
            JSONObject e = (JSONObject) o;
            // The link text is the upload's ActivityID, or its URL when no activity was sent.
            h.append("<li><a href='").append(esc(str(e.get("FileURL")))).append("'>").append(esc(str(e.get(str(e.get("ActivityID")).isEmpty() ? "FileURL" : "ActivityID")))).append("</a></li>");
        }
        h.append("</ul><p id='irs'>Instant questions answered: ").append(obj(m, "IRS").size()).append("</p>");
        return html(200, "Medals", h.toString());
    }

    private Resp notFound(Req r) {
        return html(404, "404 Not Found", "<h1>404 Not Found</h1><p>" + esc(r.path) + "</p>");
    }

    // ---------------------------------------------------------------- small helpers

    private static JSONObject reply(String result, String msg) {
        JSONObject o = new JSONObject();
        // result carries the outcome; the HTTP status stays 200.
        o.put("result", result);
        o.put("msg", msg);
        return o;
    }

    private static Resp json(JSONObject o) {
        return new Resp(200, "application/json; charset=utf-8", o.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static Resp html(int code, String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>"
                + esc(title) + "</title></head><body>" + body + "</body></html>";
        return new Resp(code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject copy(JSONObject from, String... keys) {
        JSONObject o = new JSONObject();
        // Missing keys are left out rather than sent as null.
        for (String k : keys) if (from.containsKey(k)) o.put(k, from.get(k));
        return o;
    }

    /** The array under key, created (and kept) when missing. */
    private static JSONArray arr(JSONObject o, String key) {
        // Also replaces a value of another type with an empty array, so writes always land in a
        // stored list.
        if (!(o.get(key) instanceof JSONArray)) o.put(key, new JSONArray());
        return (JSONArray) o.get(key);
    }

    /** The array under key, or an empty one (not stored) when missing: for reading seed data. */
    private static JSONArray list(JSONObject o, String key) {
        // Never stores anything, so reading seed data leaves the tree unchanged.
        return o.get(key) instanceof JSONArray ? (JSONArray) o.get(key) : new JSONArray();
    }

    private static JSONObject obj(JSONObject o, String key) {
        // Like arr, but for objects such as QuizScores and IRS.
        if (!(o.get(key) instanceof JSONObject)) o.put(key, new JSONObject());
        return (JSONObject) o.get(key);
    }

    private static String str(Object o) { return o == null ? "" : o.toString(); }

    /**
     * In the server's default time zone, like TokenExp.
     */
    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    private static String esc(String s) {
        // '&' is replaced first so the entities added afterwards are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }
}
