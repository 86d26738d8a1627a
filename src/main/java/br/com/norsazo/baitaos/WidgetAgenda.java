/*
 * Agenda home-screen widget: shows the "agenda" panel, opens the agenda route, and uses request
 * code 1.
 */
package br.com.norsazo.baitaos;

public class WidgetAgenda extends WidgetBase {
  @Override
  String app() {
    return "agenda";
  }

  @Override
  String rota() {
    return RegrasWidget.ROTA_AGENDA;
  }

  @Override
  int titulo() {
    return R.string.widget_agenda_titulo;
  }

  @Override
  int pedido() {
    return 1;
  }
}
