/*
 * Stand-in for the mKey sign-in and 4G gateway server (not the app's code; the real server can't
 * be had here). A plain HTTP server on this machine's loopback address serving the seven paths of
 * services/ApiService.java with the JSON names of the services/ classes. It keeps its own users,
 * log-in sessions and JWTs, and relays 4G frames to the stand-in box named by MKeyId.
 */
package gateway;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import box.Box;

public class GatewayServer {
    /** Result codes the app reads. */
    public static final String DONE = "901", NO_SUCH_BOX = "902", BOX_SILENT = "903",
            WRONG_PLATE = "602", WRONG_PHONE = "603", WRONG_CODE_4_TIMES = "604", WRONG_CODE = "607",
            NO_SUCH_USER = "612", UNKNOWN_SESSION = "608", WRONG_SMS_CODE = "611";

    private static GatewayServer running;

    private final HttpServer http;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    private static final class User {
        final String plate, phone, password;
        int failures;

        User(String plate, String phone, String password) {
            this.plate = plate;
            this.phone = phone;
            this.password = password;
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();           // by plate
    private final Map<String, String[]> logins = new ConcurrentHashMap<>();      // token: plate, sms code
    private final Map<String, String> smsSent = new ConcurrentHashMap<>();       // phone: code
    private final Set<String> jwts = ConcurrentHashMap.newKeySet();
    /** How long each answer waits, as on a slow network. */
    public volatile long replyDelayMs;
    /** Each request as "path MKeyId", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /**
     * The one server of this process, started at first use on the loopback port that the app's
     * setting mkey.server_url names (a free one when it names none).
     */
    public static synchronized GatewayServer start() {
        if (running == null) {
            try {
                running = new GatewayServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return running;
    }

    private GatewayServer() throws IOException {
        java.net.URI setting = java.net.URI.create(System.getProperty("mkey.server_url", "http://127.0.0.1:0"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Math.max(setting.getPort(), 0)), 0);
        http.createContext("/mkey/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void addUser(String plate, String phone, String password) {
        users.put(plate, new User(plate, phone, password));
    }

    /** The code last sent by SMS to the phone, or null. */
    public String smsCode(String phone) {
        return smsSent.get(phone);
    }

    /** A JWT as a completed log-in gives one. */
    public String session() {
        String jwt = token();
        jwts.add(jwt);
        return jwt;
    }

    private String token() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            JsonObject body = gson.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            if (body == null)
                body = new JsonObject();
            requests.add(path + " " + text(body, "MKeyId"));
            if (path.startsWith("/mkey/auth/")) {
                reply(ex, 200, path.endsWith("/login") ? login(body) : validateMobileCode(body));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String jwt = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            if (!jwts.contains(jwt)) {
                reply(ex, 403, "{\"message\":\"forbidden\"}");
                return;
            }
            switch (path) {
                case "/mkey/session/refresh":
                    // A new JWT; the one it replaces stays valid, so requests already sent with it pass.
                    reply(ex, 200, success(tokenMessage(session())));
                    return;
                case "/mkey/gateway/sendOpenConnection":
                case "/mkey/gateway/sendCommand":
                    reply(ex, 200, relay(body));
                    return;
                case "/mkey/gateway/sendCloseConnection":
                case "/mkey/gateway/sendKeepAlive":
                    reply(ex, 200, success(gson.toJsonTree(DONE)));
                    return;
                default:
                    reply(ex, 404, "{}");
            }
        } catch (BadRequest e) {
            reply(ex, 400, e.getMessage());
        } catch (RuntimeException e) {
            reply(ex, 500, "{}");
        } finally {
            ex.close();
        }
    }

    private static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    private String success(com.google.gson.JsonElement message) {
        JsonObject o = new JsonObject();
        o.addProperty("Status", "success");
        o.add("Message", message);
        return gson.toJson(o);
    }

    private String fail(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("Status", "fail");
        o.addProperty("Message", code);
        return gson.toJson(o);
    }

    private JsonObject tokenMessage(String token) {
        JsonObject m = new JsonObject();
        m.addProperty("Token", token);
        return m;
    }

    /** {"message":{"errors":[...]}} for a field of the wrong length, else null. */
    private String lengthError(JsonObject body) {
        String[][] limits = {{"LicensePlate", "5", "8"}, {"MobileNo", "9", "13"}, {"Code", "4", "20"}};
        for (String[] l : limits) {
            int n = text(body, l[0]).length();
            String type = n < Integer.parseInt(l[1]) ? "stringMin" : n > Integer.parseInt(l[2]) ? "stringMax" : null;
            if (type != null)
                return "{\"message\":{\"errors\":[{\"type\":\"" + type + "\",\"field\":\"" + l[0] + "\"}]}}";
        }
        return null;
    }

    private String login(JsonObject body) {
        String error = lengthError(body);
        if (error != null)
            throw new BadRequest(error);
        String plate = text(body, "LicensePlate"), phone = text(body, "MobileNo");
        User user = users.get(plate);
        if (user == null)
            return fail(users.values().stream().anyMatch(u -> u.phone.equals(phone)) ? WRONG_PLATE : NO_SUCH_USER);
        if (!user.phone.equals(phone))
            return fail(WRONG_PHONE);
        if (!user.password.equals(text(body, "Code")))
            return fail(++user.failures >= 4 ? WRONG_CODE_4_TIMES : WRONG_CODE);
        user.failures = 0;
        String token = token();
        String sms = String.format("%04d", random.nextInt(10000));
        logins.put(token, new String[] {plate, sms});
        smsSent.put(phone, sms);
        return success(tokenMessage(token));
    }

    private String validateMobileCode(JsonObject body) {
        String[] login = logins.get(text(body, "Token"));
        if (login == null || !login[0].equals(text(body, "LicensePlate")))
            return fail(UNKNOWN_SESSION);
        if (!login[1].equals(text(body, "MobileVerifyCode")))
            return fail(WRONG_SMS_CODE);
        logins.remove(text(body, "Token"));
        return success(tokenMessage(session()));
    }

    /** Hands the frame to the box and answers its reply. */
    private String relay(JsonObject body) {
        Box box = Box.named(text(body, "MKeyId"));
        if (box == null)
            return fail(NO_SUCH_BOX);
        byte[] reply = box.handleFrame(Base64.getMimeDecoder().decode(text(body, "CommandData")));
        if (reply == null)
            return fail(BOX_SILENT);
        JsonObject o = new JsonObject();
        o.addProperty("Status", "success");
        o.addProperty("Message", DONE);
        o.addProperty("Payload", Base64.getEncoder().encodeToString(reply));
        return gson.toJson(o);
    }

    private static final class BadRequest extends RuntimeException {
        BadRequest(String body) {
            super(body);
        }
    }

    private void reply(HttpExchange ex, int status, String json) throws IOException {
        try {
            Thread.sleep(replyDelayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
