/*
 * Robolectric tests of the two home-screen widgets, Agenda and Central, fed by a fresh
 * ServidorLocal. Setup places one of each on a shadow AppWidgetManager with the same list layout.
 * The tests call Widgets to refresh, then read the drawn views and the data Widgets keeps in its
 * preferences, waiting with Apoio.esperar because refreshes run in the background. The last test
 * drives ClienteLeitura directly, against the server and a small redirecting server, to see how it
 * tells a missing session from other failures.
 */
package br.com.norsazo.baitaos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import servidor.ServidorLocal;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServidorLocal servidor;
    private ShadowAppWidgetManager tela;
    private int agenda;
    private int central;

    @Before
    public void iniciar() throws Exception {
        servidor = Apoio.servidor();
        tela = shadowOf(AppWidgetManager.getInstance(app));
        // Both widgets use widget_lista, so the same view ids are read from either; the returned
        // widget ids pick which one.
        agenda = tela.createWidget(WidgetAgenda.class, R.layout.widget_lista);
        central = tela.createWidget(WidgetCentral.class, R.layout.widget_lista);
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /**
     * Gives a view's text only while it is VISIBLE and null when hidden, so null means the row or
     * notice is not shown, not that it is empty.
     */
    private String texto(int widget, int id) {
        TextView view = tela.getViewFor(widget).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * True once a refresh has stored data under CHAVE_DADOS; used to see that a fetch landed or
     * that the data was wiped.
     */
    private boolean temDados() {
        return Widgets.prefs(app).getString(Widgets.CHAVE_DADOS, null) != null;
    }

    @Test
    public void signedInRefreshDrawsAgendaRowsAndTapOpensRoute() throws Exception {
        Apoio.entrar(servidor, "ana");
        Widgets.conferir(app);
        // Unforced refresh of the server address with a trailing slash, which still yields the
        // agenda rows checked below.
        Widgets.atualizar(app, servidor.url() + "/", false);
        String emBreve = app.getString(R.string.widget_em_breve);
        // Waits for both widgets at once: the Agenda's first row and the Central's coming-soon
        // notice.
        Apoio.esperar(() -> texto(agenda, R.id.widget_l1) != null && emBreve.equals(texto(central, R.id.widget_aviso)));

        assertEquals("Agenda", texto(agenda, R.id.widget_titulo));
        // With events to show, the Agenda hides its notice; the row text comes from the events
        // file the server reads.
        assertNull(texto(agenda, R.id.widget_aviso));
        assertTrue(texto(agenda, R.id.widget_l1).contains("Reunião diária"));

        // Tapping the Central widget's root opens MainActivity with the Central route in the rota
        // extra.
        tela.getViewFor(central).findViewById(R.id.widget_raiz).performClick();
        Intent aberta = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), aberta.getComponent().getClassName());
        assertEquals(RegrasWidget.ROTA_CENTRAL, aberta.getStringExtra("rota"));
    }

    @Test
    public void refreshIsThrottledUnlessForced() throws Exception {
        Apoio.entrar(servidor, "ana");
        Widgets.atualizar(app, servidor.url(), false);
        Apoio.esperar(this::temDados);
        String primeiro = Widgets.prefs(app).getString(Widgets.CHAVE_DADOS, null);
        Thread.sleep(5);

        Widgets.atualizar(app, servidor.url(), false);
        Thread.sleep(300);
        // A second unforced refresh right after the first leaves the stored data unchanged; the
        // 300 ms pause gives a refresh that was not throttled time to land.
        assertEquals(primeiro, Widgets.prefs(app).getString(Widgets.CHAVE_DADOS, null));

        Widgets.atualizar(app, servidor.url(), true);
        // A forced refresh replaces the stored value although the events file is the same, so the
        // stored value holds more than the events; the 5 ms pause above keeps this fetch later
        // than the first.
        Apoio.esperar(() -> !primeiro.equals(Widgets.prefs(app).getString(Widgets.CHAVE_DADOS, null)));
    }

    @Test
    public void sessionTheServerRefusesClearsTheWidgets() throws Exception {
        Apoio.entrar(servidor, "ana");
        Widgets.atualizar(app, servidor.url(), false);
        Apoio.esperar(this::temDados);

        // Swaps the session cookie for one the server never issued, so the forced refresh gets
        // 401.
        android.webkit.CookieManager.getInstance().setCookie(Push.CONTAS, "sessao=vencida");
        Widgets.atualizar(app, servidor.url(), true);
        // A refused session wipes the stored data and turns the Agenda into the sign-in notice.
        Apoio.esperar(() -> !temDados() && app.getString(R.string.widget_entrar).equals(texto(agenda, R.id.widget_aviso)));
    }

    @Test
    public void clientTellsMissingSessionFromFailure() throws Exception {
        // With no cookie, the client reports SEM_SESSAO for /eventos rather than FALHA.
        ClienteLeitura semCookie = new ClienteLeitura(servidor.url() + "/agenda-api", "/config",
                Widgets.ORIGEM_AGENDA, ClienteLeitura.fixo(null), Collections.singleton("contas.produto.example"), true);
        assertEquals(ClienteLeitura.Estado.SEM_SESSAO, semCookie.ler("/eventos").estado);

        String sessao = "sessao=" + servidor.entrar("ana");
        ClienteLeitura leitor = new ClienteLeitura(servidor.url() + "/agenda-api", "/config",
                Widgets.ORIGEM_AGENDA, ClienteLeitura.fixo(sessao), Collections.singleton("contas.produto.example"), true);
        // With a valid session, a 404 path is FALHA while /eventos is OK, so only a missing or
        // refused session gives SEM_SESSAO.
        assertEquals(ClienteLeitura.Estado.FALHA, leitor.ler("/nada").estado);
        assertEquals(ClienteLeitura.Estado.OK, leitor.ler("/eventos").estado);

        // A second server on a free port answers every path with a bodiless 302: /entrar points at
        // the accounts host in the set given to the client, and any other path points at another
        // host.
        com.sun.net.httpserver.HttpServer desvio = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        desvio.createContext("/", troca -> {
            troca.getResponseHeaders().set("Location", troca.getRequestURI().getPath().equals("/entrar")
                    ? "https://contas.produto.example/entrar" : "https://outro.example/");
            troca.sendResponseHeaders(302, -1);
            troca.close();
        });
        desvio.start();
        String base = "http://127.0.0.1:" + desvio.getAddress().getPort();
        ClienteLeitura desviado = new ClienteLeitura(base, "/config", Widgets.ORIGEM_AGENDA,
                ClienteLeitura.fixo(sessao), Collections.singleton("contas.produto.example"), true);
        // A redirect to the listed accounts host reads as a lost session; a redirect elsewhere is
        // a plain failure.
        assertEquals(ClienteLeitura.Estado.SEM_SESSAO, desviado.ler("/entrar").estado);
        assertEquals(ClienteLeitura.Estado.FALHA, desviado.ler("/outro").estado);
        desvio.stop(0);
    }
}
