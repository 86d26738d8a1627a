/*
 * Reads JSON endpoints under one base URL with the session cookie. The public path (such as
 * "/config") is read without the cookie; any other path goes out with it, and when a session is
 * required and there is no cookie, nothing is sent. Redirects are not followed: one that points at
 * a sign-in host, like a 401 or 403, means there is no session.
 */
package br.com.norsazo.baitaos;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

final class ClienteLeitura {

    enum Estado { OK, SEM_SESSAO, FALHA }

    static final class Leitura {
        final Estado estado;
        final String corpo;

        Leitura(Estado estado, String corpo) {
            this.estado = estado;
            this.corpo = corpo;
        }
    }

    private static final int TEMPO_MS = 15_000;

    private final String base;
    private final String caminhoPublico;
    private final String origem;
    private final Function<String, String> cookies;
    private final Set<String> hostsEntrada;
    private final boolean exigirSessao;

    ClienteLeitura(String base, String caminhoPublico, String origem, Function<String, String> cookies,
                   Set<String> hostsEntrada, boolean exigirSessao) {
        this.base = base;
        this.caminhoPublico = caminhoPublico;
        this.origem = origem;
        this.cookies = cookies;
        this.hostsEntrada = hostsEntrada;
        this.exigirSessao = exigirSessao;
    }

    /** The same cookie header for every URL. */
    static Function<String, String> fixo(String cookie) {
        return url -> cookie;
    }

    Leitura ler(String caminho) {
        String url = base + caminho;
        boolean publico = caminho.equals(caminhoPublico);
        String cookie = publico ? null : cookies.apply(url);
        boolean semCookie = cookie == null || cookie.isEmpty();
        if (!publico && exigirSessao && semCookie) return new Leitura(Estado.SEM_SESSAO, null);
        HttpURLConnection conexao = null;
        try {
            conexao = (HttpURLConnection) new URL(url).openConnection();
            conexao.setInstanceFollowRedirects(false);
            conexao.setConnectTimeout(TEMPO_MS);
            conexao.setReadTimeout(TEMPO_MS);
            conexao.setRequestProperty("Accept", "application/json");
            conexao.setRequestProperty("Origin", origem);
            if (!semCookie) conexao.setRequestProperty("Cookie", cookie);
            int codigo = conexao.getResponseCode();
            if (codigo >= 300 && codigo < 400) {
                String destino = conexao.getHeaderField("Location");
                String host = destino == null ? null : URI.create(url).resolve(destino).getHost();
                boolean entrada = host != null && hostsEntrada.contains(host.toLowerCase(Locale.ROOT));
                return new Leitura(entrada ? Estado.SEM_SESSAO : Estado.FALHA, null);
            }
            if (codigo == 401 || codigo == 403) return new Leitura(Estado.SEM_SESSAO, null);
            if (codigo < 200 || codigo >= 300) return new Leitura(Estado.FALHA, null);
            try (InputStream corpo = conexao.getInputStream()) {
                return new Leitura(Estado.OK, new String(corpo.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | IllegalArgumentException erro) {
            return new Leitura(Estado.FALHA, null);
        } finally {
            if (conexao != null) conexao.disconnect();
        }
    }
}
