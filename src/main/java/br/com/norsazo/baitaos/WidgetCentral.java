/*
 * Central home-screen widget: shows the "central" panel, opens the approvals route, and uses
 * request code 2.
 */
package br.com.norsazo.baitaos;

public class WidgetCentral extends WidgetBase {
  @Override
  String app() {
    return "central";
  }

  @Override
  String rota() {
    return RegrasWidget.ROTA_CENTRAL;
  }

  @Override
  int titulo() {
    return R.string.widget_central_titulo;
  }

  @Override
  int pedido() {
    return 2;
  }
}
