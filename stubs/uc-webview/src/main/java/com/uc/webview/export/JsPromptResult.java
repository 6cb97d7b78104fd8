/*
 * Stand-in for the UC browser SDK, which can't be had here (see README.md): only the members
 * that 001 calls.
 */
package com.uc.webview.export;

/** The answer to a JavaScript prompt. */
public class JsPromptResult {
    private boolean confirmed;

    /**
     * Only sets a flag here; a real prompt result also lets the page's waiting prompt call return.
     */
    public void confirm() {
        confirmed = true;
    }
}
