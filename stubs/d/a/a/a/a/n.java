// Stand-in for the product details that the billing stand-in d.a.a.a.a.i answers (R8 name d.a.a.a.a.n).
package d.a.a.a.a;

public class n {

    /** Currency code of the price. */
    public final String s;
    /** Price in that currency. */
    public final Double t;

    n(String s, Double t) {
        this.s = s;
        this.t = t;
    }
}
