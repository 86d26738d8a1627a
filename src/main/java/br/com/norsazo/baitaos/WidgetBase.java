/*
 * Shared provider for both home-screen widgets. montar gets a screen from lerTela, which returns a
 * locked screen when biometrics are on and otherwise passes the cached JSON from the widget
 * preferences to RegrasWidget.tela. It then fills the title, the notice and up to four rows, and
 * makes a tap open MainActivity at the subclass's route. atualizarTodos redraws every placed
 * instance of both widgets.
 */
package br.com.norsazo.baitaos;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Collections;

abstract class WidgetBase extends AppWidgetProvider {
  /**
   * Only four row views exist, so at most four of the up to six items are shown.
   */
  private static final int[] LINHAS =
      {
        R.id.widget_l1, R.id.widget_l2, R.id.widget_l3, R.id.widget_l4
      };

  abstract String app();

  abstract int titulo();

  abstract String rota();

  abstract int pedido();

  @Override
  public void onUpdate(Context contexto, AppWidgetManager gerenciador, int[] ids) {
    // Content does not depend on the widget id, so every instance gets the same views.
    for (int id : ids) gerenciador.updateAppWidget(id, montar(contexto));
  }

  static void atualizarTodos(Context contexto) {
    AppWidgetManager gerenciador = AppWidgetManager.getInstance(contexto);
    WidgetBase[] widgets = {new WidgetAgenda(), new WidgetCentral()};
    for (WidgetBase widget : widgets) {
      // Widget kinds with no placed instances are skipped.
      int[] ids = gerenciador.getAppWidgetIds(new ComponentName(contexto, widget.getClass()));
      if (ids.length > 0) widget.onUpdate(contexto, gerenciador, ids);
    }
  }

  RemoteViews montar(Context contexto) {
    RemoteViews visual = new RemoteViews(contexto.getPackageName(), R.layout.widget_lista);
    RegrasWidget.Tela tela = lerTela(contexto);
    visual.setTextViewText(
        R.id.widget_titulo,
        contexto.getString(tela.tipo.equals("bloqueado") ? R.string.app_name : titulo()));
    String aviso;
    switch (tela.tipo) {
      case "itens":
        aviso = null;
        break;
      case "entrar":
        aviso = contexto.getString(R.string.widget_entrar);
        break;
      case "desatualizado":
        aviso = contexto.getString(R.string.widget_atualizar);
        break;
      case "desligado":
        aviso = contexto.getString(R.string.widget_em_breve);
        break;
      case "vazio":
        aviso =
            contexto.getString(
                app().equals("agenda")
                    ? R.string.widget_agenda_vazia
                    : R.string.widget_central_vazia);
        break;
      // "bloqueado" and unknown kinds show no notice.
      default:
        aviso = null;
    }
    visual.setTextViewText(R.id.widget_aviso, aviso == null ? "" : aviso);
    visual.setViewVisibility(R.id.widget_aviso, aviso == null ? View.GONE : View.VISIBLE);
    for (int i = 0; i < LINHAS.length; i++) {
      boolean visivel = tela.tipo.equals("itens") && i < tela.linhas.size();
      visual.setViewVisibility(LINHAS[i], visivel ? View.VISIBLE : View.GONE);
      if (visivel) {
        String[] linha = tela.linhas.get(i);
        visual.setTextViewText(
            LINHAS[i], linha[1].isEmpty() ? linha[0] : linha[1] + " · " + linha[0]);
      }
    }
    Intent intencao =
        new Intent(contexto, MainActivity.class)
            .setAction(Intent.ACTION_MAIN)
            .putExtra("rota", rota());
    // PendingIntents that differ only in extras are treated as the same, so distinct request codes
    // keep FLAG_UPDATE_CURRENT from replacing the other widget's route.
    visual.setOnClickPendingIntent(
        R.id.widget_raiz,
        PendingIntent.getActivity(
            contexto, pedido(), intencao, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    return visual;
  }

  private RegrasWidget.Tela lerTela(Context contexto) {
    if (Biometria.ligada(contexto)) {
      return new RegrasWidget.Tela("bloqueado", Collections.<String[]>emptyList());
    }
    SharedPreferences preferencias = Widgets.prefs(contexto);
    Object bruto = null;
    String json = preferencias.getString(Widgets.CHAVE_DADOS, null);
    if (json != null) {
      try {
        // Unparseable JSON leaves bruto null, which tela turns into the "entrar" screen.
        bruto = Json.ler(json);
      } catch (IllegalArgumentException ignored) {}
    }
    return RegrasWidget.tela(
        bruto, app(), System.currentTimeMillis(), Widgets.deslocamentoMin());
  }
}
