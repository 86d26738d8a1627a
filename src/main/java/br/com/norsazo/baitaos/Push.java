/*
 * Keeps one `Aparelho` per process, built on first use with the Central and app origins, WebView
 * cookies as the session source, and the "baitaos_push" preferences as storage. Token sync,
 * marking notices as read, and deferred sign-out go through a single-thread executor, so they run
 * one at a time in submission order, off the main thread. `sair` itself runs on the caller's
 * thread. The same preferences file also records whether the notification permission was asked.
 */
package br.com.norsazo.baitaos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * O ponto por onde o push fala com o {@link Aparelho} do app, montado uma vez só.
 * <p>O estado do registro fica no SharedPreferences "baitaos_push"; o trabalho de rede roda numa
 * fila de uma thread.
 */
final class Push {

    static final String ORIGEM = "https://app.produto.example";
    static final String CONTAS = "https://contas.produto.example";

    private static final String PREFS = "baitaos_push";
    private static Aparelho unico;

    private Push() {
    }

    /**
     * Synchronized, so concurrent first calls from the executor and from WebView request threads
     * build a single instance. The application context keeps it from holding an Activity.
     */
    private static synchronized Aparelho aparelho(Context contexto) {
        if (unico == null) {
            SharedPreferences prefs = contexto.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            unico = new Aparelho(CONTAS, ORIGEM, "android", null, "1.0.0",
                    url -> CookieManager.getInstance().getCookie(url),
                    new Aparelho.Estado() {
                        @Override
                        public String ler(String chave) {
                            return prefs.getString(chave, null);
                        }

                        @Override
                        public void gravar(String chave, String valor) {
                            // A null value deletes the key instead of storing null. `apply` writes
                            // asynchronously.
                            if (valor == null) {
                                prefs.edit().remove(chave).apply();
                            } else {
                                prefs.edit().putString(chave, valor).apply();
                            }
                        }
                    },
                    true);
        }
        return unico;
    }

    /** Token novo: sincroniza o registro na fila, fora da main thread. */
    static void token(Context contexto, String token) {
        final Context app = contexto.getApplicationContext();
        // Because the executor has one thread, two tokens arriving close together are synchronized
        // in arrival order.
        FILA.execute(() -> aparelho(app).sincronizar(token));
    }

    private static final ExecutorService FILA =
            Executors.newSingleThreadExecutor();

    /**
     * Vai buscar o token do Firebase e registra. Só roda com a permissão de notificação concedida;
     * silencioso sem Firebase.
     */
    static void sincronizar(Context contexto) {
        // Without notification permission, no token is fetched.
        if (!Notificacoes.permissaoConcedida(contexto)) return;
        // Contexto da aplicação: o callback pode chegar depois que a Activity morreu.
        final Context app = contexto.getApplicationContext();
        try {
            // `FirebaseMessaging.getInstance` throws `IllegalStateException` when no default
            // Firebase app exists. Only success is listened for, so a failed token fetch does
            // nothing.
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(t -> token(app, t));
        } catch (IllegalStateException semFirebase) {
            // Firebase não inicializado: registro por este caminho não existe.
        }
    }

    /** Sair: desfaz o registro deste aparelho. */
    static void sair(Context contexto) {
        // Not queued: it runs on the calling thread, for example a WebView request thread via
        // `antesDoPedido`.
        aparelho(contexto.getApplicationContext()).sair();
    }

    /**
     * O sair para quem precisa esperar: o registro é desfeito na fila e só DEPOIS o callback corre,
     * na main thread.
     */
    static void sairDepois(Context contexto, Runnable depois) {
        final Context app = contexto.getApplicationContext();
        // The sign-out waits behind any sync already queued. `depois` is posted to the main looper
        // only after `sair` returns.
        FILA.execute(() -> {
            sair(app);
            new Handler(Looper.getMainLooper()).post(depois);
        });
    }

    /** Marca os avisos como lidos, na fila e não na main thread. */
    static void lidos(Context contexto) {
        final Context app = contexto.getApplicationContext();
        FILA.execute(() -> aparelho(app).lidos());
    }

    /** Há cookie de sessão da Central de contas? */
    static boolean temSessao() {
        // The check is on the Central's cookie header: a session exists when `Aparelho.sessao`
        // finds a value in it.
        return Aparelho.sessao(CookieManager.getInstance().getCookie(CONTAS)) != null;
    }

    /** A permissão de notificação já foi pedida alguma vez? */
    static boolean jaPediuPermissao(Context contexto) {
        // False until `marcarPermissaoPedida` has stored true.
        return contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(PERMISSAO_PEDIDA, false);
    }

    static void marcarPermissaoPedida(Context contexto) {
        contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(PERMISSAO_PEDIDA, true).apply();
    }

    private static final String PERMISSAO_PEDIDA = "permissao_pedida";
}
