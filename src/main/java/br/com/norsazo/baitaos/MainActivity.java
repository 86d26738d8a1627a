/*
 * The app's one activity. load() checks the system WebView first and shows TelaWebViewAntiga when
 * it isn't confirmed compatible; otherwise, or on "try anyway", it opens the bridge with the
 * navigation policy, refreshes the widgets, opens the intent's route and a shared file, and puts
 * the lock screen in front when the biometric lock is on. avisos drives the notification
 * permission, the push sync and marking notices read.
 */
package br.com.norsazo.baitaos;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends BridgeActivity {
    private static final int PEDIDO_AVISOS = 1;

    private boolean travado;

    @Override
    protected void load() {
        PackageInfo provedor = TelaWebViewAntiga.provedor(this);
        RegrasWebView.Estado estado = TelaWebViewAntiga.estado(provedor);
        if (estado == RegrasWebView.Estado.COMPATIVEL) abrir();
        else setContentView(TelaWebViewAntiga.montar(this, provedor, estado, this::abrir));
    }

    private void abrir() {
        Widgets.conferir(this);
        super.load();
        bridge.setWebViewClient(new PoliticaWebViewClient(bridge));
        PoliticaWebViewClient.instalarNoServiceWorker(bridge);
        bridge.getWebView().addJavascriptInterface(new Ajustes(), "BaitaOS");
        Notificacoes.criarCanal(this);
        Widgets.atualizar(this, bridge.getServerUrl(), false);
        rota(getIntent());
        arquivo(getIntent());
        if (Biometria.ligada(this)) travar();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (bridge == null) return;
        rota(intent);
        arquivo(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bridge != null && !travado) avisos(true);
    }

    private void rota(Intent intent) {
        String destino = RotaNotificacao.destino(bridge.getServerUrl(), intent.getStringExtra("rota"));
        if (destino != null) bridge.getWebView().loadUrl(destino);
    }

    /** Asks the notification permission once and syncs the push registration of a signed-in user;
     *  with lidos, also marks the notices read. */
    void avisos(boolean lidos) {
        if (!Push.temSessao()) return;
        if (Notificacoes.permissaoConcedida(this)) {
            Push.sincronizar(this);
        } else if (!Push.jaPediuPermissao(this)) {
            Push.marcarPermissaoPedida(this);
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, PEDIDO_AVISOS);
        }
        if (lidos) Push.lidos(this);
    }

    @Override
    public void onRequestPermissionsResult(int pedido, String[] permissoes, int[] resultados) {
        super.onRequestPermissionsResult(pedido, permissoes, resultados);
        if (pedido == PEDIDO_AVISOS && resultados.length > 0
                && resultados[0] == PackageManager.PERMISSION_GRANTED) {
            Push.sincronizar(this);
        }
    }

    /** A file shared to the app goes to the page over the bridge, once RegrasArquivo accepts it. */
    private void arquivo(Intent intent) {
        if (!Intent.ACTION_SEND.equals(intent.getAction())) return;
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null || !"content".equals(uri.getScheme())) return;
        String nome = uri.getLastPathSegment();
        try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) nome = cursor.getString(0);
        }
        String tipo = getContentResolver().getType(uri);
        byte[] dados;
        try (InputStream entrada = getContentResolver().openInputStream(uri)) {
            // One byte past the limit is enough to know the file is too big.
            dados = entrada.readNBytes((int) RegrasArquivo.MAX_PONTE_BYTES + 1);
        } catch (IOException | RuntimeException ilegivel) {
            return;
        }
        RegrasArquivo.Resultado resultado = RegrasArquivo.validar(nome, dados.length,
                tipo != null ? tipo : intent.getType(), RegrasArquivo.MAX_PONTE_BYTES);
        if (!resultado.ok) {
            Toast.makeText(this, resultado.erro, Toast.LENGTH_LONG).show();
            return;
        }
        bridge.triggerWindowJSEvent("arquivoRecebido", "{\"nome\":" + Json.texto(resultado.nome)
                + ",\"mime\":" + Json.texto(resultado.mime) + ",\"pasta\":" + Json.texto(resultado.pasta)
                + ",\"base64\":" + Json.texto(Base64.encodeToString(dados, Base64.NO_WRAP)) + "}");
    }

    /** The lock screen in front of the page, until the biometric prompt succeeds. */
    private void travar() {
        travado = true;
        LinearLayout tela = new LinearLayout(this);
        tela.setOrientation(LinearLayout.VERTICAL);
        tela.setGravity(Gravity.CENTER);
        tela.setBackgroundColor(Color.parseColor("#1a1512"));
        TextView titulo = new TextView(this);
        titulo.setText(R.string.bloqueio_titulo);
        titulo.setTextColor(Color.WHITE);
        titulo.setTextSize(22);
        titulo.setGravity(Gravity.CENTER);
        tela.addView(titulo);
        tela.addView(botao(R.string.bloqueio_destravar, v -> pedirBiometria()));
        tela.addView(botao(R.string.bloqueio_conta, v -> sairDaConta()));
        setContentView(tela);
        pedirBiometria();
    }

    private Button botao(int rotulo, View.OnClickListener acao) {
        Button botao = new Button(this);
        botao.setText(rotulo);
        botao.setOnClickListener(acao);
        return botao;
    }

    private void pedirBiometria() {
        new BiometricPrompt.Builder(this)
                .setTitle(getString(R.string.biometria_titulo))
                .setDescription(getString(R.string.biometria_dica))
                .setNegativeButton(getString(R.string.cancelar), getMainExecutor(), (dialogo, qual) -> { })
                .build()
                .authenticate(new CancellationSignal(), getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult resultado) {
                        destravar();
                    }
                });
    }

    private void destravar() {
        travado = false;
        setContentView(bridge.getWebView());
        avisos(true);
    }

    /** Signs out as the page's own sign-out does: widgets first, then the push registration, then
     *  the session on the accounts server. */
    private void sairDaConta() {
        Widgets.iniciarSaida(this);
        Push.sairDepois(this, () -> {
            Widgets.limpar(this);
            travado = false;
            setContentView(bridge.getWebView());
            bridge.getWebView().postUrl(Push.CONTAS + "/sair", new byte[0]);
        });
    }

    /** What the page may set, as window.BaitaOS. */
    final class Ajustes {
        @JavascriptInterface
        public void biometria(boolean ligar) {
            Biometria.definir(MainActivity.this, ligar);
        }
    }
}
