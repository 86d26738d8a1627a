/*
 * Turns raw agenda events into widget rows and turns the cached payload back into a screen for the
 * widget. eventosDe and eventoDe read a decoded map whose numbers arrive as Double. ocorrencias
 * expands repeating events into concrete occurrences inside a window, and itensDaAgenda shortens
 * their titles and keeps the next MAX_ITENS through proximos. serializar writes the payload. On
 * the reading side, tela checks the payload's version, lock flag, panel shapes and age, picks a
 * screen kind, and builds rows with tituloCurto and rotulo. Local time is computed by adding a
 * minute offset to a UTC instant and reading fields from a UTC calendar, so the device time zone
 * is never consulted.
 */
package br.com.norsazo.baitaos;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

final class RegrasWidget {
  static final int MAX_ITENS = 6;
  static final int TITULO_MAX = 60;
  /**
   * Maximum age of a cached payload before tela reports "desatualizado": 24 hours, or 86,400,000
   * ms.
   */
  static final long VALIDADE_MS = 24 * 60 * 60 * 1000L;
  /**
   * Seven-day look-ahead, used both to expand occurrences and to filter items in proximos.
   */
  static final long JANELA_MS = 7 * 24 * 60 * 60 * 1000L;
  /**
   * Length of one local day bucket; local day numbers are local milliseconds floor-divided by
   * this.
   */
  static final long DIA_MS = 24 * 60 * 60 * 1000L;
  static final String ROTA_AGENDA = "/#/agenda";
  static final String ROTA_CENTRAL = "/#/growthos/os/aprovacoes";
  /**
   * Indexed by Calendar.DAY_OF_WEEK minus 1, so Sunday (1) maps to index 0.
   */
  private static final String[] SEMANA =
      {"dom", "seg", "ter", "qua", "qui", "sex", "sáb"};

  /**
   * One concrete entry with epoch-millisecond bounds; fim is exclusive, as the "Agora" test in
   * rotulo shows.
   */
  static final class Item {
    final String id;
    final String titulo;
    final long inicio;
    final long fim;
    final boolean diaInteiro;

    Item(String id, String titulo, long inicio, long fim, boolean diaInteiro) {
      this.id = id;
      this.titulo = titulo;
      this.inicio = inicio;
      this.fim = fim;
      this.diaInteiro = diaInteiro;
    }
  }

  /**
   * repetir is recognised only as "diario", "uteis", "semanal" or "mensal"; any other value,
   * including null, means the event does not repeat.
   */
  static final class Evento {
    final Item base;
    final String repetir;

    Evento(Item base, String repetir) {
      this.base = base;
      this.repetir = repetir;
    }
  }

  /**
   * tipo is one of "entrar", "bloqueado", "desatualizado", "desligado", "vazio" or "itens"; only
   * "itens" carries rows, each a pair of title and label.
   */
  static final class Tela {
    final String tipo;
    final List<String[]> linhas;

    Tela(String tipo, List<String[]> linhas) {
      this.tipo = tipo;
      this.linhas = linhas;
    }
  }

  private RegrasWidget() {}

  /**
   * Shifts an instant to wall-clock milliseconds. For example, an offset of -180 subtracts
   * 10,800,000 ms, and utc() of the result then yields local fields.
   */
  private static long local(long instante, int offsetMinutos) {
    return instante + offsetMinutos * 60_000L;
  }

  private static GregorianCalendar utc(long local) {
    GregorianCalendar calendario = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    calendario.setTimeInMillis(local);
    return calendario;
  }

  private static String dois(int valor) {
    return valor < 10 ? "0" + valor : String.valueOf(valor);
  }

  /**
   * Collapses runs of whitespace and trims. It counts code points so that surrogate pairs are
   * never split. Above 60 code points it keeps 59 and appends an ellipsis, so the result is
   * exactly 60. Null or blank input becomes "(sem título)".
   */
  static String tituloCurto(String texto) {
    String limpo = texto == null ? "" : texto.replaceAll("\\s+", " ").trim();
    if (limpo.isEmpty()) return "(sem título)";
    int codepoints = limpo.codePointCount(0, limpo.length());
    if (codepoints <= TITULO_MAX) return limpo;
    return limpo.substring(0, limpo.offsetByCodePoints(0, TITULO_MAX - 1)) + "…";
  }

  static String rotulo(Item item, long agora, int offsetMinutos) {
    // A timed item that is in progress reads "Agora"; all-day items never do.
    if (!item.diaInteiro && item.inicio <= agora && agora < item.fim) return "Agora";
    // floorDiv keeps day numbers correct for local times before the epoch, where plain division
    // would round toward zero.
    long hoje = Math.floorDiv(local(agora, offsetMinutos), DIA_MS);
    // An item that started on an earlier local day, such as an all-day item begun yesterday, is
    // clamped to today and labelled "Hoje" rather than with a past date.
    long dia = Math.max(hoje, Math.floorDiv(local(item.inicio, offsetMinutos), DIA_MS));
    // Midnight of that local day, used only for the weekday and the date.
    GregorianCalendar calendario = utc(dia * DIA_MS);
    String rotulo;
    if (dia == hoje) rotulo = "Hoje";
    else if (dia == hoje + 1) rotulo = "Amanhã";
    else
      rotulo =
          SEMANA[calendario.get(Calendar.DAY_OF_WEEK) - 1]
              + " "
              + dois(calendario.get(Calendar.DAY_OF_MONTH))
              + "/"
              + dois(calendario.get(Calendar.MONTH) + 1);
    if (item.diaInteiro) return rotulo + " · dia inteiro";
    // The time comes from the item's real start, so a clamped item still shows its original hour.
    GregorianCalendar horario = utc(local(item.inicio, offsetMinutos));
    return rotulo
        + " "
        + dois(horario.get(Calendar.HOUR_OF_DAY))
        + ":"
        + dois(horario.get(Calendar.MINUTE));
  }

  /**
   * Adds the base event if it overlaps [desde, ate), then repetitions k ≥ 1 that overlap the same
   * range. Each repetition keeps the base's duration.
   */
  static List<Item> ocorrencias(Evento evento, long desde, long ate, int offsetMinutos) {
    Item base = evento.base;
    long duracao = base.fim - base.inicio;
    List<Item> saida = new ArrayList<>();
    if (base.inicio < ate && base.fim > desde) saida.add(base);
    String repetir = evento.repetir == null ? "" : evento.repetir;
    // Daily and weekday repeats step one day and weekly repeats step seven days; monthly repeats
    // use calendar months, handled separately.
    long passo =
        repetir.equals("diario") || repetir.equals("uteis")
            ? DIA_MS
            : repetir.equals("semanal") ? 7 * DIA_MS : 0;
    boolean mensal = repetir.equals("mensal");
    if (passo == 0 && !mensal) return saida;
    long primeiro;
    if (passo > 0) {
      // Starts one step before the first repeat that could still overlap desde, clamped to 1 so
      // the base (k = 0) is not added twice. Example: for a 1-hour daily base at day 0 with desde
      // at day 10, floorDiv(10d − 1h, 1d) = 9, and 9 − 1 gives k = 8. Repeats 8 and 9 then fail
      // the fim > desde check.
      primeiro = Math.max(1, Math.floorDiv(desde - duracao - base.inicio, passo) - 1);
    } else {
      // For monthly repeats, k starts at the local month difference between desde and the base
      // minus one, clamped to 1.
      GregorianCalendar inicio = utc(local(base.inicio, offsetMinutos));
      GregorianCalendar inicioDesde = utc(local(desde, offsetMinutos));
      primeiro =
          Math.max(
              1,
              inicioDesde.get(Calendar.YEAR) * 12L
                  + inicioDesde.get(Calendar.MONTH)
                  - (inicio.get(Calendar.YEAR) * 12L + inicio.get(Calendar.MONTH))
                  - 1);
    }
    // At most 400 candidates per event. Weekend days skipped for "uteis" still use up iterations.
    for (long k = primeiro; k < primeiro + 400; k++) {
      long inicio;
      if (mensal) inicio = mensalK(base.inicio, k, offsetMinutos);
      else {
        inicio = base.inicio + passo * k;
        if (repetir.equals("uteis")) {
          // The weekday is taken from the occurrence's local start, not from UTC.
          int dia = utc(local(inicio, offsetMinutos)).get(Calendar.DAY_OF_WEEK);
          if (dia == Calendar.SATURDAY || dia == Calendar.SUNDAY) continue;
        }
      }
      // Starts grow with k, so the first one at or after ate ends the expansion.
      if (inicio >= ate) break;
      long fim = inicio + duracao;
      if (fim > desde) {
        // Appending "@" and the start instant gives each repeat a distinct id; the base keeps its
        // plain id.
        saida.add(new Item(base.id + "@" + inicio, base.titulo, inicio, fim, base.diaInteiro));
      }
    }
    return saida;
  }

  /**
   * Same local day-of-month and time as the base, k months later, with the day clamped to the
   * month's length. For example, a base on Jan 31 at 10:00 with k = 1 gives Feb 28 or 29 at 10:00.
   * The lenient calendar carries a month above 11 into later years, and milliseconds come out as
   * zero.
   */
  private static long mensalK(long base, long k, int offsetMinutos) {
    GregorianCalendar baseLocal = utc(local(base, offsetMinutos));
    int ano = baseLocal.get(Calendar.YEAR);
    int mes = baseLocal.get(Calendar.MONTH) + (int) k;
    GregorianCalendar tentativa = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    // A new calendar holds the current time; clear() drops those fields so only the values set
    // next count.
    tentativa.clear();
    tentativa.set(ano, mes, 1, 0, 0, 0);
    int ultimoDia = tentativa.getActualMaximum(Calendar.DAY_OF_MONTH);
    tentativa.clear();
    tentativa.set(
        ano,
        mes,
        Math.min(baseLocal.get(Calendar.DAY_OF_MONTH), ultimoDia),
        baseLocal.get(Calendar.HOUR_OF_DAY),
        baseLocal.get(Calendar.MINUTE),
        baseLocal.get(Calendar.SECOND));
    // Subtracting the offset turns local wall-clock time back into an instant.
    return tentativa.getTimeInMillis() - offsetMinutos * 60_000L;
  }

  /**
   * Keeps items that end after agora and start within the next seven days. It sorts them by start,
   * then title, then id, so ties are ordered deterministically, and returns a standalone copy of
   * the first limite.
   */
  static List<Item> proximos(List<Item> itens, long agora, int limite) {
    List<Item> filtrados = new ArrayList<>();
    for (Item item : itens) {
      if (item.fim > agora && item.inicio < agora + JANELA_MS) filtrados.add(item);
    }
    Collections.sort(
        filtrados,
        new Comparator<Item>() {
          @Override
          public int compare(Item a, Item b) {
            int ordem = Long.compare(a.inicio, b.inicio);
            if (ordem == 0) ordem = a.titulo.compareTo(b.titulo);
            if (ordem == 0) ordem = a.id.compareTo(b.id);
            return ordem;
          }
        });
    return new ArrayList<>(filtrados.subList(0, Math.min(limite, filtrados.size())));
  }

  /**
   * Expands every event over [agora, agora + 7 days), shortens the titles, then lets proximos keep
   * the earliest MAX_ITENS.
   */
  static List<Item> itensDaAgenda(List<Evento> eventos, long agora, int offsetMinutos) {
    List<Item> ocorrencias = new ArrayList<>();
    for (Evento evento : eventos) {
      for (Item item : ocorrencias(evento, agora, agora + JANELA_MS, offsetMinutos)) {
        ocorrencias.add(
            new Item(item.id, tituloCurto(item.titulo), item.inicio, item.fim, item.diaInteiro));
      }
    }
    return proximos(ocorrencias, agora, MAX_ITENS);
  }

  /**
   * Returns null unless id is a String, inicio and fim are Doubles, and fim > inicio. A missing
   * title becomes "", diaInteiro is true only for Boolean.TRUE, and a non-string repetir counts as
   * none.
   */
  static Evento eventoDe(Object bruto) {
    if (!(bruto instanceof Map)) return null;
    Map<?, ?> mapa = (Map<?, ?>) bruto;
    Object id = mapa.get("id");
    Object inicio = mapa.get("inicio");
    Object fim = mapa.get("fim");
    if (!(id instanceof String) || !(inicio instanceof Double) || !(fim instanceof Double)) {
      return null;
    }
    if ((Double) fim <= (Double) inicio) return null;
    Object titulo = mapa.get("titulo");
    Object repetir = mapa.get("repetir");
    Item base =
        new Item(
            (String) id,
            titulo instanceof String ? (String) titulo : "",
            ((Double) inicio).longValue(),
            ((Double) fim).longValue(),
            Boolean.TRUE.equals(mapa.get("diaInteiro")));
    return new Evento(base, repetir instanceof String ? (String) repetir : null);
  }

  /**
   * An invalid event is skipped on its own, unlike itensValidos, which drops a whole panel. A
   * missing "eventos" list yields an empty list.
   */
  static List<Evento> eventosDe(Object bruto) {
    List<Evento> saida = new ArrayList<>();
    if (!(bruto instanceof Map) || !(((Map<?, ?>) bruto).get("eventos") instanceof List)) {
      return saida;
    }
    for (Object item : (List<?>) ((Map<?, ?>) bruto).get("eventos")) {
      Evento evento = eventoDe(item);
      if (evento != null) saida.add(evento);
    }
    return saida;
  }

  /**
   * Writes the payload that tela reads back. The agenda panel is active unless the payload is
   * locked; central also needs the central flag.
   */
  static String serializar(
      long gerado, boolean bloqueado, List<Item> agenda, boolean central, List<Item> centralItens) {
    StringBuilder saida =
        new StringBuilder("{\"versao\":1,\"gerado\":")
            .append(gerado)
            .append(",\"bloqueado\":")
            .append(bloqueado);
    saida.append(",\"agenda\":").append(painel(!bloqueado, agenda));
    saida.append(",\"central\":").append(painel(!bloqueado && central, centralItens)).append('}');
    return saida.toString();
  }

  /**
   * An inactive panel is written as "desligado" with an empty itens array, whatever list is passed
   * in.
   */
  private static String painel(boolean ativo, List<Item> itens) {
    StringBuilder saida =
        new StringBuilder("{\"estado\":\"").append(ativo ? "ok" : "desligado").append("\",\"itens\":[");
    if (ativo) {
      for (int i = 0; i < itens.size(); i++) {
        Item item = itens.get(i);
        if (i > 0) saida.append(',');
        saida
            .append("{\"id\":")
            .append(Json.texto(item.id))
            .append(",\"titulo\":")
            .append(Json.texto(item.titulo))
            .append(",\"inicio\":")
            .append(item.inicio)
            .append(",\"fim\":")
            .append(item.fim)
            .append(",\"diaInteiro\":")
            .append(item.diaInteiro)
            .append('}');
      }
    }
    return saida.append("]}").toString();
  }

  // Valida a forma inteira do painel; qualquer item inválido descarta o painel todo.
  private static List<Item> itensValidos(Object bruto) {
    if (!(bruto instanceof Map)) return null;
    Map<?, ?> painel = (Map<?, ?>) bruto;
    // estado must be "ok" or "desligado"; any other value rejects the panel.
    if (!"ok".equals(painel.get("estado")) && !"desligado".equals(painel.get("estado")))
      return null;
    if (!(painel.get("itens") instanceof List)) return null;
    List<Item> itens = new ArrayList<>();
    for (Object brutoItem : (List<?>) painel.get("itens")) {
      if (!(brutoItem instanceof Map)) return null;
      Map<?, ?> item = (Map<?, ?>) brutoItem;
      // All five fields are required with exact types; unlike eventoDe, diaInteiro cannot be
      // omitted.
      if (!(item.get("id") instanceof String)
          || !(item.get("titulo") instanceof String)
          || !(item.get("inicio") instanceof Double)
          || !(item.get("fim") instanceof Double)
          || !(item.get("diaInteiro") instanceof Boolean)) return null;
      itens.add(
          new Item(
              (String) item.get("id"),
              (String) item.get("titulo"),
              ((Double) item.get("inicio")).longValue(),
              ((Double) item.get("fim")).longValue(),
              (Boolean) item.get("diaInteiro")));
    }
    return itens;
  }

  /**
   * The order of checks decides precedence. A malformed payload gives "entrar"; the lock wins over
   * everything else; both panels must validate even though only one is shown; staleness comes
   * before the panel's own "desligado" state. Example: gerado 25 hours before agora gives
   * "desatualizado".
   */
  static Tela tela(Object bruto, String app, long agora, int offsetMinutos) {
    Tela seguro = new Tela("entrar", Collections.<String[]>emptyList());
    if (!(bruto instanceof Map)) return seguro;
    Map<?, ?> cache = (Map<?, ?>) bruto;
    // Double.equals matches only a Double, so versao must be decoded as 1.0.
    if (!Double.valueOf(1).equals(cache.get("versao"))
        || !(cache.get("gerado") instanceof Double)
        || !(cache.get("bloqueado") instanceof Boolean)) {
      return seguro;
    }
    if ((Boolean) cache.get("bloqueado")) return new Tela("bloqueado", Collections.<String[]>emptyList());
    List<Item> agenda = itensValidos(cache.get("agenda"));
    List<Item> central = itensValidos(cache.get("central"));
    if (agenda == null || central == null) return seguro;
    if (agora - ((Double) cache.get("gerado")).longValue() > VALIDADE_MS) {
      return new Tela("desatualizado", Collections.<String[]>emptyList());
    }
    boolean agendaWidget = app.equals("agenda");
    // The cast relies on app naming one of the two panels validated above.
    Map<?, ?> painel = (Map<?, ?>) cache.get(app);
    if ("desligado".equals(painel.get("estado"))) {
      return new Tela("desligado", Collections.<String[]>emptyList());
    }
    // Central items also go through the seven-day filter and ordering; their rows carry an empty
    // label.
    List<Item> filtrados = proximos(agendaWidget ? agenda : central, agora, MAX_ITENS);
    if (filtrados.isEmpty()) return new Tela("vazio", Collections.<String[]>emptyList());
    List<String[]> linhas = new ArrayList<>();
    for (Item item : filtrados) {
      linhas.add(
          new String[] {tituloCurto(item.titulo), agendaWidget ? rotulo(item, agora, offsetMinutos) : ""});
    }
    return new Tela("itens", linhas);
  }
}
