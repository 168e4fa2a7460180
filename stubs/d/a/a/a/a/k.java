// Stand-in for the purchase info that the billing stand-in d.a.a.a.a.i returns (R8 name d.a.a.a.a.k).
package d.a.a.a.a;

public class k {

    /** The purchase's JSON receipt: orderId, productId, purchaseState. */
    public final String o;

    k(String o) {
        this.o = o;
    }

    @Override
    public String toString() {
        return o;
    }
}
