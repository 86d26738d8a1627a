/*
 * Stand-in for the product's servers (accounts and agenda API), for tests and the start: one small
 * HTTP(S) server on this machine. It keeps signed-in sessions, the push registrations it receives
 * and when each user's notices were marked read, and serves /agenda-api/eventos from the events
 * file it is given. Every call but entrar needs the session cookie ("sessao"), or answers 401.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServidorLocal {
    private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"\\\\]*)\"");

    private final HttpServer http;
    private final Path eventos;
    private final Map<String, String> sessoes = new HashMap<>();
    private final Map<String, String> aparelhos = new HashMap<>();
    private final Map<String, Long> lidos = new HashMap<>();

    private ServidorLocal(HttpServer http, Path eventos) {
        this.http = http;
        this.eventos = eventos;
        http.createContext("/", this::atender);
        http.start();
    }

    /** Plain HTTP on 127.0.0.1; port 0 picks a free one. */
    public static ServidorLocal iniciar(int porta, Path eventos) throws IOException {
        return new ServidorLocal(HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0), eventos);
    }

    /** HTTPS on 127.0.0.1 with the key in a PKCS12 file. */
    public static ServidorLocal iniciarTls(int porta, Path eventos, Path chaves, char[] senha) throws Exception {
        KeyStore loja = KeyStore.getInstance("PKCS12");
        try (InputStream entrada = Files.newInputStream(chaves)) {
            loja.load(entrada, senha);
        }
        KeyManagerFactory fabrica = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        fabrica.init(loja, senha);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(fabrica.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        return new ServidorLocal(https, eventos);
    }

    public String url() {
        return (http instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + http.getAddress().getPort();
    }

    public void parar() {
        http.stop(0);
    }

    /** Signs the user in, as the accounts' sign-in page does, and gives the session cookie's value. */
    public synchronized String entrar(String usuario) {
        String sessao = UUID.randomUUID().toString();
        sessoes.put(sessao, usuario);
        return sessao;
    }

    /** Registered push tokens, each with its user. */
    public synchronized Map<String, String> aparelhos() {
        return new HashMap<>(aparelhos);
    }

    /** When the user's notices were last marked read, or null. */
    public synchronized Long lidosEm(String usuario) {
        return lidos.get(usuario);
    }

    private void atender(HttpExchange troca) throws IOException {
        try (troca) {
            byte[] corpo = troca.getRequestBody().readAllBytes();
            String metodo = troca.getRequestMethod();
            String caminho = troca.getRequestURI().getRawPath();
            String resposta = null;
            int codigo;
            synchronized (this) {
                String usuario = sessoes.get(sessao(troca.getRequestHeaders().getFirst("Cookie")));
                if (usuario == null) {
                    codigo = 401;
                } else if (metodo.equals("GET") && caminho.equals("/agenda-api/eventos")) {
                    resposta = Files.readString(eventos);
                    codigo = 200;
                } else if (metodo.equals("POST") && caminho.equals("/api/aparelhos")) {
                    Matcher token = TOKEN.matcher(new String(corpo, StandardCharsets.UTF_8));
                    codigo = token.find() ? 201 : 400;
                    if (codigo == 201) aparelhos.put(token.group(1), usuario);
                } else if (metodo.equals("DELETE") && caminho.startsWith("/api/aparelhos/")) {
                    String token = URLDecoder.decode(caminho.substring("/api/aparelhos/".length()), StandardCharsets.UTF_8);
                    codigo = usuario.equals(aparelhos.get(token)) ? 204 : 404;
                    if (codigo == 204) aparelhos.remove(token);
                } else if (metodo.equals("POST") && caminho.equals("/api/avisos/lidos")) {
                    lidos.put(usuario, System.currentTimeMillis());
                    codigo = 204;
                } else {
                    codigo = 404;
                }
            }
            byte[] saida = resposta == null ? new byte[0] : resposta.getBytes(StandardCharsets.UTF_8);
            if (resposta != null) troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            troca.sendResponseHeaders(codigo, saida.length == 0 ? -1 : saida.length);
            troca.getResponseBody().write(saida);
        }
    }

    private static String sessao(String cookie) {
        if (cookie == null) return null;
        for (String parte : cookie.split(";")) {
            String[] par = parte.trim().split("=", 2);
            if (par.length == 2 && par[0].equals("sessao")) return par[1];
        }
        return null;
    }
}
