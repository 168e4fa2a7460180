// Stand-in for the in-app billing processor that the app calls under its R8 names d.a.a.a.a.i
// (with the handler types i.p, i.q, i.r); the billing library is not served here. It answers
// unpaid: nothing is owned, a purchase or subscribe attempt fails through the handler, and product
// details carry a plain price. Only a test's own call to recordPurchaseForTests makes a product owned.
package d.a.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class i {

    /** Billing handler: a = purchase history restored, b = product purchased, c = billing error, d = billing initialized. */
    public interface p {
        void a();
        void b(String productId, k details);
        void c(int errorCode, Throwable error);
        void d();
    }

    /** Answer to loading the owned purchases or to a consume: a = success, b = error. */
    public interface q {
        void a();
        void b();
    }

    /** Answer to a product details request: a = the details, b = error. */
    public interface r {
        void a(List<n> details);
        void b(String error);
    }

    /** Error code reported for a purchase that was not made (the billing library's "error"). */
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private static final Set<String> owned = new LinkedHashSet<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final p handler;
    private boolean released;

    /** The licence key and merchant id play no part in any answer. Reports initialized on the main looper. */
    public i(Context context, String licenseKey, String merchantId, p handler) {
        this.handler = handler;
        post(new Runnable() {
            public void run() { i.this.handler.d(); }
        });
    }

    /** For tests only: records a purchase of productId, as if the store had approved it. */
    public static void recordPurchaseForTests(String productId) {
        owned.add(productId);
    }

    /** For tests only: forgets every recorded purchase. */
    public static void clearPurchasesForTests() {
        owned.clear();
    }

    /** isIabServiceAvailable: the stand-in service always answers. */
    public static boolean W(Context context) {
        return true;
    }

    /** loadOwnedPurchases: answers success on the main looper. */
    public void j0(final q listener) {
        post(new Runnable() {
            public void run() { listener.a(); }
        });
    }

    /** isSubscribed / isPurchased. */
    public boolean a0(String productId) {
        return owned.contains(productId);
    }

    /** listOwnedSubscriptions. */
    public List<String> i0() {
        // Products and subscriptions share the one owned set, so this and h0 give the same ids and
        // a0 answers alike for both kinds, whereas the library keeps owned products and owned
        // subscriptions apart.
        return new ArrayList<>(owned);
    }

    /** listOwnedProducts. */
    public List<String> h0() {
        return new ArrayList<>(owned);
    }

    /** getSubscriptionPurchaseInfo: the purchase with its receipt, or null when not owned. */
    public k P(String productId) {
        return owned.contains(productId) ? new k(receipt(productId)) : null;
    }

    /** getPurchaseListingDetails: one details entry with a plain price. */
    public void K(String productId, r listener) {
        answerDetails(listener);
    }

    /** getSubscriptionListingDetails: one details entry with a plain price. */
    public void O(String productId, r listener) {
        answerDetails(listener);
    }

    /** purchase: a product is bought only if a test recorded it; otherwise the handler gets an error. */
    public void l0(Activity activity, String productId) {
        // The activity is unused and no purchase screen opens, whereas the library starts the
        // Google Play purchase flow from that activity.
        answerPurchase(productId);
    }

    /** subscribe: as purchase. */
    public void y0(Activity activity, String productId) {
        answerPurchase(productId);
    }

    /** consumePurchase: removes the owned product and answers success, or error when it was not owned. */
    public void F(final String productId, final q listener) {
        post(new Runnable() {
            public void run() {
                if (owned.remove(productId)) listener.a();
                else listener.b();
            }
        });
    }

    /** release: no callback runs after this. */
    public void n0() {
        released = true;
    }

    private void answerDetails(final r listener) {
        post(new Runnable() {
            // productId is ignored, so every product and subscription gets the same fixed 2.99
            // USD, whereas the library answers the store's own listing for the id asked.
            public void run() { listener.a(Collections.singletonList(new n("USD", 2.99))); }
        });
    }

    private void answerPurchase(final String productId) {
        post(new Runnable() {
            public void run() {
                if (owned.contains(productId)) handler.b(productId, new k(receipt(productId)));
                else handler.c(BILLING_RESPONSE_RESULT_ERROR, new IllegalStateException("The purchase could not be made"));
            }
        });
    }

    private static String receipt(String productId) {
        return "{\"orderId\":\"TEST." + productId + "\",\"productId\":\"" + productId + "\",\"purchaseState\":0}";
    }

    private void post(final Runnable action) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (!released) action.run();
            }
        });
    }
}
