/*
 * Robolectric tests of MainActivity against a local server started fresh for each test, with the
 * push registration pointed at it and a WebView version set before any activity opens. They cover
 * the navigation policy, routes from intents, the old-WebView screen, checks on shared files, the
 * biometric lock over the app and widgets, and signing out from the lock. Each activity comes from
 * abrir, which runs the lifecycle through resume. The helpers read the shown screen from the
 * content view and find buttons by their label.
 */
package br.com.norsazo.baitaos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import servidor.ServidorLocal;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServidorLocal servidor;

    @Before
    public void iniciar() throws Exception {
        // Apoio.servidor asks for port 0, so each test gets a free port.
        servidor = Apoio.servidor();
        // Gives Push a fresh in-memory Estado, so a registration from one test does not carry into
        // the next.
        Apoio.pushPara(servidor);
        // A version that lets load open the bridge directly, with no update screen.
        webView("120.0.6099.230");
    }

    @After
    public void parar() {
        // Stops the server after each test, so no server is left running for the next one.
        servidor.parar();
    }

    /**
     * Only versionName is set, which is what the compatibility check in these tests depends on.
     */
    private static void webView(String versao) {
        PackageInfo pacote = new PackageInfo();
        pacote.versionName = versao;
        ShadowWebView.setCurrentWebViewPackage(pacote);
    }

    /**
     * setup runs the lifecycle through resume, so load and onResume both run before the test goes
     * on.
     */
    private static MainActivity abrir(Intent intencao) {
        return Robolectric.buildActivity(MainActivity.class, intencao).setup().get();
    }

    private static View conteudo(MainActivity atividade) {
        // The first child of the content view is whatever setContentView last set: the WebView,
        // the lock screen or the old-WebView screen.
        return ((ViewGroup) atividade.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Depth-first search for a button whose text matches exactly. Returns null when there is none.
     */
    private static Button botao(View raiz, String rotulo) {
        if (raiz instanceof Button && ((Button) raiz).getText().toString().equals(rotulo)) return (Button) raiz;
        if (raiz instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) raiz).getChildCount(); i++) {
                Button achado = botao(((ViewGroup) raiz).getChildAt(i), rotulo);
                if (achado != null) return achado;
            }
        }
        return null;
    }

    @Test
    public void startLoadsServerUrlBehindTheNavigationPolicy() {
        MainActivity atividade = abrir(new Intent(Intent.ACTION_MAIN));
        WebView webView = atividade.getBridge().getWebView();
        assertEquals("https://app.produto.example", shadowOf(webView).getLastLoadedUrl());
        assertTrue(conteudo(atividade) instanceof WebView);
        // Checks that instalarNoServiceWorker left a client in SombraServiceWorker.
        assertNotNull(SombraServiceWorker.cliente);

        PoliticaWebViewClient cliente = (PoliticaWebViewClient) shadowOf(webView).getWebViewClient();
        // false means the WebView loads the URL itself. That happens for a route on the app's own
        // origin.
        assertFalse(cliente.shouldOverrideUrlLoading(webView, "https://app.produto.example/#/inicio"));
        // A page on another host is not loaded. It goes out as an ACTION_VIEW intent instead.
        assertTrue(cliente.shouldOverrideUrlLoading(webView, "https://outro.example/pagina"));
        Intent fora = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fora.getAction());
        assertEquals("https://outro.example/pagina", fora.getDataString());
        // A javascript: URL is blocked, and no intent is started.
        assertTrue(cliente.shouldOverrideUrlLoading(webView, "javascript:alert(1)"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The sign-in page is loaded in the WebView with volta set to the app origin, URL-encoded.
        assertTrue(cliente.shouldOverrideUrlLoading(webView, "https://contas.produto.example/entrar"));
        assertEquals("https://contas.produto.example/entrar?volta=https%3A%2F%2Fapp.produto.example",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void routeOfTheIntentOpensAtStartAndLater() {
        MainActivity atividade = abrir(new Intent(Intent.ACTION_MAIN).putExtra("rota", "/#/agenda"));
        WebView webView = atividade.getBridge().getWebView();
        assertEquals("https://app.produto.example/#/agenda", shadowOf(webView).getLastLoadedUrl());

        // A scheme-relative "//mal.example/x" is rejected, so the page stays on /#/agenda.
        atividade.onNewIntent(new Intent(Intent.ACTION_MAIN).putExtra("rota", "//mal.example/x"));
        assertEquals("https://app.produto.example/#/agenda", shadowOf(webView).getLastLoadedUrl());
        atividade.onNewIntent(new Intent(Intent.ACTION_MAIN).putExtra("rota", RegrasWidget.ROTA_CENTRAL));
        assertEquals("https://app.produto.example" + RegrasWidget.ROTA_CENTRAL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void oldWebViewShowsUpdateScreenAndUnknownOneMayTryAnyway() {
        // Version 84 is treated as old: there is no bridge, only "Sair" is offered, and there is
        // no try-anyway button.
        webView("84.0.4147.125");
        MainActivity antiga = abrir(new Intent(Intent.ACTION_MAIN));
        assertNull(antiga.getBridge());
        assertNotNull(botao(conteudo(antiga), "Sair"));
        assertNull(botao(conteudo(antiga), "Tentar abrir mesmo assim"));

        // An unreadable version offers "try anyway", and pressing it opens the bridge as a normal
        // start would.
        webView("desconhecida");
        MainActivity incerta = abrir(new Intent(Intent.ACTION_MAIN));
        botao(conteudo(incerta), "Tentar abrir mesmo assim").performClick();
        assertEquals("https://app.produto.example", shadowOf(incerta.getBridge().getWebView()).getLastLoadedUrl());
    }

    private Intent compartilhar(String caminho, byte[] dados) {
        Uri uri = Uri.parse("content://br.com.norsazo.teste/" + caminho);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(dados));
        return new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, uri);
    }

    @Test
    public void sharedFileIsCheckedBeforeGoingToThePage() {
        MainActivity atividade = abrir(compartilhar("relatorio.pdf", "%PDF-1.4 teste".getBytes()));
        String evento = shadowOf(atividade.getBridge().getWebView()).getLastEvaluatedJavascript();
        // The event carries the name together with the MIME type and folder that RegrasArquivo
        // gave the PDF.
        assertTrue(evento, evento.contains("\"nome\":\"relatorio.pdf\",\"mime\":\"application/pdf\",\"pasta\":\"documentos\""));

        // An empty file shows the error toast. The last evaluated script is unchanged, so no
        // second event reached the page.
        atividade.onNewIntent(compartilhar("vazio.txt", new byte[0]));
        assertEquals("O arquivo está vazio.", ShadowToast.getTextOfLatestToast());
        assertEquals(evento, shadowOf(atividade.getBridge().getWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void biometricLockHoldsAppAndWidgetsUntilUnlocked() throws Exception {
        ShadowAppWidgetManager tela = shadowOf(AppWidgetManager.getInstance(app));
        int agenda = tela.createWidget(WidgetAgenda.class, R.layout.widget_lista);
        Apoio.entrar(servidor, "ana");
        Widgets.atualizar(app, servidor.url(), false);
        // The widget fills asynchronously, so the test polls until its first line shows.
        Apoio.esperar(() -> tela.getViewFor(agenda).findViewById(R.id.widget_l1).getVisibility() == View.VISIBLE);
        // Turning the lock on switches the widget at once to the locked look: the plain title,
        // with the line hidden.
        Biometria.definir(app, true);
        assertEquals("BaitaOS", ((TextView) tela.getViewFor(agenda).findViewById(R.id.widget_titulo)).getText().toString());
        assertEquals(View.GONE, tela.getViewFor(agenda).findViewById(R.id.widget_l1).getVisibility());

        MainActivity atividade = abrir(new Intent(Intent.ACTION_MAIN));
        // With the lock on, the lock screen covers the page from the start.
        assertFalse(conteudo(atividade) instanceof WebView);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // The success callback runs on the main executor, so the looper must be idled before the
        // WebView is back.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(conteudo(atividade) instanceof WebView);

        ((MainActivity.Ajustes) shadowOf(atividade.getBridge().getWebView()).getJavascriptInterface("BaitaOS")).biometria(false);
        // After the page turns the lock off through window.BaitaOS, a refresh shows the data
        // again.
        Widgets.atualizar(app, servidor.url(), false);
        Apoio.esperar(() -> tela.getViewFor(agenda).findViewById(R.id.widget_l1).getVisibility() == View.VISIBLE);
    }

    @Test
    public void accountButtonOnTheLockSignsOut() throws Exception {
        Apoio.entrar(servidor, "ana");
        // Handing Push the token "t1" starts a registration, which the test waits to see on the
        // server.
        Push.token(app, "t1");
        Apoio.esperar(() -> !servidor.aparelhos().isEmpty());
        Widgets.atualizar(app, servidor.url(), false);
        Apoio.esperar(() -> Widgets.prefs(app).getString(Widgets.CHAVE_DADOS, null) != null);
        Biometria.definir(app, true);

        MainActivity atividade = abrir(new Intent(Intent.ACTION_MAIN));
        // Presses the account button on the lock screen, not the unlock button.
        botao(conteudo(atividade), app.getString(R.string.bloqueio_conta)).performClick();
        // Sign-out runs asynchronously. Each poll idles the main looper so the callback given to
        // Push.sairDepois can run, until the device is gone from the server and the WebView is
        // back.
        Apoio.esperar(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return servidor.aparelhos().isEmpty() && conteudo(atividade) instanceof WebView;
        });
        // Widgets.limpar has removed the stored widget data.
        assertNull(Widgets.prefs(app).getString(Widgets.CHAVE_DADOS, null));
    }
}
