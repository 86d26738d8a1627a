/*
 * Builds an absolute link from a base origin and a notification path. It returns null unless the
 * path starts with a single slash, has at most 512 characters, and contains no backslash, "://",
 * "@" or control character.
 */
package br.com.norsazo.baitaos;

final class RotaNotificacao {
  private RotaNotificacao() {}

  static String destino(String base, String caminho) {
    if (base == null || caminho == null) return null;
    String rota = caminho.trim();
    if (rota.isEmpty() || rota.length() > 512 || rota.charAt(0) != '/') return null;
    if (rota.startsWith("//") || rota.contains("\\") || rota.contains("://") || rota.contains("@")) {
      return null;
    }
    for (int i = 0; i < rota.length(); i++) {
      if (rota.charAt(i) < 0x20 || rota.charAt(i) == 0x7f) return null;
    }
    // One trailing slash is dropped from base so that joining it with the leading "/" does not
    // double it.
    String origem = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    return origem + rota;
  }
}
