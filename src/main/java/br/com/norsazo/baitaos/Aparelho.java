/*
 * This device's push registration with the accounts server. sincronizar registers the token for
 * the signed-in session (POST <contas>/api/aparelhos), sair undoes it (DELETE
 * <contas>/api/aparelhos/<token>) and lidos marks the session's notices read (POST
 * <contas>/api/avisos/lidos). What was registered, token and session identity, is kept in Estado so
 * the same pair is not sent twice and sign-out knows what to undo.
 */
package br.com.norsazo.baitaos;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

/**
 * Every operation that touches Estado or the network is synchronized on the instance. A sign-out
 * and a sync therefore cannot interleave their read of Estado with the request and the write that
 * follows it, and a slow request makes the other calls wait.
 */
final class Aparelho {

    /** Where the registration is kept between runs. */
    interface Estado {
        /**
         * Returns null for a key that was never written or has been cleared. sincronizar and sair
         * take that null to mean nothing is registered.
         */
        String ler(String chave);

        /**
         * sair calls this with a null value to clear a key, so an implementation must accept null.
         */
        void gravar(String chave, String valor);
    }

    /**
     * This is the cookie name that sessao looks for. CHAVE_SESSAO holds the same text, but it is
     * only a key into Estado and stores the derived identity, not the cookie.
     */
    static final String COOKIE_SESSAO = "sessao";
    private static final String CHAVE_TOKEN = "token";
    private static final String CHAVE_SESSAO = "sessao";
    /**
     * Used for both the connect timeout and the read timeout. One request can wait up to 15 s to
     * connect and up to 15 s more for each read.
     */
    private static final int TEMPO_MS = 15_000;

    private final String contas;
    private final String origem;
    private final String plataforma;
    private final String nome;
    private final String versao;
    /**
     * Maps a URL to its Cookie header value. This class only ever asks it about contas.
     */
    private final Function<String, String> cookies;
    private final Estado estado;
    /**
     * When true, sincronizar sends nothing unless a session cookie is present. lidos needs a
     * session cookie whatever this flag says.
     */
    private final boolean exigirSessao;

    Aparelho(String contas, String origem, String plataforma, String nome, String versao,
             Function<String, String> cookies, Estado estado, boolean exigirSessao) {
        this.contas = contas;
        this.origem = origem;
        this.plataforma = plataforma;
        this.nome = nome;
        this.versao = versao;
        this.cookies = cookies;
        this.estado = estado;
        this.exigirSessao = exigirSessao;
    }

    /** The session cookie's value in a Cookie header, or null. */
    static String sessao(String cookieHeader) {
        if (cookieHeader == null) return null;
        // Splits the header at ';' and trims each name. For "a=1; sessao=xyz" the part "
        // sessao=xyz" has '=' at index 7, its name trims to "sessao" and the value is "xyz".
        for (String parte : cookieHeader.split(";")) {
            int igual = parte.indexOf('=');
            // Requiring igual > 0 skips parts with no '=' or with an empty name.
            if (igual > 0 && parte.substring(0, igual).trim().equals(COOKIE_SESSAO)) {
                String valor = parte.substring(igual + 1).trim();
                // The first part with a matching name wins. An empty value gives null here instead
                // of searching further.
                return valor.isEmpty() ? null : valor;
            }
        }
        return null;
    }

    /** Is this request the sign-out of the accounts server (POST <contas>/sair)? */
    static boolean ehSaida(String metodo, String url, String contas) {
        if (!"POST".equalsIgnoreCase(metodo) || url == null) return false;
        try {
            URI pedido = new URI(url);
            URI central = new URI(contas);
            return central.getScheme().equalsIgnoreCase(pedido.getScheme())
                    && central.getHost().equalsIgnoreCase(pedido.getHost())
                    && central.getPort() == pedido.getPort()
                    && pedido.getRawUserInfo() == null
                    && ("/sair".equals(pedido.getRawPath()) || "/sair/".equals(pedido.getRawPath()));
        } catch (Exception e) {
            // A parse failure, or a null scheme or host that throws, counts as not a sign-out.
            return false;
        }
    }

    synchronized void sincronizar(String token) {
        // A missing or empty token is ignored, and nothing is sent.
        if (token == null || token.isEmpty()) return;
        String cookie = cookies.apply(contas);
        String sessao = sessao(cookie);
        // Without exigirSessao, a missing cookie does not stop the sync. SessaoWidget.identidade
        // is then given null.
        if (sessao == null && exigirSessao) return;
        String identidade = SessaoWidget.identidade(sessao);
        // Skips the request only when both the token and the identity match what was stored.
        // Objects.equals treats two nulls as equal.
        if (token.equals(estado.ler(CHAVE_TOKEN)) && Objects.equals(identidade, estado.ler(CHAVE_SESSAO))) return;
        // A null nome is written as the JSON literal null. The other fields go through Json.texto.
        String corpo = "{\"token\":" + Json.texto(token) + ",\"plataforma\":" + Json.texto(plataforma)
                + ",\"nome\":" + (nome == null ? "null" : Json.texto(nome))
                + ",\"versao\":" + Json.texto(versao) + "}";
        int codigo = pedido("POST", "/api/aparelhos", cookie, corpo);
        // Only a 2xx answer is recorded. A failure, including -1, leaves Estado unchanged, so the
        // next call sends the request again.
        if (codigo >= 200 && codigo < 300) {
            estado.gravar(CHAVE_TOKEN, token);
            estado.gravar(CHAVE_SESSAO, identidade);
        }
    }

    synchronized void sair() {
        String token = estado.ler(CHAVE_TOKEN);
        // With nothing stored there is nothing to undo, and no request is made.
        if (token == null) return;
        // The token is form-encoded as a single path segment. For example, "a/b" becomes "a%2Fb".
        int codigo = pedido("DELETE", "/api/aparelhos/" + URLEncoder.encode(token, StandardCharsets.UTF_8),
                cookies.apply(contas), null);
        // 404: the server no longer has it, so there is nothing left to undo.
        if ((codigo >= 200 && codigo < 300) || codigo == 404) {
            // Clearing both keys makes the next sincronizar register again, even with the same
            // token.
            estado.gravar(CHAVE_TOKEN, null);
            estado.gravar(CHAVE_SESSAO, null);
        }
    }

    synchronized void lidos() {
        String cookie = cookies.apply(contas);
        // The response code is ignored. The only guard is the presence of a session cookie.
        if (sessao(cookie) == null) return;
        // An empty body is still a body here. The request goes out with the JSON content type and
        // a zero length.
        pedido("POST", "/api/avisos/lidos", cookie, "");
    }

    /** The response code, or -1 when the server can't be reached. */
    private int pedido(String metodo, String caminho, String cookie, String corpo) {
        HttpURLConnection conexao = null;
        try {
            // The URL is built by plain concatenation. A malformed address throws
            // MalformedURLException, which is an IOException and ends as -1.
            conexao = (HttpURLConnection) new URL(contas + caminho).openConnection();
            conexao.setRequestMethod(metodo.toUpperCase(Locale.ROOT));
            conexao.setConnectTimeout(TEMPO_MS);
            conexao.setReadTimeout(TEMPO_MS);
            conexao.setRequestProperty("Origin", origem);
            if (cookie != null && !cookie.isEmpty()) conexao.setRequestProperty("Cookie", cookie);
            // A null body, as sent by sair, means no output stream is opened.
            if (corpo != null) {
                byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
                conexao.setDoOutput(true);
                conexao.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length mode sends the exact Content-Length instead of buffering the body
                // first.
                conexao.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream saida = conexao.getOutputStream()) {
                    saida.write(bytes);
                }
            }
            // Returns 4xx and 5xx codes as numbers instead of throwing, which lets sair see 404.
            return conexao.getResponseCode();
        } catch (IOException | IllegalArgumentException erro) {
            // Connection failures, timeouts and malformed addresses all become -1. Callers treat
            // -1 as neither 2xx nor 404.
            return -1;
        } finally {
            // Runs on every path, including after an exception.
            if (conexao != null) conexao.disconnect();
        }
    }
}
