package com.valrera.fucard.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the game's fu card server, which can't be had here: it answers the SDK's fu card
 * actions on 127.0.0.1 from its own state, kept per device. Start: FucardServer PORT AMOUNT.
 */
public class FucardServer {

    private static final int FACES = 9;
    private static final int LUCKY_BAG_FACE = 9;

    private final HttpServer server;
    private final String amount;
    private final Map<String, List<Integer>> wonFaces = new HashMap<>();
    private final Random random = new Random();

    public FucardServer(int port, String amount) throws IOException {
        this.amount = amount;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String phoneId = request.getString("phoneId");
        List<Integer> won = wonFaces.computeIfAbsent(phoneId != null ? phoneId : request.getString("flag"), device -> new ArrayList<>());
        List<Integer> remain = new ArrayList<>();
        for (int face = 0; face < FACES; face++) {
            if (!won.contains(face)) {
                remain.add(face);
            }
        }
        JSONObject answer = new JSONObject();
        switch (exchange.getRequestURI().getPath()) {
            case "/fucard/config":
                answer.put("code", "0");
                answer.put("fuCardAmount", amount);
                answer.put("remainFucards", remain);
                break;
            case "/fucard/reward":
                JSONObject reward = new JSONObject();
                if (remain.isEmpty()) {
                    reward.put("index", LUCKY_BAG_FACE + 1);
                    reward.put("fudaiNums", 1);
                } else {
                    int face = remain.get(random.nextInt(remain.size()));
                    won.add(face);
                    reward.put("index", face + 1);
                    reward.put("fudaiNums", 0);
                }
                answer.put("code", 0);
                answer.put("fuCardReward", reward);
                break;
            default:
                answer.put("code", "1");
                answer.put("msg", "未知请求: " + exchange.getRequestURI().getPath());
        }
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        FucardServer server = new FucardServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("fu card server stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }
}
