/*
 * The notices channel and the notification permission, which Android asks for from API 33.
 */
package br.com.norsazo.baitaos;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

final class Notificacoes {
    /** Also named in the manifest as the default channel for pushed notices. */
    static final String CANAL = "avisos";

    private Notificacoes() {
    }

    static boolean permissaoConcedida(Context contexto) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || contexto.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    static void criarCanal(Context contexto) {
        NotificationChannel canal = new NotificationChannel(CANAL, contexto.getString(R.string.canal_avisos),
                NotificationManager.IMPORTANCE_DEFAULT);
        canal.setDescription(contexto.getString(R.string.canal_avisos_desc));
        contexto.getSystemService(NotificationManager.class).createNotificationChannel(canal);
    }
}
