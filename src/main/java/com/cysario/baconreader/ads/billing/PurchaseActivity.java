/*
 * Screen with one buy button that starts a purchase through the PurchaseHandler singleton and
 * waits for its result. While a purchase runs, the button shows a progress bar. A true result
 * closes the screen; a false result restores the button.
 */
package com.cysario.baconreader.ads.billing;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.cysario.baconreader.BaconReaderActivity;
import com.cysario.baconreader.R;

public class PurchaseActivity extends BaconReaderActivity implements View.OnClickListener {
    private Button buy;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase);
        setupWidgets();
        buy.setEnabled(true);
    }

    private void setupWidgets() {
        buy = findViewById(R.id.buy);
        buy.setEnabled(false);
        buy.setOnClickListener(this);
        progressBar = findViewById(R.id.progressbar);
    }

    private void setButtonProcessing() {
        buy.setEnabled(false);
        buy.setText("");
        progressBar.setVisibility(View.VISIBLE);
    }

    private void setButtonBuy() {
        buy.setEnabled(true);
        buy.setText(R.string.buy);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buy) {
            setButtonProcessing();
            PurchaseHandler purchaseHandler = PurchaseHandler.getInstance(v.getContext());
            // The handler keeps this activity and calls updateOnPurchase when a result arrives.
            purchaseHandler.startPurchasing(this);
        }
    }

    /**
     * PurchaseHandler calls this from finishPurchaseFlow after storing the result.
     */
    public void updateOnPurchase(boolean isPurchased) {
        if (isPurchased)
            finish();
        else
            setButtonBuy();
    }
}
