/*
 * Decides, without any Android type, what the container does with a URL, and builds the sign-in
 * URL that carries a return address. `destino` parses the URL once, then checks scheme, host and
 * userinfo against the given home hosts. `entradaComVolta` separately recognizes the Central de
 * contas sign-in page and appends a `volta` parameter. Both are static and keep no state, so
 * callers may use them in any order.
 */
package br.com.norsazo.baitaos;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * A regra de navegação do container, como função pura. Dada uma URL e a lista de hosts do próprio
 * produto, diz o que fazer: carregar dentro do app, abrir no navegador ou bloquear.
 *
 * <p>Esta classe não conhece {@link android.webkit.WebView}: roda em qualquer JVM.
 *
 * <p>Regras, na ordem em que se aplicam:
 * <ol>
 *   <li>URL que não parseia, esquema que não é http/https, ou URL sem host: {@link Destino#BLOQUEAR}.
 *       Nasce daí o bloqueio de {@code javascript:}, {@code intent:} e {@code content://}, com uma
 *       regra só.</li>
 *   <li>Host literalmente na lista, com esquema https e sem userinfo: {@link Destino#CARREGAR}.</li>
 *   <li>Resto, inclusive http para casa e URL com userinfo (o truque {@code casa@outro}):
 *       {@link Destino#NAVEGADOR}.</li>
 * </ol>
 */
final class PoliticaNavegacao {

    enum Destino { CARREGAR, NAVEGADOR, BLOQUEAR }

    private PoliticaNavegacao() {
    }

    /** Host da Central de contas, onde fica a tela de entrada. */
    static final String HOST_CONTAS = "contas.produto.example";

    /**
     * Se a URL é a tela de entrada da Central de contas, devolve a mesma URL com {@code volta=}
     * apontando para {@code voltaUrl}, para o login voltar à página de onde saiu.
     *
     * <p>Esta porta exige: {@code voltaUrl} em https, URL inteira em https, host exato
     * {@link #HOST_CONTAS} sem userinfo, porta padrão, caminho {@code /entrar} ou {@code /entrar/} —
     * não {@code /entrara} nem subcaminho — e nenhum {@code volta} vindo de fora. Assim ninguém troca
     * o destino de volta por outro site. Fora de forma, devolve {@code null}.
     */
    static String entradaComVolta(String url, String voltaUrl) {
        URI u;
        try {
            // `URI` throws `URISyntaxException` on malformed input; null tells the caller the URL
            // is not the sign-in page.
            u = new URI(url);
        } catch (Exception e) {
            return null;
        }
        if (voltaUrl == null || !voltaUrl.startsWith("https://")) return null;
        if (!"https".equalsIgnoreCase(u.getScheme())) return null;
        if (u.getRawUserInfo() != null) return null;
        // `getPort` is -1 only when no port is written, so even an explicit `:443` is refused.
        if (u.getPort() != -1) return null;
        if (u.getHost() == null || !u.getHost().toLowerCase(Locale.ROOT).equals(HOST_CONTAS)) return null;
        // Raw path, compared exactly and case-sensitively: `/Entrar` and `/entrar/x` both return
        // null.
        if (!"/entrar".equals(u.getRawPath()) && !"/entrar/".equals(u.getRawPath())) return null;
        String q = u.getRawQuery();
        if (q != null) {
            // Each `&`-separated piece is checked. For example, `a=1&volta=x` yields the piece
            // `volta=x` and returns null, while `voltas=1` passes.
            for (String parte : q.split("&")) {
                if (parte.equals("volta") || parte.startsWith("volta=")) return null;
            }
        }
        String volta;
        try {
            // The whole return URL is percent-encoded so that its own `?`, `&` and `#` stay inside
            // the parameter value. The catch is for the checked `UnsupportedEncodingException` of
            // this overload.
            volta = "volta=" + URLEncoder.encode(voltaUrl, "UTF-8");
        } catch (Exception e) {
            return null;
        }
        return "https://" + HOST_CONTAS + u.getRawPath() + "?" + (q == null || q.isEmpty() ? "" : q + "&") + volta
                + (u.getRawFragment() == null ? "" : "#" + u.getRawFragment());
    }

    static Destino destino(String url, String[] origens) {
        URI u;
        try {
            u = new URI(url);
        } catch (Exception e) {
            return Destino.BLOQUEAR;
        }
        // A relative URL has no scheme, so it becomes "" and is blocked on the next line.
        String esquema = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
        String host = u.getHost() == null ? null : u.getHost().toLowerCase(Locale.ROOT);
        if (!esquema.equals("https") && !esquema.equals("http")) return Destino.BLOQUEAR;
        if (host == null) return Destino.BLOQUEAR;
        // Matching is exact and case-insensitive, so an unlisted subdomain of a listed host goes
        // to the browser. An empty `origens` never yields `CARREGAR`.
        if (esquema.equals("https") && u.getUserInfo() == null) {
            for (String origem : origens) {
                if (host.equals(origem.toLowerCase(Locale.ROOT))) return Destino.CARREGAR;
            }
        }
        return Destino.NAVEGADOR;
    }
}
