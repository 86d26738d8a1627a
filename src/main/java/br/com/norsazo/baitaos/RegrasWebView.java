/*
 * Classifies the system WebView's version string as compatible, incompatible or undetermined,
 * using only its leading major number. The checks are static and keep no state.
 */
package br.com.norsazo.baitaos;

import android.os.Build;

/**
 * Avalia se a versão do WebView do sistema serve para o app: compatível a partir da versão
 * principal {@link #MINIMA}, indeterminada quando não dá para ler a versão.
 */
final class RegrasWebView {

    /** Versão principal mínima aceita do WebView. */
    static final int MINIMA = 85;

    /** Pacote do WebView padrão do Google. */
    static final String PACOTE_PADRAO = "com.google.android.webview";

    enum Estado { COMPATIVEL, INCOMPATIVEL, INDETERMINADA }

    private RegrasWebView() {
    }

    /**
     * Número principal de uma versão ("85.0.4183.91" vira 85); -1 se não houver nenhum dígito no
     * início ou se houver mais de seis.
     */
    static int principal(String versao) {
        if (versao == null) return -1;
        int i = 0;
        while (i < versao.length() && Character.isDigit(versao.charAt(i))) i++;
        // The six-digit cap keeps `parseInt` far from overflow. For example, "120.0" gives 120,
        // and "abc" or "" gives -1.
        if (i == 0 || i > 6) return -1;
        return Integer.parseInt(versao.substring(0, i));
    }

    /** Abaixo da API 26 a versão não é avaliada. */
    static Estado avaliar(int sdk, String versao) {
        // `Build.VERSION_CODES.O` is API 26.
        if (sdk < Build.VERSION_CODES.O) return Estado.INDETERMINADA;
        return avaliar(versao);
    }

    static Estado avaliar(String versao) {
        int n = principal(versao);
        if (n < 0) return Estado.INDETERMINADA;
        // For example, 85 is compatible and 84 is not.
        return n >= MINIMA ? Estado.COMPATIVEL : Estado.INCOMPATIVEL;
    }
}
