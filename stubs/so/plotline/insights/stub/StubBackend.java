/*
 * Stand-in for the SDK's backend, which can't be had here: a small working replacement that serves
 * every path of PlotlineApiService on 127.0.0.1, from stubs/backend.json and from what it is told.
 * It runs in-process, started by the example host app and the tests.
 */
package so.plotline.insights.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class StubBackend {
    private final JSONObject data;
    private final HttpServer server;
    // Path -> the JSON bodies received on it, in order
    private final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();
    // userId + ":" + flowId of the flows completed through a flow action
    private final Set<String> completed = ConcurrentHashMap.newKeySet();
    private final Set<String> issuedKeys = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> uploadedSizes = new ConcurrentHashMap<>();
    private final AtomicInteger keyCount = new AtomicInteger();
    // How many requests were answered, refused ones included
    public final AtomicInteger answered = new AtomicInteger();

    public StubBackend() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "backend.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public List<JSONObject> received(String path) {
        return received.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>());
    }

    public Integer uploadedSize(String key) {
        return uploadedSizes.get(key);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            String userId = exchange.getRequestHeaders().getFirst("userId");
            JSONObject request = body.length > 0 && !path.startsWith("upload/")
                    ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : null;
            if (path.startsWith("upload/") && "PUT".equals(exchange.getRequestMethod())) {
                String key = path.substring("upload/".length());
                if (issuedKeys.contains(key)) {
                    uploadedSizes.put(key, body.length);
                } else {
                    status = 404;
                }
            } else if (!contains(data.getJSONArray("apiKeys"), exchange.getRequestHeaders().getFirst("apiKey"))) {
                status = 401;
                reply.put("error", "unknown API key");
            } else {
                boolean testUser = contains(data.getJSONArray("testUsers"), userId);
                switch (path) {
                    case "init":
                        reply.put("flowsEnabled", data.getBoolean("flowsEnabled"));
                        reply.put("isTestUser", testUser);
                        if (testUser) {
                            reply.put("testUserToken", data.getString("testUserToken"));
                        }
                        reply.put("steps", data.getJSONArray("steps"));
                        break;
                    case "event":
                    case "attributes":
                    case "survey-answer":
                    case "event-batch":
                    case "user-attributes":
                        break;
                    case "flow-action":
                        if (request.optBoolean("isCompleted") && !"show".equals(request.optString("actionType"))) {
                            completed.add(userId + ":" + request.getString("flowId"));
                        }
                        break;
                    case "eligibility":
                        JSONArray eligible = new JSONArray();
                        JSONArray flows = data.getJSONArray("flows");
                        for (int i = 0; i < flows.length(); i++) {
                            String flowId = flows.getJSONObject(i).getString("id");
                            if (contains(request.getJSONArray("flowIds"), flowId) && !completed.contains(userId + ":" + flowId)) {
                                eligible.put(flows.getJSONObject(i));
                            }
                        }
                        reply.put("flows", eligible);
                        break;
                    case "page/upload-url":
                        if (!testUser || !data.getString("testUserToken").equals(exchange.getRequestHeaders().getFirst("testUserToken"))) {
                            status = 403;
                            break;
                        }
                        String key = "pages/" + request.getString("clientPageId") + "-" + keyCount.incrementAndGet() + ".png";
                        issuedKeys.add(key);
                        reply.put("key", key);
                        reply.put("url", getBaseUrl() + "upload/" + key);
                        break;
                    case "page/register":
                        if (!uploadedSizes.containsKey(request.optString("pageImage"))) {
                            status = 400;
                            reply.put("error", "page image not uploaded");
                        }
                        break;
                    default:
                        status = 404;
                }
                if (status == 200 && request != null) {
                    received(path).add(request);
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        System.out.println("[stub] " + exchange.getRequestMethod() + " /" + path + " -> " + status);
        byte[] answer = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
        answered.incrementAndGet();
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }
}
