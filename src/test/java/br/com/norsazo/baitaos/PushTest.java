/*
 * Robolectric tests of push registration against a ServidorLocal started fresh for each test. Each
 * test signs a user in through Apoio and drives MainActivity, Push and the WebView client the
 * activity installs. It then reads the registrations and read marks straight off the server.
 * Background work is awaited with Apoio.esperar, and things that must not happen are checked after
 * a fixed pause.
 */
package br.com.norsazo.baitaos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import servidor.ServidorLocal;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServidorLocal servidor;

    @Before
    public void iniciar() throws Exception {
        servidor = Apoio.servidor();
        Apoio.pushPara(servidor);
        // Gives the shadow a current WebView package with version name 120.0, so code that asks
        // which WebView is installed has a package to read.
        PackageInfo webView = new PackageInfo();
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /**
     * Builds a main-frame, user-gesture, non-redirect request with no headers, so the client's
     * shouldInterceptRequest judges it by method and URL alone.
     */
    static WebResourceRequest pedido(String metodo, String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return metodo; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void signedInUserIsRegisteredMarkedReadAndUndoneOnSignOut() throws Exception {
        Apoio.entrar(servidor, "ana");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity atividade = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the activity has registered a token for ana and marked her notices read,
        // both in the background after the grant above.
        Apoio.esperar(() -> servidor.aparelhos().containsValue("ana") && servidor.lidosEm("ana") != null);

        PoliticaWebViewClient cliente = (PoliticaWebViewClient) shadowOf(atividade.getBridge().getWebView()).getWebViewClient();
        // A GET to the sign-out address must leave the registration alone; only the POST that
        // follows counts as signing out.
        cliente.shouldInterceptRequest(atividade.getBridge().getWebView(), pedido("GET", Push.CONTAS + "/sair"));
        assertFalse(servidor.aparelhos().isEmpty());
        cliente.shouldInterceptRequest(atividade.getBridge().getWebView(), pedido("POST", Push.CONTAS + "/sair"));
        // Checked with no wait, so the client must remove the registration on the server before
        // shouldInterceptRequest returns.
        assertTrue(servidor.aparelhos().isEmpty());
    }

    @Test
    public void permissionIsAskedOnceAndNothingRegistersWithoutIt() throws Exception {
        Apoio.entrar(servidor, "ana");
        MainActivity atividade = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the permission not granted, the first launch asks for POST_NOTIFICATIONS and
        // records that it did.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(atividade).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(Push.jaPediuPermissao(app));

        MainActivity outra = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second launch asks nothing, because the record from the first launch persists.
        assertNull(shadowOf(outra).getLastRequestedPermission());
        // The pause gives any registration the activity might start time to reach the server
        // before the check that none did.
        Thread.sleep(300);
        assertTrue(servidor.aparelhos().isEmpty());
    }

    @Test
    public void signOutRequestAndSessionCookieRules() {
        String contas = Push.CONTAS;
        // Method case does not matter, and a query string or trailing slash after /sair still
        // counts.
        assertTrue(Aparelho.ehSaida("post", contas + "/sair?x=1", contas));
        assertTrue(Aparelho.ehSaida("POST", contas + "/sair/", contas));
        // Refused: a longer last segment, another host, another host with the accounts name before
        // an at sign, the http form and an address that does not parse.
        assertFalse(Aparelho.ehSaida("POST", contas + "/sairx", contas));
        assertFalse(Aparelho.ehSaida("POST", "https://outro.example/sair", contas));
        assertFalse(Aparelho.ehSaida("POST", "https://contas.produto.example@outro.example/sair", contas));
        assertFalse(Aparelho.ehSaida("POST", "http://contas.produto.example/sair", contas));
        assertFalse(Aparelho.ehSaida("POST", "::", contas));

        // Takes the value of the cookie named exactly sessao from a semicolon list; a name that
        // only ends in sessao, an empty value or a null header give null.
        assertEquals("abc", Aparelho.sessao("tema=x; sessao=abc; y=1"));
        assertNull(Aparelho.sessao("minhasessao=abc"));
        assertNull(Aparelho.sessao("sessao="));
        assertNull(Aparelho.sessao(null));
    }

    @Test
    public void registrationFollowsTheSession() throws Exception {
        Apoio.entrar(servidor, "ana");
        Push.token(app, "t1");
        Apoio.esperar(() -> "ana".equals(servidor.aparelhos().get("t1")));
        // sair deletes the registration before returning, as the immediate check shows.
        Push.sair(app);
        assertTrue(servidor.aparelhos().isEmpty());

        // A new token still registers after sign-out; this only checks that t2 is present, not
        // whose it is.
        Push.token(app, "t2");
        Apoio.esperar(() -> servidor.aparelhos().containsKey("t2"));
        // Sending the same token under bia moves t2 to her, because the server keys registrations
        // by token; size 1 shows t1 did not come back.
        Apoio.entrar(servidor, "bia");
        Push.token(app, "t2");
        Apoio.esperar(() -> "bia".equals(servidor.aparelhos().get("t2")));
        assertEquals(1, servidor.aparelhos().size());
    }
}
