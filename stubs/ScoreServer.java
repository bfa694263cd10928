/*
 * Stand-in for the online high-score server, which is not to be had. A plain HTTP server on localhost
 * that keeps a top ten in memory and speaks the game's upload protocol (GameMain.sendRequest and
 * GameMain.handleResponse). It has no dependencies: run it with `java stubs/ScoreServer.java PORT`.
 *
 * Request body: int request type, UTF portal code, UTF game code, then, mixed with the key bytes by
 * their absolute position in the body, UTF "playerName", UTF name, UTF "score", UTF score.
 * Type 1 stores the entry; types 1 and 2 answer with the table: long, int 1, int, UTF, int count,
 * then count pairs of UTF name and UTF score. A body it cannot read gets status 0.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {
    /** The protocol's key: GameMain.encodedKeyString. */
    static final byte[] KEY = "YOUR_SCORE_KEY".getBytes();
    static final List<String> names = new ArrayList<>();
    static final List<Integer> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/submit", ScoreServer::handle);
        server.start();
        System.out.println("score server on http://localhost:" + port + "/submit");
    }

    static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] reply;
        try {
            reply = answer(body);
        } catch (IOException | RuntimeException e) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(0);
            out.writeInt(0);
            reply = bytes.toByteArray();
        }
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(reply);
        }
    }

    static synchronized byte[] answer(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int type = in.readInt();
        in.readUTF();
        in.readUTF();
        int offset = body.length - in.available();
        for (int i = offset; i < body.length; i++) {
            body[i] ^= KEY[i % KEY.length];
        }
        in = new DataInputStream(new ByteArrayInputStream(body, offset, body.length - offset));
        if (!in.readUTF().equals("playerName")) throw new IOException("no playerName");
        String name = in.readUTF();
        if (!in.readUTF().equals("score")) throw new IOException("no score");
        int score = Integer.parseInt(in.readUTF());
        if (type == 1) {
            int rank = 0;
            while (rank < scores.size() && scores.get(rank) >= score) rank++;
            names.add(rank, name);
            scores.add(rank, score);
            if (names.size() > 10) {
                names.remove(10);
                scores.remove(10);
            }
        } else if (type != 2) {
            throw new IOException("request type " + type);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(System.currentTimeMillis());
        out.writeInt(1);
        out.writeInt(0);
        out.writeUTF("");
        out.writeInt(names.size());
        for (int i = 0; i < names.size(); i++) {
            out.writeUTF(names.get(i));
            out.writeUTF(String.valueOf(scores.get(i)));
        }
        return bytes.toByteArray();
    }
}
