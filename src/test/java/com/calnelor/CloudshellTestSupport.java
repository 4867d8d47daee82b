/*
 * Base class for the HTTP tests. Spring Boot starts the application on a random port, and the
 * dynamic properties point it at a Python stub server, started once per JVM, and at an in-memory
 * H2 database named by a random UUID and filled from stubs/local-data.sql. Subclasses use the
 * helpers to send JSON requests, read server-sent event streams, create a task and poll until it
 * reaches a state. page slices a list the way a paged query would, for tests that feed builders
 * directly.
 */
package com.calnelor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Runs the program as it is joined, on a fresh in-memory database loaded with stubs/local-data.sql,
 * against the stand-in remote environment (stubs/remote_env_server.py), and talks to it over HTTP.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class CloudshellTestSupport {

    protected static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static String remoteUrl;

    @LocalServerPort
    protected int port;

    @Autowired
    protected JdbcTemplate jdbc;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws Exception {
        // The suppliers are read when a context is built, so the first context to ask starts the
        // stub process and later contexts reuse its URL.
        registry.add("cloudshell.remote.url", CloudshellTestSupport::remoteUrl);
        registry.add("cloudshell.seller-config.url", () -> remoteUrl() + "/local");
        // A fresh UUID gives each application context its own database. DB_CLOSE_DELAY=-1 keeps it
        // alive while connections close and reopen, and MODE=MySQL makes H2 accept MySQL syntax.
        registry.add("spring.datasource.url", () -> "jdbc:h2:mem:" + UUID.randomUUID() + ";MODE=MySQL;DB_CLOSE_DELAY=-1");
        registry.add("spring.sql.init.data-locations", () -> "file:stubs/local-data.sql");
        // Keeps the coordinator scan interval between 200 and 400 ms, short next to the 30-second
        // polling limits used by awaitTask and the run test.
        registry.add("cloudshell.coordinator.min-scan-interval-ms", () -> "200");
        registry.add("cloudshell.coordinator.max-scan-interval-ms", () -> "400");
    }

    /**
     * Starts the stand-in once for the whole run, on a free port.
     */
    private static synchronized String remoteUrl() {
        // Being synchronized, together with this null check, starts the process only once even
        // when several contexts resolve their properties at the same time.
        if (remoteUrl == null) {
            // Binding port 0 lets the OS pick a free port. It is closed again before the Python
            // process binds to it, and the second close from try-with-resources does nothing.
            try (ServerSocket socket = new ServerSocket(0)) {
                int stubPort = socket.getLocalPort();
                socket.close();
                // Output and errors from the stub go to target/remote-stub.log, which is where to
                // look when it fails to start.
                Process stub = new ProcessBuilder("python3", "stubs/remote_env_server.py", "--port", String.valueOf(stubPort))
                        .redirectErrorStream(true).redirectOutput(new File("target/remote-stub.log")).start();
                // Destroys the stub when the test JVM exits, since nothing else stops it.
                Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
                remoteUrl = "http://127.0.0.1:" + stubPort;
                // Waits until the stub answers a tenant lookup with 200. Connection errors from
                // before it listens are swallowed by waitUntil and retried.
                waitUntil(() -> send("GET", remoteUrl + "/api/global/tenants/exist?tenantCode=T1001", null).statusCode() == 200);
            } catch (Exception ex) {
                // Any failure here, including a waitUntil timeout, makes the property lookup throw
                // and so fails the context start.
                throw new IllegalStateException("The remote stand-in did not start: " + ex.getMessage(), ex);
            }
        }
        return remoteUrl;
    }

    protected static HttpResponse<String> send(String method, String url, String json) throws Exception {
        // Every request times out after 60 seconds, so a hung server fails the test instead of
        // blocking it.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60));
        if (json == null) {
            request.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            request.header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(json));
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected JsonNode get(String path) throws Exception {
        // Parses the body as JSON whatever the status code, so tests check failures through the
        // success, code and message fields.
        return MAPPER.readTree(send("GET", url(path), null).body());
    }

    protected JsonNode post(String path, String json) throws Exception {
        return MAPPER.readTree(send("POST", url(path), json).body());
    }

    /**
     * Reads an event stream to its end and returns the JSON of each event.
     */
    protected List<JsonNode> stream(String path) throws Exception {
        // Asks for text/event-stream and keeps the body as a stream, which is read line by line
        // until the server closes it.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url(path))).timeout(Duration.ofSeconds(60))
                .header("Accept", "text/event-stream").GET().build();
        HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        List<JsonNode> events = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.body(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // An event line such as data:{...} yields the JSON after the five-character
                // prefix. Other SSE lines, such as event names and blank separators, are skipped.
                if (line.startsWith("data:")) {
                    events.add(MAPPER.readTree(line.substring(5)));
                } else if (response.statusCode() != 200 && !line.isEmpty()) {
                    events.add(MAPPER.readTree(line));
                }
            }
        }
        return events;
    }

    protected long createTask() throws Exception {
        // Creates a task from tenant T1001 onto itself and returns the taskId from the result
        // envelope.
        return post("/api/cloudshell/tasks/create",
                "{\"description\":\"test\",\"sourceTenantCode\":\"T1001\",\"sourceTenantName\":\"Acme\","
                        + "\"targetTenantCode\":\"T1001\",\"targetTenantName\":\"Acme\"}")
                .at("/result/taskId").asLong();
    }

    /**
     * Waits up to 30 seconds for the task, as the program answers for it, to meet the condition.
     */
    protected JsonNode awaitTask(long taskId, Predicate<JsonNode> condition) throws Exception {
        JsonNode task = null;
        // 150 tries 200 ms apart make the 30 seconds; the error shows the last task read, so a
        // failure tells where the task stopped.
        for (int i = 0; i < 150; i++) {
            task = get("/api/cloudshell/tasks/" + taskId).get("result");
            if (condition.test(task)) {
                return task;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("The task did not reach the expected state: " + task);
    }

    protected String url(String path) {
        return "http://localhost:" + port + path;
    }

    /**
     * The page of the list that the pageable asks for, as a paged query would answer it.
     */
    protected static <T> Page<T> page(List<T> items, Pageable pageable) {
        // For example, five items asked for as page 1 of size 2 give items 3 and 4 and a total of
        // 5, so a caller can tell that more pages follow.
        return new PageImpl<>(items.stream().skip(pageable.getOffset()).limit(pageable.getPageSize()).collect(Collectors.toList()),
                pageable, items.size());
    }

    protected static void waitUntil(Check check) throws Exception {
        Exception last = null;
        // 100 tries 100 ms apart, about 10 seconds. An exception counts as not yet, and the last
        // one becomes the cause of the timeout error.
        for (int i = 0; i < 100; i++) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (Exception ex) {
                last = ex;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("Condition not met in time", last);
    }

    /**
     * Works like a boolean supplier but may throw checked exceptions, so HTTP calls can be used in
     * it directly.
     */
    protected interface Check {
        boolean ok() throws Exception;
    }
}
