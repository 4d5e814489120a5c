// Stand-in for the provider's MK server, the call-me server and a zone's hotspot (none can be
// had here): one small HTTP server on this machine, data from mkserver.properties beside it.
// It checks what the app posts, keeps it (records()) and answers as those servers do.
// Start: java -cp target/classes mkserver.MKServerStandIn [port] [data file]
package mkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MKServerStandIn {

    public static final String DATA_FILE = "stubs/mkserver/mkserver.properties";
    private static final String[] ZONE_FIELDS = { "cod", "link_anuncio", "msg_anuncio", "auto_login", "ssid",
            "token_hotspot", "dns_hotspot", "site_inicial" };

    private final Properties data = new Properties();
    private final HttpServer server;
    private final List<String> records = Collections.synchronizedList(new ArrayList<String>());
    private boolean echo;

    public MKServerStandIn(int port, String dataFile) throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        MKServerStandIn standIn = new MKServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8085,
                args.length > 1 ? args[1] : DATA_FILE);
        standIn.echo = true;
        System.out.println("MK server stand-in at " + standIn.url() + "/mk/ (call-me at " + standIn.url() + ")");
    }

    /** This server's address, http://127.0.0.1:port. */
    public String url() {
        return "http://" + self();
    }

    /** What was received and accepted or refused, one line each: "<flow> <status> <fields>". */
    public List<String> records() {
        synchronized (records) {
            return new ArrayList<String>(records);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private String self() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String flow = path.substring(path.lastIndexOf('/') + 1).replace(".rule", "");
        Map<String, String> form = readForm(exchange.getRequestBody());
        int status = 200;
        String answer;

        if (flow.equals("ura_inicia_ligacao_ligue_me_agora")) {
            boolean ok = "UR0".equals(form.get("sys")) && nonEmpty(form.get("dst"))
                    && form.get("dst").matches("\\+?[0-9() -]{8,20}");
            answer = ok ? sucesso() : erro("Número inválido.");
        } else if (flow.equals("login")) {
            boolean ok = zoneWith("token_hotspot", form.get("token")) != null && nonEmpty(form.get("senha"))
                    && form.get("senha").equals(data.getProperty("usuario." + form.get("login")));
            status = ok ? 200 : 403;
            answer = ok ? sucesso() : erro("Usuário ou senha inválidos.");
        } else if (!"MK0".equals(form.get("sys")) || data.getProperty("token." + form.get("token")) == null) {
            status = 403;
            answer = erro("Acesso negado.");
        } else if (flow.equals("WSSacAnuncios")) {
            answer = zoneList();
        } else if (flow.equals("WSMobileGcmConfirma")) {
            answer = nonEmpty(form.get("cd_evento")) ? sucesso() : erro("cd_evento não informado.");
        } else if (flow.equals("WSSacAnunciosDivulgado")) {
            answer = zoneWith("cod", form.get("cod")) != null && nonEmpty(form.get("operacao")) ? sucesso()
                    : erro("Zona desconhecida.");
        } else if (flow.equals("WSSacAssociaFace")) {
            answer = nonEmpty(form.get("id_face")) && nonEmpty(form.get("token_facebook")) ? sucesso()
                    : erro("Conta do Facebook não informada.");
        } else {
            status = 404;
            answer = erro("Fluxo desconhecido: " + flow);
        }

        form.remove("sys");
        String record = flow + " " + (answer.contains("\"sucesso\"") || answer.startsWith("[") ? "ok" : "refused")
                + " " + form;
        records.add(record);
        if (echo) {
            System.out.println(record);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : buffer.toString(StandardCharsets.ISO_8859_1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
            }
        }
        return form;
    }

    private String zoneWith(String field, String value) {
        for (String id : data.getProperty("zonas", "").split(",")) {
            if (value != null && value.equals(data.getProperty("zona." + id + "." + field))) {
                return id;
            }
        }
        return null;
    }

    private String zoneList() {
        StringBuilder json = new StringBuilder("[");
        for (String id : data.getProperty("zonas", "").split(",")) {
            json.append(json.length() > 1 ? "," : "").append("{\"ID\":").append(quote(id))
                    .append(",\"latitude\":").append(Double.parseDouble(data.getProperty("zona." + id + ".latitude")))
                    .append(",\"longitude\":").append(Double.parseDouble(data.getProperty("zona." + id + ".longitude")));
            for (String field : ZONE_FIELDS) {
                String value = data.getProperty("zona." + id + "." + field);
                if (value != null) {
                    json.append(",\"").append(field).append("\":").append(quote(value.replace("{self}", self())));
                }
            }
            json.append("}");
        }
        return json.append("]").toString();
    }

    private static boolean nonEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }

    private static String sucesso() {
        return "{\"status\":\"sucesso\"}";
    }

    private static String erro(String mensagem) {
        return "{\"status\":\"erro\",\"mensagem\":" + quote(mensagem) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
