/*
 * Builds the screen shown when the system WebView is too old or its version cannot be read.
 * provedor reads the current WebView package, and estado passes the SDK level and version name to
 * RegrasWebView.avaliar. intentLoja prepares a store link when something can open it. montar
 * assembles a scrolling column of texts and buttons: update through the store, "try anyway" only
 * when the version is unconfirmed, and exit.
 */
package br.com.norsazo.baitaos;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class TelaWebViewAntiga {
  private TelaWebViewAntiga() {}

  static PackageInfo provedor(Activity activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        // Available only from API 26. A runtime failure here is treated like an unknown provider
        // and returns null.
        return WebView.getCurrentWebViewPackage();
      } catch (RuntimeException error) {
        // Provedor ilegível: segue como desconhecido.
      }
    }
    return null;
  }

  static RegrasWebView.Estado estado(PackageInfo provedor) {
    String versao = provedor == null ? null : provedor.versionName;
    return RegrasWebView.avaliar(Build.VERSION.SDK_INT, versao);
  }

  static Intent intentLoja(Activity activity, PackageInfo provedor) {
    // Without a known provider package, the standard WebView package name is used for the store
    // page.
    String pacote =
        provedor != null && provedor.packageName != null
            ? provedor.packageName
            : RegrasWebView.PACOTE_PADRAO;
    Intent loja = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pacote));
    // Null when no app resolves the market: URI. montar then hides the update button and switches
    // the advice text.
    return loja.resolveActivity(activity.getPackageManager()) == null ? null : loja;
  }

  static View montar(
      Activity activity, PackageInfo provedor, RegrasWebView.Estado estado, Runnable tentarAberto) {
    // Only INCOMPATIVEL is mandatory; every other state gets the "could not verify" wording and
    // the try-anyway button.
    boolean obrigatorio = estado == RegrasWebView.Estado.INCOMPATIVEL;
    String versao = provedor == null ? null : provedor.versionName;
    LinearLayout conteudo = new LinearLayout(activity);
    conteudo.setOrientation(LinearLayout.VERTICAL);
    conteudo.setGravity(Gravity.CENTER_HORIZONTAL);
    // 24 dp converted to pixels through the display density.
    int padding = (int) (activity.getResources().getDisplayMetrics().density * 24);
    conteudo.setPadding(padding, padding, padding, padding);
    conteudo.addView(
        texto(
            activity,
            obrigatorio
                ? "Atualize o Android System WebView"
                : "Não foi possível verificar o WebView",
            22,
            true));
    conteudo.addView(
        texto(
            activity,
            obrigatorio
                ? "O BaitaOS precisa do Android System WebView 85 ou mais novo. Este aparelho tem a versão "
                    + versao
                    + "."
                : "Não conseguimos confirmar a versão do Android System WebView deste aparelho, e o BaitaOS precisa da versão 85 ou mais nova.",
            16,
            false));
    Intent loja = intentLoja(activity, provedor);
    if (loja != null) {
      conteudo.addView(
          botao(
              activity,
              "Atualizar o WebView",
              v -> {
                try {
                  activity.startActivity(loja);
                } catch (RuntimeException error) {
                  // If the store fails to start even though it resolved, the button is disabled so
                  // further taps do nothing.
                  v.setEnabled(false);
                }
              }));
    }
    conteudo.addView(
        texto(
            activity,
            loja != null
                ? "Se a atualização não aparecer, peça ao administrador do aparelho para liberar a atualização do Android System WebView."
                : "Este aparelho não tem uma loja de aplicativos disponível. Peça ao administrador do aparelho para instalar ou liberar a atualização do Android System WebView.",
            14,
            false));
    if (!obrigatorio) {
      conteudo.addView(botao(activity, "Tentar abrir mesmo assim", v -> tentarAberto.run()));
    }
    // finishAffinity closes this activity and the activities below it that share its affinity in
    // the task.
    conteudo.addView(botao(activity, "Sair", v -> activity.finishAffinity()));
    ScrollView rolagem = new ScrollView(activity);
    rolagem.setFillViewport(true);
    rolagem.setBackgroundColor(Color.parseColor("#1a1512"));
    // Replaces the gravity set above with full centering. Because fillViewport stretches the
    // column to the screen height, the content is also centered vertically.
    conteudo.setGravity(Gravity.CENTER);
    rolagem.addView(
        conteudo,
        new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return rolagem;
  }

  private static TextView texto(Activity activity, String conteudo, int tamanho, boolean negrito) {
    TextView view = new TextView(activity);
    view.setText(conteudo);
    view.setTextSize(tamanho);
    view.setTextColor(Color.WHITE);
    view.setGravity(Gravity.CENTER);
    if (negrito) view.setTypeface(null, Typeface.BOLD);
    // 16 dp of bottom spacing between stacked texts; setTextSize above takes sp units.
    view.setPadding(0, 0, 0, (int) (activity.getResources().getDisplayMetrics().density * 16));
    return view;
  }

  private static Button botao(Activity activity, String rotulo, View.OnClickListener acao) {
    Button view = new Button(activity);
    view.setText(rotulo);
    view.setOnClickListener(acao);
    return view;
  }
}
