package osi.crew.boocard.serverconnection.billing;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import osi.crew.boocard.homeappactivities.MainActivity;

/**
 * Sells "1_month_subscription" through Google Play Billing, as an in-app product that is consumed
 * after the purchase. MainActivity counts as subscribed only while the store reports a purchase of
 * it: a purchased one not yet consumed, or one bought within the last month.
 */
public class BooBillingClient{

    private static final String SKU_ONE_MONTH = "1_month_subscription";
    private final String TAG = "BooBillingClient.class";
    private boolean isSubscribed = false;
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                    Log.i(TAG, "onPurchasesUpdated: ");
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // A cancelled purchase flow is ignored.
            } else {
                // Other error codes are ignored.
            }

        }
    };
    private BillingClient billingClient;
    private MainActivity activity;
    // Tasks waiting for the connection to the store; non-empty while it is being set up.
    private final List<Runnable> whenConnected = new ArrayList<>();
    // What create() was called for, continued once the purchase is made.
    private Integer pendingAccountIndex = null;
    private boolean pendingIsNewAccount = false;

    public BooBillingClient(MainActivity activity) {
        this.activity = activity;
        billingClient = BillingClient
                .newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Only a purchased (not pending) "1_month_subscription" counts: MainActivity is set subscribed,
     * the action create() was called for continues, and the purchase is consumed.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                || purchase.getSkus() == null || !purchase.getSkus().contains(SKU_ONE_MONTH)) {
            return;
        }
        activity.runOnUiThread(() -> {
            activity.setSubscribed(true);
            continuePendingAction();
        });

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Nothing further is done after a successful consume.
                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Starts the purchase. accountIndex is the account to switch to afterwards (isNewAccount
     * false), or -1 when a new account is to be added afterwards (isNewAccount true).
     */
    public void create(int accountIndex, boolean isNewAccount) {
        this.pendingAccountIndex = accountIndex;
        this.pendingIsNewAccount = isNewAccount;
        runWhenConnected(this::sellOneMonthSubscription);
    }

    /**
     * Asks the store for purchases of "1_month_subscription": one purchased but not yet consumed,
     * or one bought (and consumed) within the last month, makes MainActivity subscribed.
     */
    public void getPurchaseHistory() {
        runWhenConnected(() -> {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
            });
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (billingResult, records) -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || records == null) {
                    return;
                }
                Calendar oneMonthAgo = Calendar.getInstance();
                oneMonthAgo.add(Calendar.MONTH, -1);
                for (PurchaseHistoryRecord record : records) {
                    if (record.getSkus() != null && record.getSkus().contains(SKU_ONE_MONTH)
                            && record.getPurchaseTime() > oneMonthAgo.getTimeInMillis()) {
                        activity.runOnUiThread(() -> activity.setSubscribed(true));
                    }
                }
            });
        });
    }

    private void continuePendingAction() {
        if (pendingAccountIndex == null) return;
        int accountIndex = pendingAccountIndex;
        pendingAccountIndex = null;
        if (pendingIsNewAccount) {
            activity.onClickAddNewAccount(null);
        } else if (MainActivity.CURRENT_USER != null && accountIndex >= 0
                && accountIndex < MainActivity.CURRENT_USER.getAccounts().size()) {
            activity.onClickAccountSubscribed(MainActivity.CURRENT_USER.getAccounts().get(accountIndex), accountIndex);
        }
    }

    /**
     * Runs task once the client is connected to the store. If the store cannot be reached the
     * task is dropped, so nothing is bought or unlocked.
     */
    private void runWhenConnected(Runnable task) {
        if (billingClient.isReady()) {
            task.run();
            return;
        }
        whenConnected.add(task);
        if (whenConnected.size() > 1) return;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                List<Runnable> tasks = new ArrayList<>(whenConnected);
                whenConnected.clear();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Runnable waiting : tasks) {
                        waiting.run();
                    }
                } else {
                    Log.i(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                whenConnected.clear();
                Log.i(TAG, "onBillingServiceDisconnected: ");
            }
        });
    }

    public void sellOneMonthSubscription() {
        List<String> skuList = new ArrayList<>();
        skuList.add("1_month_subscription");
        SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
        skuDetailsParams.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(skuDetailsParams.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {

                        if (skuDetailsList != null) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                String sku = skuDetails.getSku();
                                if ("1_month_subscription".equals(sku)) {
                                    BillingFlowParams billingFlowParams =
                                            BillingFlowParams.newBuilder()
                                                    .setSkuDetails(skuDetails)
                                                    .build();
                                    BillingResult responseCode = billingClient.launchBillingFlow(activity, billingFlowParams);
                                    if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        // The purchase itself is delivered to onPurchasesUpdated.
                                    }
                                }
                            }
                        }
                    }
                });
    }


}
