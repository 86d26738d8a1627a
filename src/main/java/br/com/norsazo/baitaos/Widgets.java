/*
 * Keeps the widgets' cached agenda snapshot in shared preferences in step with the signed-in
 * session and the biometric lock. Every public entry point takes TRAVA before it touches the
 * shared SessaoWidget or the preferences. atualizar reads the accounts cookie and decides under
 * the lock whether a fetch is due. It then runs the /eventos read on a one-thread queue and checks
 * the session generation and the lock again before writing. Sign-out, clearing and lock changes
 * either wipe or overwrite the cache, and every path that changes it asks all widgets to redraw.
 */
package br.com.norsazo.baitaos;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Glue between the app and the widgets: fetch + cache on the way in, clear on the way
 *  out, and "biometrics on" pins them to the locked look. */
final class Widgets {
    static final String PREFS = "baitaos_widgets";
    static final String CHAVE_DADOS = "dados";
    private static final String CHAVE_ULTIMA = "ultima";
    private static final String CHAVE_SESSAO = "sessao";
    static final String HOST_CONTAS = "contas.produto.example";
    static final String ORIGEM_AGENDA = "https://agenda.app.example";

    /**
     * Throttle window of 15 minutes (900000 ms). A cached snapshot younger than this is reused
     * unless the caller forces a refresh.
     */
    private static final long INTERVALO_MS = 15 * 60_000L;
    /**
     * One worker thread, so background reads run one at a time in submission order and never on
     * the caller's thread.
     */
    private static final ExecutorService FILA = Executors.newSingleThreadExecutor();
    private static final Object TRAVA = new Object();
    /**
     * Guarded by TRAVA and created lazily, usually from the identity stored in preferences.
     */
    private static SessaoWidget sessao;

    private Widgets() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static int deslocamentoMin() {
        // The offset includes daylight saving at the current instant. For example, UTC-3 gives
        // -10800000 / 60000 = -180.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000;
    }

    private static String cookieDoContas() {
        return CookieManager.getInstance().getCookie("https://" + HOST_CONTAS);
    }

    /** When the cookie's session changed, drops the cached data and stores the new identity.
     *  Caller holds TRAVA. */
    private static boolean conferirSessao(Context context, String cookie) {
        // Seeding from the stored identity lets a restarted process compare the cookie against the
        // last known session instead of treating it as new.
        if (sessao == null) sessao = new SessaoWidget(prefs(context).getString(CHAVE_SESSAO, null));
        // When observar reports no change, the cached data stays as it is.
        if (!sessao.observar(cookie)) return false;
        SharedPreferences.Editor editor = prefs(context).edit()
                .remove(CHAVE_DADOS).remove(CHAVE_ULTIMA);
        // A null identity removes the key rather than storing a null string.
        if (sessao.identidade() == null) editor.remove(CHAVE_SESSAO);
        else editor.putString(CHAVE_SESSAO, sessao.identidade());
        editor.apply();
        // Redraws so the widgets stop showing the previous session's data.
        WidgetBase.atualizarTodos(context);
        return true;
    }

    /** Blanks a signed-in session whose cookie is gone or different, before anything renders.
     *  Does nothing while biometrics are on or a sign-out is in progress. */
    static void conferir(Context context) {
        Context aplicacao = context.getApplicationContext();
        // The cookie is read before the lock is taken, so the CookieManager call does not happen
        // while TRAVA is held.
        String cookie = cookieDoContas();
        synchronized (TRAVA) {
            if (Biometria.ligada(aplicacao)
                    || (sessao != null && sessao.saindo())) return;
            conferirSessao(aplicacao, cookie);
        }
    }

    /**
     * Fetches the agenda events and caches what the widgets show. While biometrics are on it
     * only writes the locked snapshot.
     * <p>
     * Everything here except the /eventos read runs under TRAVA; the result is dropped if the
     * session changed or the block came on during the read.
     */
    static void atualizar(Context context, String baseUrl, boolean forcar) {
        Context aplicacao = context.getApplicationContext();
        long agoraInicio = System.currentTimeMillis();
        String cookie = cookieDoContas();
        long geracao;
        synchronized (TRAVA) {
            if (sessao != null && sessao.saindo()) return;
            if (Biometria.ligada(aplicacao)) {
                gravarBloqueado(aplicacao);
                return;
            }
            if (cookie == null || cookie.isEmpty()) {   // signed out: clear the cache
                limpar(aplicacao);
                return;
            }
            conferirSessao(aplicacao, cookie);
            SharedPreferences prefs = prefs(aplicacao);
            // Missing data always fetches, and a missing timestamp defaults to 0, which is always
            // past the window. For example, a refresh stored at 10:00 and a call at 10:10 gives
            // 600000 < 900000, so the call returns early.
            if (!forcar && prefs.getString(CHAVE_DADOS, null) != null
                    && agoraInicio - prefs.getLong(CHAVE_ULTIMA, 0L) < INTERVALO_MS) {
                return;
            }
            // The generation captured here lets the background task discard its result if the
            // session changed or was invalidated during the read.
            geracao = sessao.geracao();
        }
        String base = (baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl)
                + "/agenda-api";
        ClienteLeitura leitor = new ClienteLeitura(base, "/config", ORIGEM_AGENDA,
                ClienteLeitura.fixo(cookie), Collections.singleton(HOST_CONTAS), true);
        FILA.execute(() -> {
            ClienteLeitura.Leitura leitura = leitor.ler("/eventos");
            // The cookie is re-read after the network call so that a sign-out or account switch
            // during the read is detected before anything is written.
            String cookieAtual = cookieDoContas();
            synchronized (TRAVA) {
                conferirSessao(aplicacao, cookieAtual);
                // A stale generation or a lock that came on mid-read discards the result without
                // touching the cache.
                if (!sessao.aceita(geracao) || Biometria.ligada(aplicacao)) return;
                if (leitura.estado == ClienteLeitura.Estado.SEM_SESSAO) {
                    limpar(aplicacao);
                    return;
                }
                // Any other failure keeps the last snapshot.
                if (leitura.estado != ClienteLeitura.Estado.OK) return;
                try {
                    long agora = System.currentTimeMillis();
                    // The body is parsed into events and turned into items for the current time
                    // and local offset, then written as an unlocked snapshot.
                    gravar(aplicacao, RegrasWidget.serializar(agora, false,
                            RegrasWidget.itensDaAgenda(RegrasWidget.eventosDe(Json.ler(leitura.corpo)), agora,
                                    deslocamentoMin()), false, new ArrayList<>()));
                    // The timestamp is stored only after a successful write, so a failed or
                    // malformed read does not start the throttle window.
                    prefs(aplicacao).edit().putLong(CHAVE_ULTIMA, agora).apply();
                } catch (IllegalArgumentException ignored) {
                    // A malformed body keeps the last good snapshot.
                }
            }
        });
    }

    /** Marks the session as ending and wipes the cache: nothing may render once the user has
     *  pressed sign out. */
    static void iniciarSaida(Context context) {
        Context aplicacao = context.getApplicationContext();
        synchronized (TRAVA) {
            if (sessao == null) sessao = new SessaoWidget(prefs(aplicacao).getString(CHAVE_SESSAO, null));
            sessao.iniciarSaida();
            // clear() also removes the stored session identity, so later checks start from the
            // ending session held in memory.
            prefs(aplicacao).edit().clear().apply();
            WidgetBase.atualizarTodos(aplicacao);
        }
    }

    static void limpar(Context context) {
        Context aplicacao = context.getApplicationContext();
        synchronized (TRAVA) {
            // The stored identity is not read here because it is about to be wiped.
            if (sessao == null) sessao = new SessaoWidget(null);
            sessao.limpar();
            prefs(aplicacao).edit().clear().apply();
            WidgetBase.atualizarTodos(aplicacao);
        }
    }

    /**
     * The biometric preference changed. Invalidates any in-flight fetch; turning it on writes
     * the locked snapshot, turning it off forgets when the cache was last refreshed so the next
     * refresh is not held back by the throttle.
     */
    static void aoMudarBloqueio(Context context, boolean bloqueado) {
        Context aplicacao = context.getApplicationContext();
        synchronized (TRAVA) {
            if (sessao == null) sessao = new SessaoWidget(prefs(aplicacao).getString(CHAVE_SESSAO, null));
            sessao.invalidar();
            if (bloqueado) gravarBloqueado(aplicacao);
            else prefs(aplicacao).edit().remove(CHAVE_ULTIMA).apply();
        }
    }

    /** Callers hold TRAVA. */
    private static void gravarBloqueado(Context context) {
        // The locked snapshot carries no items, so nothing from the agenda is visible while
        // biometrics are on.
        gravar(context, RegrasWidget.serializar(System.currentTimeMillis(), true,
                Collections.emptyList(), false, Collections.emptyList()));
    }

    private static void gravar(Context context, String json) {
        // apply() updates the in-memory preferences at once, so the redraw that follows already
        // sees the new snapshot.
        prefs(context).edit().putString(CHAVE_DADOS, json).apply();
        WidgetBase.atualizarTodos(context);
    }
}
