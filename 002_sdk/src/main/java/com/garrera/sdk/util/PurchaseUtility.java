package com.garrera.sdk.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.garrera.sdk.billing.IabHelper;
import com.garrera.sdk.billing.IabResult;
import com.garrera.sdk.billing.Inventory;
import com.garrera.sdk.billing.Purchase;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wraps IabHelper so that each operation reports back through a callback carrying a success flag
 * and a message. A null callback is allowed everywhere.
 */
public class PurchaseUtility {

    protected static final String TAG = "PurchaseUtility";

    public interface InitCallback{
        /**
         * call back when IabHelper init finish
         * @param success is init successfully or not
         * @param msg message
         * @param result purchase raw data, may be null
         */
        void onInitFinished(final boolean success, final String msg, final IabResult result);
    }
    public interface GetInventoryCallback{
        /**
         * call back when IabHelper query Inventory async finish
         * @param success is query successfully or not
         * @param msg message
         * @param result purchase raw data, may be null
         * @param inv Inventory of user's purchased items
         */
        void onGetInventoryFinished(final boolean success, final String msg, final IabResult result, final Inventory inv);
    }
    public interface PurchaseCallback{
        /**
         * call back when IabHelper purchase async command finish
         * @param success is purchase(launchPurchaseFlow request) successfully or not
         * @param msg message
         * @param result purchase raw data, may be null
         * @param purchase user's purchased item
         */
        void onPurchaseFinished(final boolean success, final String msg, final IabResult result, final Purchase purchase);
        /**
         * call back when IabHelper consume async command finish
         * @param success is consume successfully or not
         * @param msg message
         * @param result consume raw data, may be null
         * @param purchase the user's purchase that needs to be consumed item.
         */
        void onConsumeFinished(final boolean success, final String msg, final IabResult result, final Purchase purchase);
    }
    public interface SubscribeCallback{
        /**
         * call back when IabHelper subscribe async command finish
         * @param success is subscribe(launchSubscriptionPurchaseFlow request) successfully or not
         * @param msg message
         * @param result subscribe raw data, may be null
         * @param purchase user's purchased item
         */
        void onSubscribeFinished(final boolean success, final String msg, final IabResult result, final Purchase purchase);
    }
    public interface ConsumeCallback{
        /**
         * call back when IabHelper consume async command finish
         * @param success is consume successfully or not
         * @param msg message
         * @param result consume raw data, may be null
         * @param purchase the user's purchase that needs to be consumed item.
         */
        void onConsumeFinished(final boolean success, final String msg, final IabResult result, final Purchase purchase);
    }

    protected IabHelper _helper;
    protected final Activity _act;
    /**
     * Each purchase or subscription launch takes the next value as its request code, starting at
     * 0.
     */
    protected AtomicInteger orderSerial = new AtomicInteger(0);
    protected boolean _billingInitialized = false;

    /**
     * Constructor, just init IabHelper locally
     * @param act Current activity
     * @param base64PublicKey IabHelper's param
     */
    public PurchaseUtility(Activity act, String base64PublicKey){
        _act = act;
        _helper = new IabHelper(act, base64PublicKey);
    }

    /**
     * init IabHelper and connect to Google Play
     * @param callback callback when init finished
     */
    public void init(final InitCallback callback){
        // After a successful init, later calls report OK at once with a null result and do not
        // call startSetup again.
        if(_billingInitialized){
            if(callback!=null) callback.onInitFinished(true, "Init OK.", null);
            return;
        }
        if(_helper==null){
            if(callback!=null) callback.onInitFinished(false, "Billing cannot be initialized", null);
            return;
        }
        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        _helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    if(callback!=null) callback.onInitFinished(false, "Unable to initialize billing: "+result, result);
                    return;
                }
                // Set only on success, so after a failed setup a later init tries again.
                _billingInitialized = true;

                if(callback!=null) callback.onInitFinished(true, "billing Init OK.", result);
            }
        });
    }
    /**
     * Query the inventory of itemSKUs/subSKUs
     * @param callback callback when query finished
     */
    public void getInventory(final GetInventoryCallback callback){
        // Any exception thrown while starting the query is swallowed, and in that case the
        // callback is never called.
        try {
            _helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    if (result.isFailure()) {
                        if(callback!=null) callback.onGetInventoryFinished(false, "Error retrieving inventory details: " + result, result, null);
                        return;
                    }
                    if(callback!=null) callback.onGetInventoryFinished(true, "Retrieving inventory successful.", result, inv);
                }
            });
        } catch (Exception ex ) {
        }
    }
    /**
     * Purchase an item
     * @param sku Item SKU id
     * @param callback callback when purchase finished async
     */
    public void purchase(final String sku, final PurchaseCallback callback){
        // getAndIncrement gives each launch a distinct code, even when called from several
        // threads.
        final int newOrder=orderSerial.getAndIncrement();
        String payload = "";
        try {
            _helper.launchPurchaseFlow(_act, sku, newOrder, new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        // Results that arrive after dispose() are dropped without calling back.
                        if (_helper == null) return;
                        if (result.isFailure()) {
                            if(callback!=null) callback.onPurchaseFinished(false, "Error purchasing: " + result, result, null);
                            return;
                        }
                        // Success is reported before consuming, so the caller gets
                        // onPurchaseFinished and later onConsumeFinished for the same purchase.
                        if(callback!=null) callback.onPurchaseFinished(true, "purchase successful: "+purchase, result, purchase);
                        // consume the item, after consume is complete, the purchase is finished
                        try {
                            // Consuming right after purchase treats every sku bought through this
                            // method as consumable. Items that must stay owned go through
                            // subscribe instead.
                            _helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                public void onConsumeFinished(Purchase purchase, IabResult result) {
                                    if (result.isFailure()) {
                                        if(callback!=null) callback.onConsumeFinished(false, "Error consuming: " + result, result, null);
                                        return;
                                    }
                                    if(callback!=null) callback.onConsumeFinished(true, "Consume successful: " + purchase, result, purchase);
                                }
                            });
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            // A consume that is blocked by another async operation is not retried
                            // here; consume() can be called later with the same purchase.
                            if(callback!=null) callback.onConsumeFinished(false, "Another async operation in progress. " + e.getMessage(), null, null);
                        }
                    }
                },
                payload
            );
        } catch (IabHelper.IabAsyncInProgressException ex) {
            if(callback!=null) callback.onPurchaseFinished(false, "Another async operation in progress. "+ex.getMessage(), null, null);
        }
    }
    /**
     * Subscribe an item
     * @param sku Item SKU id
     * @param callback callback when purchase finished async
     */
    public void subscribe(final String sku, final SubscribeCallback callback){
        final int newOrder=orderSerial.getAndIncrement();
        String subPayload = "";
        try {
            // Subscriptions are never consumed; the flow ends at onSubscribeFinished.
            _helper.launchSubscriptionPurchaseFlow(_act, sku, newOrder, new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        if (_helper == null) return;
                        if (result.isFailure()) {
                            if(callback!=null) callback.onSubscribeFinished(false, "Error subscribing: " + result, result, null);
                            return;
                        }
                        Log.d(TAG, "Subscribe successful.");
                        if(callback!=null) callback.onSubscribeFinished(true, "Subscribe successful: "+purchase, result, purchase);
                    }
                },
                subPayload
            );
        } catch (IabHelper.IabAsyncInProgressException ex) {
            if(callback!=null) callback.onSubscribeFinished(false, "Another async operation in progress. "+ex.getMessage(), null, null);
        }
    }
    /**
     * Helper method to consume a consumable item you purchased.
     * you only need to call this method to consume a purchase that has failed to consume before.
     * @param purchase the user's purchase that needs to be consumed item.
     * @param callback callback when consume async finished.
     */
    public void consume(final Purchase purchase, final ConsumeCallback callback){
        // let's consume the item
        try {
            // The failure callback passes a null purchase, so the caller must keep its own
            // reference to retry.
            _helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    if (result.isFailure()) {
                        if(callback!=null) callback.onConsumeFinished(false, "Error consuming: " + result, result, null);
                        return;
                    }
                    if(callback!=null) callback.onConsumeFinished(true, "Consume successful: " + purchase, result, purchase);
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            if(callback!=null) callback.onConsumeFinished(false, "Another async operation in progress. " + e.getMessage(), null, null);
        }
    }

    /**
     * Call this method from the Activity onActivityResult method.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        // Returns false once disposed, leaving the result to the caller's own handling.
        return _helper!=null && _helper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets _helper to null, which makes purchase results that arrive later return early and
     * handleActivityResult return false.
     */
    public void dispose(){
        try {
            if (_helper != null) _helper.dispose();
            _helper = null;
        } catch (Exception exx){}

    }
}
