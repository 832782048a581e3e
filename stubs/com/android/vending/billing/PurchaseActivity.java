// Stand-in for the store's purchase screen: nothing is ever paid, so it ends at once, cancelled
// by the user (response code 1).
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        finish();
    }
}
