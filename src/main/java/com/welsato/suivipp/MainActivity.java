package com.welsato.suivipp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    /**
     * Bound to the main looper so the delayed REGAL reset runs on the UI thread that owns the
     * view.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mResetEpdRunnable;

    // Accélérateurs matériels Onyx (EPD)
    private Class<?> epdControllerClass;
    private Object duMode;
    private Object regalMode;
    private Method setUpdateModeMethod;
    private Class<?> updateModeEnum;

    /**
     * All lookups share one try, so the first failure leaves every later field null. For example,
     * a missing REGAL field also leaves regalMode and setUpdateModeMethod unset, and the touch
     * listener then does nothing.
     */
    private void initOnyxEpdSDK() {
        try {
            // Accès réflexif à EpdController et UpdateMode
            epdControllerClass = Class.forName("com.onyx.android.sdk.api.device.epd.EpdController");
            updateModeEnum = Class.forName("com.onyx.android.sdk.api.device.epd.UpdateMode");
            
            // Initialiser les modes statiques DU et REGAL
            Field duField = updateModeEnum.getField("DU");
            duMode = duField.get(null);
            
            Field regalField = updateModeEnum.getField("REGAL");
            regalMode = regalField.get(null);
            
            setUpdateModeMethod = epdControllerClass.getMethod("setUpdateMode", View.class, updateModeEnum);

            Log.i("OnyxEPD", "⚡ SDK Accélérateur Matériel Onyx EPD configuré dans SuiviElevesApp !");
        } catch (Exception e) {
            Log.w("OnyxEPD", "Onyx EPD non disponible : " + e.getMessage());
        }
    }

    /**
     * Applique le mode de rafraîchissement Onyx EPD sur une vue donnée.
     * Utilise une invocation réflexive pour tenter d'appeler applyUpdateModeInView ou setViewMode.
     */
    private void setEpdMode(View view, Object mode) {
        if (view == null) return;
        // Failures here, including inside the setViewMode fallback, are swallowed so devices
        // without these methods keep running.
        try {
            if (setUpdateModeMethod != null && mode != null) {
                setUpdateModeMethod.invoke(null, view, mode);
            }
            if (epdControllerClass != null) {
                try {
                    // Tenter d'invoquer applyUpdateModeInView(View, UpdateMode)
                    Method applyUpdateModeInView = epdControllerClass.getMethod("applyUpdateModeInView", View.class, updateModeEnum);
                    applyUpdateModeInView.invoke(null, view, mode);
                } catch (Exception e) {
                    // Fallback : setViewMode(View, int, boolean), on for DU and off for REGAL
                    Method setViewMode = epdControllerClass.getMethod("setViewMode", View.class, int.class, boolean.class);
                    setViewMode.invoke(null, view, 1, mode == duMode);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void setupOnyxEpdWebView() {
        // Returns early while appView or its view is null, so this must run after loadUrl.
        if (appView == null || appView.getView() == null) return;
        View view = appView.getView();
        
        // Accélérer la WebView via décharge matérielle
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        if (view instanceof WebView) {
            // Forcer la rastérisation hors écran de la WebView
            ((WebView) view).getSettings().setOffscreenPreRaster(true);
        }
        
        // Mode DU par défaut
        setEpdMode(view, duMode);
        
        // Touch Dispatcher pour automatiser les basculements de modes
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Without the resolved method the listener does nothing and leaves the touch to
                // the WebView.
                if (setUpdateModeMethod == null) return false;
                
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                    // Passage immédiat en mode DU pendant le toucher / scroll
                    if (mResetEpdRunnable != null) {
                        // Cancels a REGAL reset queued by an earlier release so it cannot fire in
                        // the middle of a new gesture.
                        mHandler.removeCallbacks(mResetEpdRunnable);
                    }
                    setEpdMode(v, duMode);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // Programmer le retour au mode REGAL 100 ms après le relâchement
                    mResetEpdRunnable = new Runnable() {
                        @Override
                        public void run() {
                            setEpdMode(v, regalMode);
                        }
                    };
                    mHandler.postDelayed(mResetEpdRunnable, 100);
                }
                // Never consumes the event, so scrolling and taps still reach the WebView.
                return false;
            }
        });
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Enable hardware acceleration for the window.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );

        // Must come before setupOnyxEpdWebView, which reads duMode and setUpdateModeMethod.
        initOnyxEpdSDK();

        // Check if we should start in background
        Bundle extras = getIntent().getExtras();
        // Defaults to false when the intent has no extras or no such key.
        boolean startInBackground = extras != null && extras.getBoolean("cdvStartInBackground", false);
        if (startInBackground) {
            moveTaskToBack(true);
        }

        // Load the start page
        loadUrl(launchUrl);

        setupOnyxEpdWebView();
    }
}
