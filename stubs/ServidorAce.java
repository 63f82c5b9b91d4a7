/*
 * Stand-in for the company's ACE server (the pages PegaIDAparelhoMot, PegaNomeMot and
 * CriaNovoTokenMot under /Prototipo/ACE/) and for the SMS gateway (POST /v1/send), which can't be
 * reached from here. Written from the app's own calls and from what its parsers read. Its drivers
 * come from motoristas.csv beside it (the ace.motoristas property names another file); the devices
 * it registers live in memory; the SMS it accepts go to its outbox, printed and kept in "saida".
 *
 *   java [-Dace.pwm=<master code>] [-Dace.msg=<service message>] [-Dace.srvl=<panel address>]
 *        stubs/ServidorAce.java <port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

public class ServidorAce {

    /** A registered device: its registration id, its driver's row and its token. */
    private record Aparelho(int id, String[] motorista, String token) {
    }

    private final int senhaMaster;
    private final String mensagem;
    private final String painel;
    /** Rows of motoristas.csv: empresa, matricula, nome, idUsuario, nivel, status. */
    private final List<String[]> motoristas = new ArrayList<>();
    private final Map<String, Aparelho> aparelhos = new ConcurrentHashMap<>();
    public final List<String> saida = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer servidor;

    /** Port 0 takes a free one; an empty panel address gives this server's own. */
    public ServidorAce(int porta, int senhaMaster, String mensagem, String painel) throws IOException {
        for (String linha : Files.readAllLines(Path.of(System.getProperty("ace.motoristas", "stubs/motoristas.csv")))) {
            String[] campos = linha.split(";");
            if (campos.length == 6 && !campos[0].equals("empresa")) {
                motoristas.add(campos);
            }
        }
        this.senhaMaster = senhaMaster;
        this.mensagem = mensagem;
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        servidor.createContext("/Prototipo/ACE/", this::ace);
        servidor.createContext("/v1/send", this::sms);
        servidor.start();
        this.painel = painel.isEmpty() ? "127.0.0.1:" + getPorta() : painel;
    }

    public int getPorta() {
        return servidor.getAddress().getPort();
    }

    public void para() {
        servidor.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ServidorAce s = new ServidorAce(Integer.parseInt(args[0]), Integer.getInteger("ace.pwm", 0),
                System.getProperty("ace.msg", ""), System.getProperty("ace.srvl", ""));
        System.out.println("ServidorAce em 127.0.0.1:" + s.getPorta());
    }

    private void ace(HttpExchange troca) throws IOException {
        Map<String, String> pedido = new HashMap<>();
        try {
            Node no = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(troca.getRequestBody().readAllBytes()))
                    .getDocumentElement().getFirstChild();
            for (; no != null; no = no.getNextSibling()) {
                pedido.put(no.getNodeName(), no.getTextContent());
            }
        } catch (Exception e) {
            responde(troca, 400, "Pedido inválido: " + e.getMessage());
            return;
        }
        String subsid = pedido.getOrDefault("subsid", "");
        String[] motorista = motorista(pedido.get("emp"), pedido.get("mat"));
        String pagina = troca.getRequestURI().getPath().replaceAll(".*/|\\.asp$", "");
        switch (pagina) {
            case "PegaIDAparelhoMot":
                Aparelho a = aparelhos.get(subsid);
                String apa = (a == null) ? "ids=\"0\""
                        : "ids=\"" + a.id() + "\" ide=\"" + a.motorista()[0] + "\" idu=\"" + a.motorista()[3]
                        + "\" niv=\"" + a.motorista()[4] + "\" mat=\"" + attr(a.motorista()[1])
                        + "\" tkn=\"" + a.token() + "\" sts=\"" + a.motorista()[5] + "\"";
                responde(troca, 200, "<apa " + apa + " pwm=\"" + senhaMaster + "\" msg=\"" + attr(mensagem)
                        + "\" srvl=\"" + attr(painel) + "\"/>");
                break;
            case "PegaNomeMot":
                responde(troca, 200, (motorista == null) ? status(1, "Motorista não encontrado nesta empresa.")
                        : "<status id=\"0\" desc=\"\" idret=\"" + motorista[3] + "\" nmret=\"" + attr(motorista[2]) + "\"/>");
                break;
            case "CriaNovoTokenMot":
                if (subsid.isEmpty()) {
                    responde(troca, 200, status(2, "Aparelho sem identificação."));
                } else if (motorista == null) {
                    responde(troca, 200, status(1, "Motorista não encontrado nesta empresa."));
                } else {
                    aparelhos.put(subsid, new Aparelho(aparelhos.size() + 1, motorista, UUID.randomUUID().toString()));
                    responde(troca, 200, status(0, ""));
                }
                break;
            default:
                responde(troca, 404, "Página desconhecida: " + pagina);
        }
    }

    /** The driver of that company with that matrícula, or null. */
    private String[] motorista(String empresa, String matricula) {
        for (String[] m : motoristas) {
            if (m[0].equals(empresa) && m[1].equals(matricula)) {
                return m;
            }
        }
        return null;
    }

    private static String status(int id, String desc) {
        return "<status id=\"" + id + "\" desc=\"" + attr(desc) + "\"/>";
    }

    private static String attr(String valor) {
        return valor.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** The gateway's send: a JSON array of {key, type, number, msg}. */
    private void sms(HttpExchange troca) throws IOException {
        String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String chave = campo(corpo, "key");
        String numero = campo(corpo, "number");
        String resposta;
        if (chave.isEmpty()) {
            resposta = "{\"situacao\":\"ERRO\",\"descricao\":\"Chave da API ausente.\"}";
        } else if (!numero.matches("[0-9]{10,13}")) {
            resposta = "{\"situacao\":\"ERRO\",\"descricao\":\"Número de telefone inválido.\"}";
        } else {
            String sms = numero + ": " + campo(corpo, "msg");
            saida.add(sms);
            System.out.println("SMS para " + sms);
            resposta = "{\"situacao\":\"OK\",\"codigo\":\"1\",\"id\":\"" + saida.size()
                    + "\",\"descricao\":\"MENSAGEM NA FILA\"}";
        }
        responde(troca, 200, "[" + resposta + "]");
    }

    /** A field's value, a string's without its quotes, or "" when absent. */
    private static String campo(String json, String nome) {
        Matcher m = Pattern.compile("\"" + nome + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)").matcher(json);
        return !m.find() ? "" : (m.group(2) != null) ? m.group(2) : m.group(1);
    }

    private static void responde(HttpExchange troca, int codigo, String corpo) throws IOException {
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        troca.sendResponseHeaders(codigo, bytes.length);
        try (OutputStream os = troca.getResponseBody()) {
            os.write(bytes);
        }
    }
}
