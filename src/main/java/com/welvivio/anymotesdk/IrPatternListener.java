package com.welvivio.anymotesdk;

/**
 * Callbacks for IR patterns received from a device and for sent commands.
 */
public interface IrPatternListener {
    /**
     * An IR pattern was received.
     * @param frequency Carrier frequency
     * @param pattern An array of transitions describing the pattern.
     */
    public void onIrPatternReceived(int frequency, int[] pattern);
    
    /**
     * An IR command was sent.
     */
    public void onIrSent();
}
