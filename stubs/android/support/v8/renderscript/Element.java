/* Stand-in for the RenderScript support library's Element (see RenderScript): the pixel format;
 * only RGBA with 8 bits a channel is used. */
package android.support.v8.renderscript;

public class Element {

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        // Ignores rs and makes a new Element on each call; the library returns one cached for each
        // context.
        return new Element();
    }
}
