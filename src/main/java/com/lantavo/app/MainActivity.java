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
        // Plugins are registered BEFORE super.onCreate, which is when the bridge is initialized.
        registerPlugin(SessionPlugin.class);
        registerPlugin(WidgetsPlugin.class);
        registerPlugin(SystemBarsPlugin.class);
        registerPlugin(AppSettingsPlugin.class);
        registerPlugin(SoundsPlugin.class);
        registerPlugin(PushPlugin.class);
        registerPlugin(UpdatePlugin.class);

        super.onCreate(savedInstanceState);
        PushBridge.handleIntent(getIntent());

        // Physical back button: notifies the web app through a cancelable CustomEvent.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                getBridge().eval(BACK_SCRIPT, value -> {
                    if ("true".equals(value)) {
                        return; // the web app handled the back press
                    }
                    // Not intercepted: leave the callback and delegate to the native behavior.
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
