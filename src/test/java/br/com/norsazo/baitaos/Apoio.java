/*
 * Test support: the stand-in server on a free port, a signed-in session and the push registration
 * pointed at that server in place of the accounts address fixed in Push.
 */
package br.com.norsazo.baitaos;

import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import servidor.ServidorLocal;

final class Apoio {
    private Apoio() {
    }

    static ServidorLocal servidor() throws IOException {
        return ServidorLocal.iniciar(0, Paths.get("stubs/servidor/eventos.json"));
    }

    /** Signs the user in and leaves the session cookie where the WebView keeps it. */
    static void entrar(ServidorLocal servidor, String usuario) {
        CookieManager.getInstance().setCookie(Push.CONTAS, "sessao=" + servidor.entrar(usuario));
    }

    static void esperar(BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 100 && !condicao.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condicao.getAsBoolean());
    }

    static void pushPara(ServidorLocal servidor) throws ReflectiveOperationException {
        Map<String, String> estado = new HashMap<>();
        Field unico = Push.class.getDeclaredField("unico");
        unico.setAccessible(true);
        unico.set(null, new Aparelho(servidor.url(), Push.ORIGEM, "android", null, "1.0.0",
                url -> CookieManager.getInstance().getCookie(Push.CONTAS), new Aparelho.Estado() {
                    @Override
                    public String ler(String chave) {
                        return estado.get(chave);
                    }

                    @Override
                    public void gravar(String chave, String valor) {
                        estado.put(chave, valor);
                    }
                }, true));
    }
}
