/*
 * Whether the biometric lock is on. definir is the one place that turns it on or off, and it tells
 * the widgets so they switch to and from the locked look.
 */
package br.com.norsazo.baitaos;

import android.content.Context;

final class Biometria {
    private static final String PREFS = "baitaos_biometria";
    private static final String CHAVE = "ligada";

    private Biometria() {
    }

    static boolean ligada(Context contexto) {
        return contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(CHAVE, false);
    }

    static void definir(Context contexto, boolean ligar) {
        contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(CHAVE, ligar).apply();
        Widgets.aoMudarBloqueio(contexto, ligar);
    }
}
