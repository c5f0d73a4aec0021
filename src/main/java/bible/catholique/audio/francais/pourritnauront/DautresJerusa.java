/*
 * Connects a Play Billing client in onCreate, with this activity as its purchases listener. The
 * buy button looks up the subscription's details and starts the store's purchase flow. The store's
 * answer reaches onPurchasesUpdated, which decides paid or unpaid, logs it and updates the status
 * text. The connection is closed in onDestroy.
 */
package bible.catholique.audio.francais.pourritnauront;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bible.catholique.audio.francais.BaseBibleActivity;
import bible.catholique.audio.francais.R;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;
import java.util.List;

/**
 * Remove-ads screen: offers the subscription R.string.ocroientSoixan through Play Billing. Only a
 * purchase the billing client reports as paid stores "isPurchased", which the screens read to drop
 * their ads; any other answer is shown and changes nothing.
 */
public class DautresJerusa extends BaseBibleActivity implements PurchasesUpdatedListener {

    private BillingClient billingClient;
    private TextView statusText;
    private String subscriptionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dautres_jerusa);

        // eventLogger may be null, so every log call here is guarded.
        if (eventLogger != null) {
            eventLogger.logScreen(this, "Remove ads");
        }

        subscriptionId = getString(R.string.ocroientSoixan);
        statusText = findViewById(R.id.dautres_status);
        Button buyButton = findViewById(R.id.dautres_buy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPurchase();
            }
        });

        // Play Billing refuses to build a client unless pending purchases are enabled; purchases
        // reported through setListener(this) arrive in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        // The connection is made asynchronously and its callbacks do nothing here; readiness is
        // checked with isReady when the button is tapped.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void startPurchase() {
        // A tap before the client is connected, or after it has disconnected, just shows the
        // unpaid text.
        if (!billingClient.isReady()) {
            showResult(false);
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(subscriptionId))
                .setType(BillingClient.SkuType.SUBS)
                .build();
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            // A failed query, or an id the store does not know (an empty list), shows unpaid
            // without opening the flow.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                    || skuDetailsList == null || skuDetailsList.isEmpty()) {
                showResult(false);
                return;
            }
            SkuDetails skuDetails = skuDetailsList.get(0);
            // The query asked for one id only, so the first entry is used. The flow's outcome
            // comes back later through onPurchasesUpdated, not as a return value here.
            billingClient.launchBillingFlow(this,
                    BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        boolean paid = false;
        // A cancelled or failed purchase comes with another response code, so paid stays false and
        // the unpaid text is shown.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // A PENDING purchase does not count; only a PURCHASED one whose skus contain this
                // subscription id sets paid.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && purchase.getSkus().contains(subscriptionId)) {
                    paid = true;
                }
            }
        }
        if (paid) {
            // The flag is only ever set to true here, never cleared; apply writes it in the
            // background.
            prefs.edit().putBoolean("isPurchased", true).apply();
        }
        if (eventLogger != null) {
            eventLogger.logEvent(activityContext, "Remove ads", "Purchase", paid ? "Paid" : "Unpaid");
        }
        showResult(paid);
    }

    private void showResult(boolean paid) {
        statusText.setText(paid ? R.string.dautres_paid : R.string.dautres_unpaid);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        billingClient.endConnection();
    }
}
