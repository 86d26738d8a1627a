/*
 * Tracks whose data the widget holds and whether work started earlier may still apply. The user is
 * stored as a hex SHA-256 of the name. A generation counter rises on every identity change,
 * invalidation, start of sign-out, or clear. A caller reads geracao() before async work and later
 * passes it to aceita; the result counts only if no bump happened since and no sign-out is in
 * progress. Every instance method is synchronized on the object.
 */
package br.com.norsazo.baitaos;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class SessaoWidget {
  private String identidade;
  private long geracao;
  private boolean saindo;

  SessaoWidget(String identidadeInicial) {
    identidade = identidadeInicial;
  }

  static String identidade(String usuario) {
    if (usuario == null || usuario.isEmpty()) return null;
    try {
      byte[] hash =
          MessageDigest.getInstance("SHA-256").digest(usuario.getBytes(StandardCharsets.UTF_8));
      StringBuilder saida = new StringBuilder();
      for (byte b : hash) saida.append(String.format("%02x", b));
      return saida.toString();
    } catch (NoSuchAlgorithmException erro) {
      throw new IllegalStateException(erro);
    }
  }

  synchronized String identidade() {
    return identidade;
  }

  synchronized long geracao() {
    return geracao;
  }

  synchronized boolean saindo() {
    return saindo;
  }

  synchronized boolean observar(String usuario) {
    String atual = identidade(usuario);
    // A null or empty user matches a null identity, so repeated sign-out observations cause no
    // bump.
    boolean trocou = atual == null ? identidade != null : !atual.equals(identidade);
    if (!trocou) return false;
    identidade = atual;
    geracao++;
    return true;
  }

  synchronized void invalidar() {
    geracao++;
  }

  synchronized void iniciarSaida() {
    saindo = true;
    geracao++;
  }

  synchronized void limpar() {
    identidade = null;
    saindo = false;
    geracao++;
  }

  synchronized boolean aceita(long geracaoObservada) {
    return !saindo && geracaoObservada == geracao;
  }
}
