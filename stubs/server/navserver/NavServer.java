// Stand-in for the app's server (api.navservice.example), used by the tests and the start command.
// Keeps everything in memory; configuration starts from stubs/server/navserver.properties.
// Its data line (the location centre that GetConfig names) is a TCP listener on 127.0.0.1: it answers
// each car's heartbeat, and SendToCar forwards to a connected car what the user's side posts.
package navserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NavServer {
    static final String[] USER_FIELDS = {"UserID", "MSISDN", "PlateNO", "UserName", "MobilePhone", "Gender",
            "ActiveConferID", "I66Phone", "NetType", "HLAddr", "AreaCode", "Rights"};
    static final String[] CONFIG_STRINGS = {"IP_PMSecureSrv", "IP_PMSMSC",
            "Phone_CallCenter", "Phone_SMRegisterSrv", "Phone_PTT", "Promo"};
    static final String[] CONFIG_NUMBERS = {"Port_PMSecureSrv", "Port_PMSMSC",
            "Timer_HeartBeat", "Timer_LocReport", "Timer_NetCheck", "Timer_SecureAlarm", "Timer_UpLoadCDR"};
    static final Pattern APK = Pattern.compile("PMYiHang-(\\d+(?:\\.\\d+)*)\\.apk");

    public final List<String> records = Collections.synchronizedList(new ArrayList<>());
    private final Properties props = new Properties();
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>(); // IMSI -> fields
    private final AtomicLong nextUserId = new AtomicLong(1001);
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final File updateDir;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final ServerSocket dataLine;
    private final Map<String, Socket> cars = new ConcurrentHashMap<>(); // IMSI -> its data line
    private volatile boolean breakOff;

    private NavServer(int port, File updateDir) throws IOException {
        this.updateDir = updateDir;
        try (Reader r = new InputStreamReader(new FileInputStream("stubs/server/navserver.properties"), StandardCharsets.UTF_8)) {
            props.load(r);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(pool);
        server.createContext("/", ex -> guard(ex, null)); // any GET: "ok", other POSTs: 404
        post("/NavWeiXinSrv/AddTUser", this::addUser);
        post("/NavWeiXinSrv/SetUserInfo", this::setUserInfo);
        post("/NavSrv/ChangeData/IsRegister", this::isRegister);
        post("/NavSrv/GetConfig", p -> getConfig());
        post("/NavSrv/ChangeData/GetUpdateInfo", this::updateInfo);
        post("/NavSrv/ChangeData/ConferenceTick", p -> {
            records.add("tick ConferID=" + p.get("ConferID") + " UserID=" + p.get("UserID"));
            return state1();
        });
        server.createContext("/NavSrv/ChangeData/UpLoadPTTCDR", ex -> {
            if (!guard(ex, "/NavSrv/ChangeData/UpLoadPTTCDR")) return;
            records.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(state1()));
        });
        server.createContext("/download/", this::download);
        post("/NavWeiXinSrv/SendToCar", this::sendToCar);
        dataLine = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        server.start();
        pool.execute(this::acceptCars);
    }

    public static NavServer start(int port, File updateDir) throws IOException {
        return new NavServer(port, updateDir);
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        try { dataLine.close(); } catch (IOException e) { }
        for (Socket car : cars.values()) try { car.close(); } catch (IOException e) { }
        pool.shutdownNow();
    }

    public void setBreakOff(boolean b) { breakOff = b; }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dir = new File(args.length > 1 ? args[1] : ".");
        NavServer s = start(port, dir);
        System.out.println("NavServer on 127.0.0.1:" + s.port());
    }

    // ---- routing helpers ----

    interface FormHandler { JsonObject handle(Map<String, String> params) throws IOException; }

    /** Registers a form-POST endpoint answering JSON; other GETs answer "ok", other POSTs 404. */
    private void post(String path, FormHandler h) {
        server.createContext(path, ex -> {
            if (!guard(ex, path)) return;
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(h.handle(form(body))));
        });
    }

    /** Logs the request; handles GET ("ok") and non-exact paths (404). True when the endpoint should answer. */
    private boolean guard(HttpExchange ex, String path) throws IOException {
        System.out.println("NavServer " + ex.getRequestMethod() + " " + ex.getRequestURI());
        if ("GET".equals(ex.getRequestMethod())) { send(ex, 200, "text/plain; charset=utf-8", "ok"); return false; }
        if (!ex.getRequestURI().getPath().equals(path)) { send(ex, 404, "text/plain", ""); return false; }
        return true;
    }

    static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    static JsonObject message(String text) { JsonObject o = new JsonObject(); o.addProperty("Message", text); return o; }

    static JsonObject state1() { JsonObject o = new JsonObject(); o.addProperty("State", "1"); return o; }

    static long num(String s) {
        try { return Long.parseLong(s.trim()); } catch (RuntimeException e) { return 0; }
    }

    // ---- endpoints ----

    private synchronized JsonObject addUser(Map<String, String> p) {
        String imsi = p.get("RegisterCode");
        if (imsi == null || imsi.isEmpty()) return message("注册失败");
        if (users.containsKey(imsi)) return message("该用户已注册");
        Map<String, String> u = new LinkedHashMap<>();
        for (String f : USER_FIELDS) u.put(f, props.getProperty("user." + f, ""));
        u.put("UserID", String.valueOf(nextUserId.getAndIncrement()));
        u.put("MSISDN", p.getOrDefault("MSISDN", ""));
        users.put(imsi, u);
        return message("注册成功");
    }

    private synchronized JsonObject setUserInfo(Map<String, String> p) {
        Map<String, String> u = users.get(p.getOrDefault("IMSI", ""));
        if (u == null) return message("用户不存在");
        for (String f : USER_FIELDS) if (p.containsKey(f)) u.put(f, p.get(f));
        return message("修改成功");
    }

    private synchronized JsonObject isRegister(Map<String, String> p) {
        Map<String, String> u = users.get(p.getOrDefault("IMSI", ""));
        JsonObject o = new JsonObject();
        o.addProperty("State", u == null ? "3" : "2");
        String data = "";
        if (u != null) {
            JsonObject user = new JsonObject();
            for (String f : USER_FIELDS) {
                if (f.equals("UserID") || f.equals("ActiveConferID")) user.addProperty(f, num(u.get(f)));
                else user.addProperty(f, u.get(f));
            }
            JsonArray arr = new JsonArray();
            arr.add(user);
            data = gson.toJson(arr);
        }
        o.addProperty("Data", data);
        o.addProperty("Promo", props.getProperty("Promo", ""));
        o.addProperty("SayHiContent", props.getProperty("SayHiContent", ""));
        return o;
    }

    private JsonObject getConfig() {
        JsonObject o = new JsonObject();
        for (String k : CONFIG_STRINGS) o.addProperty(k, props.getProperty(k, ""));
        for (String k : CONFIG_NUMBERS) o.addProperty(k, num(props.getProperty(k, "0")));
        o.addProperty("IP_PMLocCenter", dataLine.getInetAddress().getHostAddress());
        o.addProperty("Port_PMLocCenter", dataLine.getLocalPort());
        return o;
    }

    private JsonObject updateInfo(Map<String, String> p) {
        File best = null;
        int[] bestV = null;
        File[] files = updateDir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            Matcher m = APK.matcher(f.getName());
            if (!f.isFile() || !m.matches()) continue;
            int[] v = Arrays.stream(m.group(1).split("\\.")).mapToInt(Integer::parseInt).toArray();
            if (bestV == null || Arrays.compare(v, bestV) > 0) { best = f; bestV = v; }
        }
        JsonObject o = new JsonObject();
        if (best == null) {
            o.addProperty("Version", p.getOrDefault("SoftWareCode", ""));
            for (String k : new String[]{"Memo", "Size", "UpdateTime", "UpdateUrl"}) o.addProperty(k, "");
            return o;
        }
        Matcher m = APK.matcher(best.getName());
        m.matches();
        o.addProperty("Version", m.group(1));
        o.addProperty("Memo", props.getProperty("update.memo", ""));
        o.addProperty("Size", String.format(Locale.ROOT, "%.2fMB", best.length() / 1048576.0));
        o.addProperty("UpdateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(best.lastModified())));
        o.addProperty("UpdateUrl", "http://api.navservice.example/download/" + best.getName());
        return o;
    }

    private void download(HttpExchange ex) throws IOException {
        System.out.println("NavServer " + ex.getRequestMethod() + " " + ex.getRequestURI());
        if (!"GET".equals(ex.getRequestMethod())) { send(ex, 404, "text/plain", ""); return; }
        String name = ex.getRequestURI().getPath().substring("/download/".length());
        File f = new File(updateDir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !f.isFile()) {
            send(ex, 404, "text/plain", "");
            return;
        }
        byte[] b = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, b.length);
        OutputStream os = ex.getResponseBody();
        if (!breakOff) { os.write(b); os.close(); return; }
        os.write(b, 0, b.length / 2);
        os.flush();
        // an exception leaving the handler makes HttpServer drop the connection mid-body
        throw new IOException("breakOff: sent " + b.length / 2 + " of " + b.length + " bytes");
    }

    // ---- the data line ----

    private void acceptCars() {
        while (!dataLine.isClosed()) {
            try {
                Socket car = dataLine.accept();
                pool.execute(() -> serveCar(car));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Each line a car sends is a heartbeat: the car is online under its IMSI, and gets a 1009 line. */
    private void serveCar(Socket car) {
        String imsi = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(car.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                imsi = JsonParser.parseString(line).getAsJsonObject().get("IMSI").getAsString();
                System.out.println("NavServer heartbeat " + line);
                cars.put(imsi, car);
                JsonObject reply = new JsonObject();
                synchronized (this) {
                    Map<String, String> u = users.get(imsi);
                    reply.addProperty("ConnectID", u == null ? 0 : num(u.get("UserID")));
                    reply.addProperty("MSISDN", u == null ? "" : u.get("MSISDN"));
                }
                sendLine(car, 1009, reply);
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("NavServer data line ended: " + e);
        }
        if (imsi != null) cars.remove(imsi, car);
        try { car.close(); } catch (IOException e) { }
    }

    private static void sendLine(Socket car, long mt, JsonElement data) throws IOException {
        JsonObject line = new JsonObject();
        line.addProperty("MT", mt);
        if (data != null) line.add("Data", data);
        synchronized (car) {
            OutputStream out = car.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** The user's side: sends MT and Data to the car connected under IMSI. */
    private JsonObject sendToCar(Map<String, String> p) {
        Socket car = cars.get(p.getOrDefault("IMSI", ""));
        String data = p.getOrDefault("Data", "");
        try {
            if (car == null) return message("车机不在线");
            sendLine(car, num(p.get("MT")), data.isEmpty() ? null : JsonParser.parseString(data));
            return message("已发送到车机");
        } catch (IOException e) {
            return message("车机不在线");
        }
    }
}
