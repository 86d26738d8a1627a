/*
 * The start (see README): Robolectric is the host. It starts the stand-in server from stubs/ on
 * port 443 with the key in target/, signs a user in as the accounts page would, puts both widgets
 * on the home screen, gives the device a current WebView and the notification permission, then
 * creates MainActivity and prints what the app shows.
 */
package br.com.norsazo.baitaos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowWebView;

import servidor.ServidorLocal;

/**
 * Robolectric supplies the Android framework, so the real app classes run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {
    @Test
    public void iniciar() throws Exception {
        // Push is not repointed with Apoio.pushPara here. The server therefore listens with TLS on
        // port 443, using the PKCS#12 key store in target/ and the password given.
        ServidorLocal servidor = ServidorLocal.iniciarTls(443, Paths.get("stubs/servidor/eventos.json"),
                Paths.get("target/iniciar/chaves.p12"), "baitaos".toCharArray());
        Application app = RuntimeEnvironment.getApplication();
        // The user comes from the "usuario" property and defaults to "ana". The cookie is set on
        // Push.CONTAS, where the app reads it.
        CookieManager.getInstance().setCookie(Push.CONTAS, "sessao=" + servidor.entrar(System.getProperty("usuario", "ana")));
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        // The "webview" property can set another version. The default is the one MainActivityTest
        // uses for a normal start.
        webView.versionName = System.getProperty("webview", "120.0.6099.230");
        ShadowWebView.setCurrentWebViewPackage(webView);
        // With the permission already granted, avisos syncs the registration instead of asking for
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAppWidgetManager inicio = shadowOf(AppWidgetManager.getInstance(app));
        // Both widgets use the widget_lista layout. Their ids are kept so their views can be
        // printed afterwards.
        int agenda = inicio.createWidget(WidgetAgenda.class, R.layout.widget_lista);
        int central = inicio.createWidget(WidgetCentral.class, R.layout.widget_lista);

        Intent intencao = new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN);
        // An optional route from the "rota" property becomes the intent extra that MainActivity
        // opens.
        if (System.getProperty("rota") != null) intencao.putExtra("rota", System.getProperty("rota"));
        // setup runs the lifecycle through resume, so both load and onResume run.
        MainActivity atividade = Robolectric.buildActivity(MainActivity.class, intencao).setup().get();
        // Polls up to 50 times at 100 ms, about 5 s, until the server has a device and widget data
        // is stored. It goes on even if neither shows up.
        for (int i = 0; i < 50 && (servidor.aparelhos().isEmpty() || Widgets.prefs(app).getString(Widgets.CHAVE_DADOS, null) == null); i++) Thread.sleep(100);
        // Runs the work posted to the main thread, so widget and screen updates land before
        // anything is printed.
        shadowOf(Looper.getMainLooper()).idle();

        // Prints the class of the screen shown: the WebView, the lock screen or the old-WebView
        // screen. The last loaded URL is added only when the bridge exists.
        System.out.println("Tela: " + ((ViewGroup) atividade.findViewById(android.R.id.content)).getChildAt(0).getClass().getSimpleName()
                + (atividade.getBridge() == null ? "" : ", carregou " + shadowOf(atividade.getBridge().getWebView()).getLastLoadedUrl()));
        System.out.println("Widget agenda: " + textos(inicio.getViewFor(agenda)));
        System.out.println("Widget central: " + textos(inicio.getViewFor(central)));
        System.out.println("Aparelhos registrados: " + servidor.aparelhos());
        servidor.parar();
    }

    /**
     * Walks the tree depth first and puts each visible TextView's text in brackets. A title
     * "BaitaOS" next to a GONE line gives "[BaitaOS]".
     */
    private static String textos(View view) {
        if (view instanceof TextView) return view.getVisibility() == View.VISIBLE ? "[" + ((TextView) view).getText() + "]" : "";
        StringBuilder saida = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) saida.append(textos(((ViewGroup) view).getChildAt(i)));
        }
        return saida.toString();
    }
}
