/*
 * Watches the secondary device connection and decides whether to offer a firmware upgrade. On
 * connect it copies ProductManager's update-required flag into the public hasUpgrade, which
 * OtaFragment reads, and passes a series of gates. It then shows either a forced-upgrade dialog
 * without a cancel button, or runs a FirmwareCheckThread and shows an optional dialog when the
 * check reports a missing target. Confirming either dialog opens an OtaFragment in top_container
 * under the "OTAFragment" tag. Static fields keep the listeners and a promptShown flag between
 * calls, and a disconnect removes the dialog.
 */
package com.fentarel.android.ob.ota;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.activity.fragment.FactorySettingsFragment;
import com.fentarel.android.ob.debug.MapDebugFlags;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.util.DeviceConnectMonitor;

import org.json.JSONArray;

import java.util.List;

import fentarel.android.ota.callback.ServiceLocator;
import fentarel.android.ota.callback.SimpleResultCallback;
import fentarel.android.ota.check.FirmwareCheckThread;
import fentarel.android.ota.download.UpdateInfo;
import fentarel.android.ota.util.FeatureSwitch;

/**
 * Prompts the user to upgrade the device firmware when one is available.
 */

public class UpgradePrompt {
    /**
     * A frameless, non-cancelable text dialog. Title, content, callback and cancel-button
     * visibility must be set before its view is created, because onViewCreated reads them once. OK
     * dismisses and then calls the callback; cancel only dismisses.
     */
    public static class UpgradeDialog extends AppCompatDialogFragment {
        private SimpleResultCallback callback;
        private String content;
        private int backgroundColor;
        private String title;
        private boolean showCancelButton = false;

        public void setTitle(@NonNull String title){
            this.title = title;
        }

        public void setContent(@NonNull String content) {
            this.content = content;
        }

        public void setCallback(SimpleResultCallback callback) {
            this.callback = callback;
        }

        public void setShowCancelButton(boolean showCancelButton) {
            this.showCancelButton = showCancelButton;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setCancelable(false);
            setStyle(STYLE_NO_FRAME, 0);

            // Parsed once here and applied as the card tint in tintCard.
            backgroundColor = Color.parseColor("#b2000000");
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_text_warning, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            bindTitle(view);
            bindContent(view);
            setupOkButton(view);
            setupButtons(view);
            tintCard(view);
        }

        /**
         * Shows or hides the cancel button and its divider view.
         */
        private void setupButtons(View view) {
            View cancelButton = view.findViewById(R.id.cancel_button);
            View dividerView = view.findViewById(R.id.view_button_divider);
            if (showCancelButton) {
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();//close it
                    }
                });
                dividerView.setVisibility(View.VISIBLE);
            } else {
                cancelButton.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
            }
        }

        private void setupOkButton(View view) {
            view.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UpgradeDialog.this.dismiss();
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            });
        }

        @Override
        public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
            ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(getView(), "alpha",
                    new float[]{enter ? 0f : 1f, enter ? 1f : 0f});
            // Fades in over 333 ms on enter and fades out over the same time on exit.
            fadeAnimator.setDuration(333).setInterpolator(new AccelerateInterpolator());
            return fadeAnimator;
        }

        private void bindContent(View view) {
            TextView contentText = (TextView) view.findViewById(R.id.content_text);
            contentText.setText(content);
        }

        private void bindTitle(View view) {
            // A null or empty title leaves the layout's own title text in place.
            if (TextUtils.isEmpty(title)) {
                return;
            }
            TextView titleText = (TextView) view.findViewById(R.id.title_text);
            titleText.setText(title);
        }

        /**
         * 给cardView上色
         */
        private void tintCard(View view) {
            CardView cardView = (CardView) view.findViewById(R.id.cardView);
            Drawable cardDrawable = cardView.getBackground();
            // The background is tinted through DrawableCompat so one call path serves every API
            // level.
            Drawable wrappedDrawable = DrawableCompat.wrap(cardDrawable);
            DrawableCompat.setTint(wrappedDrawable, backgroundColor);
        }
    }

    /**
     * Set when a prompt attempt gets past the armed check, and reset to false whenever a required
     * update is seen. Optional prompts are therefore offered once, while forced ones can return on
     * later connections.
     */
    private static boolean promptShown;
    /**
     * Kept in a static field so stopMonitoring can unregister it.
     */
    private static DeviceConnectMonitor.ConnectionListener connectionListener;
    /**
     * Only one product-info listener is kept; a new connect replaces the earlier one.
     */
    private static ProductManager.OnProductInfoListener productInfoListener;
    /**
     * Mirrors ProductManager's update-required flag from the latest connect or product-info event.
     */
    public static boolean hasUpgrade;

    /**
     * Registers the connection listener and then calls it with the current secondary state. A
     * device that is already connected is handled at once instead of waiting for the next change.
     */
    public static void startMonitoring(final FragmentActivity activity) {
        connectionListener = new DeviceConnectMonitor.ConnectionListener() {
            @Override
            public void onConnectionChanged(boolean connected) {
                if (connected) {
                    boolean forceUpgrade = false;
                    // Only a ready ProductManager gives a forced decision; otherwise forceUpgrade
                    // stays false and hasUpgrade keeps its previous value.
                    if (ProductManager.getInstance().isReady()) {
                        forceUpgrade = ProductManager.getInstance().isUpdateRequired();
                        hasUpgrade = forceUpgrade;
                        if(forceUpgrade) {
                            UpgradePrompt.promptShown = false;
                        }
                    }
                    //阻止重复提示
                    if (promptShown) {
                        return;
                    }
                    // The gates run in this order: already prompted, device armed, debug
                    // suppression, factory disable, feature switch off. Any one of them ends the
                    // attempt without setting promptShown.
                    if (DeviceHelper.getInstance().isArmed()) {
                        return;
                    }
                    boolean disableForceUpgrade = !FeatureSwitch.isEnabled();

                    if (MapDebugFlags.suppressUpgradePrompt) {
                        return;
                    }

                    if (!canShowPrompt()) {
                        return;
                    }

                    if (disableForceUpgrade) {
                        return;
                    }

                    // With product info ready and feature 801 supported, the prompt goes out now.
                    // Otherwise a new product-info listener replaces any earlier one. It waits for
                    // an event where both ready and update are true, then re-reads the required
                    // flag.
                    if (ProductManager.getInstance().isReady() && ProductManager.getInstance().isFeatureSupported(801)) {
                        showUpgradePrompt(activity, forceUpgrade);
                    } else {
                        if (productInfoListener != null) {
                            ProductManager.getInstance().removeProductInfoListener(productInfoListener);
                        }
                        productInfoListener = new ProductManager.OnProductInfoListener() {
                            @Override
                            public void onGetProductInfo(boolean ready, boolean update) {
                                if (!ready || !update) {
                                    return;
                                }
                                final boolean isUpdateRequired = ProductManager.getInstance().isUpdateRequired();
                                hasUpgrade = isUpdateRequired;
                                if(hasUpgrade) {
                                    UpgradePrompt.promptShown = false;
                                }
                                showUpgradePrompt(activity, isUpdateRequired);
                            }
                        };
                        ProductManager.getInstance().addProductInfoListener(productInfoListener);
                    }
                } else {
                    // On disconnect any upgrade dialog is removed, and promptShown keeps its
                    // value.
                    dismissUpgradeDialog(activity);
                }
            }
        };
        DeviceConnectMonitor.getInstance().addSecondaryListener(connectionListener);
        connectionListener.onConnectionChanged(DeviceConnectMonitor.getInstance().getSecondaryConnected());
    }

    /**
     * Unregisters whichever listeners were created; the fields keep their references.
     */
    public static void stopMonitoring() {
        if (connectionListener != null) {
            DeviceConnectMonitor.getInstance().removeSecondaryListener(connectionListener);
        }
        if(productInfoListener != null) {
            ProductManager.getInstance().removeProductInfoListener(productInfoListener);
        }
    }

    /**
     * An armed device blocks the prompt before promptShown is set, so a later connection can try
     * again.
     */
    private static void showUpgradePrompt(final FragmentActivity activity, boolean forceUpgrade) {
        if (DeviceHelper.getInstance().isArmed()) {
            return;
        }
        promptShown = true;
        if (forceUpgrade) {
            // A visible upgrade dialog or OTA screen already covers the upgrade, so nothing more
            // is shown.
            Fragment prevDialog = activity.getSupportFragmentManager().findFragmentByTag("force_upgrade_dialog_tag");
            if (null != prevDialog && prevDialog.isVisible()) {
                return;
            }

            Fragment prevFragment = activity.getSupportFragmentManager().findFragmentByTag("OTAFragment");
            if (null != prevFragment && prevFragment.isVisible()) {
                return;
            }
            showUpgradeDialog(activity, false);
        } else {
            //检查升级
            ServiceLocator.getInstance().setController(new OtaFragment.OtaDelegate());
            // A fresh OtaDelegate is set as the library controller before the check thread starts.
            final FirmwareCheckThread checkThread = new FirmwareCheckThread(activity);
            checkThread.setListener(new FirmwareCheckThread.FirmwareCheckListener() {
                @Override
                public void onCheckResult(UpdateInfo dropInfo, UpdateInfo radioInfo, JSONArray error) {
                    Fragment prevDialog = activity.getSupportFragmentManager().findFragmentByTag("force_upgrade_dialog_tag");
                    if (null != prevDialog && prevDialog.isVisible()) {
                        return;
                    }

                    Fragment prevFragment = activity.getSupportFragmentManager().findFragmentByTag("OTAFragment");
                    if (null != prevFragment && prevFragment.isVisible()) {
                        return;
                    }

                    if (dropInfo.isTargetMissing() || radioInfo.isTargetMissing()) {
                        showUpgradeDialog(activity, true);
                    }
                }

                @Override
                public void onNoNetwork() {
                  /*do nothing*/
                }

                @Override
                public void onServerDisabled() {
                   /*do nothing*/
                }

                @Override
                public void onNoDevice() {
                   /*do nothing*/
                }

                @Override
                public void onUpToDate() {
                     /*do nothing*/
                }
            });
            checkThread.start();
        }
    }

    private static boolean canShowPrompt() {
        // False when the factory setting disables forced upgrades, which blocks both the forced
        // and the optional prompt.
        return !FactorySettingsFragment.isDisableForceUpgrade();
    }

    /**
     * isCheckUpgrade picks the optional form: cancel button shown, check-upgrade text, and OK
     * replaces any "OTAFragment" with a new one in top_container. The forced form has no cancel
     * button, and its OK goes through showOtaScreen. commitAllowingStateLoss lets the add commit
     * from connection callbacks even after the activity has saved its state.
     */
    private static void showUpgradeDialog(final FragmentActivity activity, final boolean isCheckUpgrade) {
        final UpgradeDialog dialog = new UpgradeDialog();
        dialog.setShowCancelButton(isCheckUpgrade); //有升级詢問時才顯示
        dialog.setTitle("");
        dialog.setContent(isCheckUpgrade ? activity.getString(R.string.ota_check_upgrade_dialog_content) : activity.getString(R.string.ota_force_upgrade_dialog_content));
        dialog.setCallback(new SimpleResultCallback() {

            @Override
            public void onSuccess() {
                if (isCheckUpgrade) {
                    Fragment otaFragment = activity.getSupportFragmentManager().findFragmentByTag("OTAFragment");
                    if (otaFragment != null) {
                        activity.getSupportFragmentManager().beginTransaction().remove(otaFragment).commitAllowingStateLoss();
                    }
                    OtaFragment fragment = new OtaFragment();
                    activity.getSupportFragmentManager().beginTransaction().add(R.id.top_container, fragment, "OTAFragment").commit();
                    ((HomePageActivity)activity).refreshSystemSettingsIfShown();
                } else {
                    showOtaScreen(activity);
                }
            }
        });

        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.top_container, dialog, "force_upgrade_dialog_tag")
                .commitAllowingStateLoss();
    }

    private static void dismissUpgradeDialog(final FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().
                findFragmentByTag("force_upgrade_dialog_tag");
        if (null != fragment) {
            // Allows state loss for the same reason as when the dialog was added.
            activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Removes only the first OtaFragment found by type, then adds a new one with the "OTAFragment"
     * tag, so lookups by that tag find this one.
     */
    private static void showOtaScreen(final FragmentActivity activity) {
        final OtaFragment fragment = new OtaFragment();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for(Fragment f : fragments) {
            if(f instanceof OtaFragment) {
                // The removal and the add are separate transactions, and neither uses the back
                // stack.
                activity.getSupportFragmentManager().beginTransaction().remove(f).commit();
                break;
            }
        }
        activity.getSupportFragmentManager().beginTransaction().add(R.id.top_container, fragment, "OTAFragment").commit();
        ((HomePageActivity)activity).refreshSystemSettingsIfShown();
    }
}
