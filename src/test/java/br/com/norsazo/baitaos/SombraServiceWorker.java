/*
 * The host's service-worker controller: Robolectric has no WebView provider, so this shadow hands
 * out one controller that keeps the client the app installs.
 */
package br.com.norsazo.baitaos;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class SombraServiceWorker {
    static ServiceWorkerClient cliente;

    private static final ServiceWorkerController CONTROLADOR = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            cliente = client;
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLADOR;
    }
}
