/*
 * Looks up the Onyx e-paper EpdController and its UpdateMode enum by reflection once, in the
 * static initializer, and caches the mode constants and each controller method it finds in static
 * fields, leaving null whatever is missing. The public methods, reached through INSTANCE, read
 * only that cached state: each returns at once when no controller class was found, and otherwise
 * calls just the cached methods that are non-null. startFastPenWriting switches a view to the DU
 * (or A2) mode with the pen state on, stopFastPenWriting turns it off and refreshes through REGAL
 * (or GC), and invalidatePartial redraws a rectangle in DU.
 */
package com.welsato.suivipp;

import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;

public final class OnyxEpdHelper {
    private static final String TAG = "OnyxEpdHelper";

    /**
     * The only instance, since the constructor is private; all state is static, so every caller
     * shares the same cached lookups.
     */
    public static final OnyxEpdHelper INSTANCE = new OnyxEpdHelper();

    /**
     * Tried under two package names in turn; null only if both fail to load.
     */
    private static Class<?> epdControllerClass;
    private static Class<?> updateModeEnum;
    /**
     * A null mode makes every call that needs it skip that step, while calls that take no mode,
     * such as the pen state, still run.
     */
    private static Object duMode;
    private static Object regalMode;

    /**
     * Cached handles, invoked with a null receiver as static methods; each is null when its lookup
     * failed, and all stay null when either the controller or the enum is missing, because every
     * lookup sits behind the check that both resolved.
     */
    private static Method setViewDefaultUpdateModeMethod;
    private static Method resetViewUpdateModeMethod;
    private static Method setScreenHandWritingPenStateMethod;
    private static Method refreshScreenMethod;
    private static Method applyUpdateMethod;
    private static Method invalidatePartialMethod;
    private static Method setUpdateModeMethod;
    private static Method applyUpdateModeInViewMethod;
    private static Method setViewModeMethod;

    /**
     * Set from the controller class alone, so it can be true while every cached method is null, in
     * which case the public methods do nothing.
     */
    private static boolean isAvailable = false;

    static {
        try {
            // Recherche réflexive de EpdController
            Class<?> ctrl = null;
            try {
                ctrl = Class.forName("com.onyx.android.sdk.api.device.epd.EpdController");
            } catch (Exception e) {
                try {
                    // Tried only when the first name throws; if both fail, ctrl stays null and no
                    // methods are looked up.
                    ctrl = Class.forName("com.onyx.android.sdk.extension.EpdController");
                } catch (Exception ignored) {
                }
            }
            epdControllerClass = ctrl;

            updateModeEnum = null;
            try {
                updateModeEnum = Class.forName("com.onyx.android.sdk.api.device.epd.UpdateMode");
            } catch (Exception ignored) {
            }

            // Initialiser duMode
            duMode = null;
            // When DU is absent A2 is used, and when REGAL is absent GC is used. A mode stays
            // null only if both of its names are missing.
            if (updateModeEnum != null) {
                try {
                    duMode = updateModeEnum.getField("DU").get(null);
                } catch (Exception e) {
                    try {
                        duMode = updateModeEnum.getField("A2").get(null); // Repli si DU est absent
                    } catch (Exception ignored) {
                    }
                }
            }

            // Initialiser regalMode
            regalMode = null;
            if (updateModeEnum != null) {
                try {
                    regalMode = updateModeEnum.getField("REGAL").get(null);
                } catch (Exception e) {
                    try {
                        regalMode = updateModeEnum.getField("GC").get(null);
                    } catch (Exception ignored) {
                    }
                }
            }

            // Most signatures need updateModeEnum as a parameter type, so lookups run only after
            // both classes resolved; each has its own try so one missing method does not drop the
            // others.
            if (epdControllerClass != null && updateModeEnum != null) {
                // Configurer les méthodes cibles (nullifier si non trouvé)
                try {
                    setViewDefaultUpdateModeMethod = epdControllerClass.getMethod("setViewDefaultUpdateMode", View.class, updateModeEnum);
                } catch (Exception ignored) {
                    setViewDefaultUpdateModeMethod = null;
                }

                try {
                    resetViewUpdateModeMethod = epdControllerClass.getMethod("resetViewUpdateMode", View.class);
                } catch (Exception ignored) {
                    resetViewUpdateModeMethod = null;
                }

                try {
                    setScreenHandWritingPenStateMethod = epdControllerClass.getMethod("setScreenHandWritingPenState", View.class, int.class);
                } catch (Exception ignored) {
                    setScreenHandWritingPenStateMethod = null;
                }

                try {
                    refreshScreenMethod = epdControllerClass.getMethod("refreshScreen", View.class, updateModeEnum);
                } catch (Exception ignored) {
                    refreshScreenMethod = null;
                }

                try {
                    applyUpdateMethod = epdControllerClass.getMethod("applyUpdate", View.class, updateModeEnum);
                } catch (Exception ignored) {
                    applyUpdateMethod = null;
                }

                try {
                    invalidatePartialMethod = epdControllerClass.getMethod(
                            "invalidate",
                            View.class,
                            int.class, int.class, int.class, int.class,
                            updateModeEnum
                    );
                } catch (Exception ignored) {
                    invalidatePartialMethod = null;
                }

                try {
                    setUpdateModeMethod = epdControllerClass.getMethod("setUpdateMode", View.class, updateModeEnum);
                } catch (Exception ignored) {
                    setUpdateModeMethod = null;
                }

                try {
                    applyUpdateModeInViewMethod = epdControllerClass.getMethod("applyUpdateModeInView", View.class, updateModeEnum);
                } catch (Exception ignored) {
                    applyUpdateModeInViewMethod = null;
                }

                try {
                    setViewModeMethod = epdControllerClass.getMethod("setViewMode", View.class, int.class, boolean.class);
                } catch (Exception ignored) {
                    setViewModeMethod = null;
                }
            }

            isAvailable = (epdControllerClass != null);

            if (isAvailable) {
                Log.i(TAG, "⚡ SDK Accélérateur Matériel Onyx EPD initialisé (Pipeline Direct GPU + Mode DU)");
            }
        } catch (Exception e) {
            // Reached only for an exception outside the inner tries; the helper is then switched
            // off even if the controller class had loaded.
            Log.w(TAG, "Désactivation de l'accélérateur Onyx EPD : " + e.getMessage());
            isAvailable = false;
        }
    }

    private OnyxEpdHelper() {}

    /**
     * Active le mode d'écriture rapide au stylet (mode DU) sur la vue.
     */
    public final void startFastPenWriting(View view) {
        if (!isAvailable) return;
        // One try wraps every step, so an exception from any invoke, including one thrown inside
        // the target method, skips all later steps and is only logged.
        try {
            // setViewDefaultUpdateMode is preferred and setUpdateMode is used only when it is
            // missing; both need a DU mode.
            if (setViewDefaultUpdateModeMethod != null && duMode != null) {
                setViewDefaultUpdateModeMethod.invoke(null, view, duMode);
            } else if (setUpdateModeMethod != null && duMode != null) {
                setUpdateModeMethod.invoke(null, view, duMode);
            }

            if (setScreenHandWritingPenStateMethod != null) {
                // Pen state 1 here and 0 in stopFastPenWriting; this call needs no mode, so it
                // runs even when duMode is null.
                setScreenHandWritingPenStateMethod.invoke(null, view, 1);
            }

            // Unlike the pair above, these two calls are not alternatives: both run when both were
            // found.
            if (applyUpdateModeInViewMethod != null && duMode != null) {
                applyUpdateModeInViewMethod.invoke(null, view, duMode);
            }
            if (setViewModeMethod != null) {
                setViewModeMethod.invoke(null, view, 1, true);
            }
        } catch (Exception e) {
            Log.w(TAG, "Erreur startFastPenWriting : " + e.getMessage());
        }
    }

    /**
     * Désactive le mode d'écriture rapide et rafraîchit la vue en mode REGAL.
     */
    public final void stopFastPenWriting(View view) {
        if (!isAvailable) return;
        try {
            // The pen state goes back to 0 before the per-view mode reset and the final refresh.
            if (setScreenHandWritingPenStateMethod != null) {
                setScreenHandWritingPenStateMethod.invoke(null, view, 0);
            }

            if (resetViewUpdateModeMethod != null) {
                resetViewUpdateModeMethod.invoke(null, view);
            }

            // At most one of these three refresh calls runs, chosen in this order of preference,
            // and each needs regalMode; with regalMode null no refresh happens.
            if (refreshScreenMethod != null && regalMode != null) {
                refreshScreenMethod.invoke(null, view, regalMode);
            } else if (applyUpdateMethod != null && regalMode != null) {
                applyUpdateMethod.invoke(null, view, regalMode);
            } else if (setUpdateModeMethod != null && regalMode != null) {
                setUpdateModeMethod.invoke(null, view, regalMode);
            }
        } catch (Exception e) {
            Log.w(TAG, "Erreur stopFastPenWriting : " + e.getMessage());
        }
    }

    /**
     * invalidatePartial : rafraîchissement partiel rapide (mode DU) d'une zone de la vue.
     */
    public final void invalidatePartial(View view, int left, int top, int right, int bottom) {
        if (!isAvailable) return;
        try {
            // Coordinates are passed through unchecked; with no cached invalidate or no DU mode
            // the call does nothing, and any exception is dropped without the logging the two
            // methods above do.
            if (invalidatePartialMethod != null && duMode != null) {
                invalidatePartialMethod.invoke(
                        null,
                        view,
                        left,
                        top,
                        right,
                        bottom,
                        duMode
                );
            }
        } catch (Exception ignored) {
        }
    }
}
