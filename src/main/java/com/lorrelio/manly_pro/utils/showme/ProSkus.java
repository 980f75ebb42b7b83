/*
 * Supplies the fixed product IDs of the monthly and yearly subscriptions, which BillingHelper uses
 * both to launch purchases and to check ownership; in debug mode each lookup also writes a debug
 * log line.
 */
package com.lorrelio.manly_pro.utils.showme;

import android.util.Log;

import com.lorrelio.manly_pro.ManlyApplication;

public class ProSkus {
    // Monthly SKUs:
    public static String getMonthlySku() {
        if(ManlyApplication.isDebugMode()){
            Log.d("","current sku month is manly_pro_month");
        }
        return "manly_pro_month";
    }

    // Yearly SKUs:
    public static String getYearlySku() {
        if(ManlyApplication.isDebugMode()){
            Log.d("","current sku year is manlypro_year");
        }
        return "manlypro_year";
    }

}
