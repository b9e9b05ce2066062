package com.garrera.sdk.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play billing's helper (stubs/). Setup succeeds; the inventory holds what
 * was bought and not consumed; a purchase or subscription flow answers unpaid, as a cancelled
 * purchase does, unless a test has called {@link #setNextPurchaseGoesThrough}; consume removes an
 * owned purchase and fails for one not owned.
 */
public class IabHelper {
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /** What the Google account owns, shared by every helper as the Play store is. */
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean nextGoesThrough;

    private boolean disposed;

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** A test's own call: the next purchase or subscription is paid. */
    public static synchronized void setNextPurchaseGoesThrough(boolean flag) {
        nextGoesThrough = flag;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        synchronized (IabHelper.class) {
            listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), new Inventory(owned));
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData)
            throws IabAsyncInProgressException {
        flow(ITEM_TYPE_INAPP, sku, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData)
            throws IabAsyncInProgressException {
        flow(ITEM_TYPE_SUBS, sku, listener);
    }

    private void flow(String type, String sku, OnIabPurchaseFinishedListener listener) {
        Purchase p = null;
        synchronized (IabHelper.class) {
            if (nextGoesThrough) {
                nextGoesThrough = false;
                p = new Purchase(type, sku);
                owned.add(p);
            }
        }
        if (p == null) {
            listener.onIabPurchaseFinished(new IabResult(IabResult.USER_CANCELED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"), p);
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        boolean removed;
        synchronized (IabHelper.class) {
            removed = owned.remove(purchase);
        }
        listener.onConsumeFinished(purchase, removed
                ? new IabResult(IabResult.OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(IabResult.ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }
}
