/*
 * Puts `PoliticaNavegacao` in front of Capacitor's WebView client, so every navigation is
 * classified before the bridge sees it. Browser-bound URLs leave through an `ACTION_VIEW` intent,
 * and blocked ones are consumed. The Central sign-in page is reloaded with a return address, and
 * other home URLs fall to `super`. Page requests, and service-worker requests when enabled, pass
 * through `antesDoPedido` so a sign-out also undoes the push registration. Each finished page
 * refreshes the `MainActivity` notices.
 */
package br.com.norsazo.baitaos;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * O {@link BridgeWebViewClient} acrescido da regra de navegação de {@link PoliticaNavegacao}.
 *
 * <p>O que a política manda para o navegador abre fora do app; o que ela bloqueia fica parado. Nos
 * hosts de casa, a tela de entrada é recarregada com o destino de volta, e o resto fica com o
 * {@code super}.
 */
public class PoliticaWebViewClient extends BridgeWebViewClient {

    /**
     * Source of config, context, activity, server URL and local server for every hook below.
     */
    private final Bridge bridge;

    public PoliticaWebViewClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    /** Allowlist do capacitor.config.json, mais o host do próprio produto. */
    private String[] origens() {
        // Rebuilt on each call. For example, two allowNavigation entries give an array of three,
        // with the configured hostname last.
        String[] allowNavigation = bridge.getConfig().getAllowNavigation();
        String[] todas = new String[allowNavigation.length + 1];
        System.arraycopy(allowNavigation, 0, todas, 0, allowNavigation.length);
        todas[allowNavigation.length] = bridge.getConfig().getHostname();
        return todas;
    }

    /**
     * Manda para onde a política manda. Devolve false só quando a URL é de casa e não é a tela de
     * entrada, para o {@code super} decidir.
     */
    private boolean tratar(WebView view, String url) {
        switch (PoliticaNavegacao.destino(url, origens())) {
            case CARREGAR:
                // If the rewritten URL comes back through here, its `volta` parameter makes
                // `entradaComVolta` return null, so it is not rewritten again.
                String comVolta = PoliticaNavegacao.entradaComVolta(url, bridge.getServerUrl());
                if (comVolta == null) return false;
                view.loadUrl(comVolta);
                return true;

            case NAVEGADOR:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // With `CATEGORY_BROWSABLE`, only activities that declare they can be opened
                    // from a link may receive the intent.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    bridge.getContext().startActivity(intent);
                } catch (ActivityNotFoundException ignorado) {
                    // Sem app que abra a URL: o link fica quieto.
                }
                // The WebView never loads a browser-bound URL itself, even when no app took it.
                return true;

            default:
                // `BLOQUEAR`: the navigation is consumed and nothing loads.
                return true;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // `super` runs only when `tratar` returned false, that is, for a home URL that is not the
        // sign-in page.
        return tratar(view, request.getUrl().toString()) || super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The older String overload, routed the same way.
        return tratar(view, url) || super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Se o pedido é a saída da conta na Central ({@link Aparelho#ehSaida}), desfaz também o registro
     * do push neste aparelho.
     */
    static void antesDoPedido(Bridge bridge, WebResourceRequest request) {
        // Runs on whichever thread delivers the request. `Push.sair` is called directly, before
        // the request goes on.
        if (Aparelho.ehSaida(request.getMethod(), request.getUrl().toString(), Push.CONTAS)) {
            Push.sair(bridge.getContext());
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The hook runs before delegating, so a sign-out is seen whatever `super` answers.
        antesDoPedido(bridge, request);
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Os pedidos de service worker não passam pelo client do WebView. Quando a config resolve esses
     * pedidos, instala o mesmo gancho no {@link android.webkit.ServiceWorkerClient} e entrega o pedido
     * ao servidor local.
     */
    static void instalarNoServiceWorker(Bridge bridge) {
        // When the config leaves service-worker requests unresolved, no `ServiceWorkerClient` is
        // set.
        if (!bridge.getConfig().isResolveServiceWorkerRequests()) return;
        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                antesDoPedido(bridge, request);
                // Answers straight from the bridge's local server, the same server that serves the
                // page requests.
                return bridge.getLocalServer().shouldInterceptRequest(request);
            }
        });
    }

    /** Ao fim de cada página, atualiza os avisos da {@link MainActivity}. */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // `instanceof` is false for a null or different activity, so the notices are refreshed
        // only on `MainActivity`.
        if (bridge.getActivity() instanceof MainActivity) {
            ((MainActivity) bridge.getActivity()).avisos(false);
        }
    }
}
