/* Stand-in for the RenderScript support library (android.support.v8.renderscript; its native part
 * is not served here): a context for the pure-Java blur of ScriptIntrinsicBlur. */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        // The Context is ignored and no native context is made; the library's create starts one.
        return new RenderScript();
    }
}
