package com.lantavo.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.lantavo.app.bridge.WidgetsPlugin;
import com.lantavo.app.push.PushBridge;
import com.lantavo.app.push.PushPlugin;
import com.lantavo.app.session.SessionPlugin;
import com.lantavo.app.system.AppSettingsPlugin;
import com.lantavo.app.system.SoundsPlugin;
import com.lantavo.app.system.SystemBarsPlugin;
import com.lantavo.app.system.update.UpdatePlugin;

public class MainActivity extends BridgeActivity {

    /**
     * dispatchEvent returns false when a listener calls preventDefault, so the negation yields
     * true exactly when the web app claimed the back press.
     */
    private static final String BACK_SCRIPT =
        "!window.dispatchEvent(new CustomEvent('lantavo:back', { cancelable: true }))";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins registrados ANTES do super.onCreate, que e quando o bridge e inicializado.
        registerPlugin(SessionPlugin.class);
        registerPlugin(WidgetsPlugin.class);
        registerPlugin(SystemBarsPlugin.class);
        registerPlugin(AppSettingsPlugin.class);
        registerPlugin(SoundsPlugin.class);
        registerPlugin(PushPlugin.class);
        registerPlugin(UpdatePlugin.class);

        super.onCreate(savedInstanceState);
        PushBridge.handleIntent(getIntent());

        // Botao fisico de voltar: avisa o app web via um CustomEvent cancelavel.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                getBridge().eval(BACK_SCRIPT, value -> {
                    if ("true".equals(value)) {
                        return; // o app web tratou o voltar
                    }
                    // Não interceptado: sair do callback e delegar ao comportamento nativo.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                });
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the already running activity arrive here, not through onCreate.
        PushBridge.handleIntent(intent);
    }
}
