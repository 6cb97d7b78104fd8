// Below API 17 the page reaches the SDK through prompt(): each bridge call becomes a JSON message
// with tag "snJsBridge" and the method name, which JSWebChromeClient.onJsPrompt decodes.
(function () {
    if (window.snJsBridge) {
        return;
    }
    function call(mothedName, args) {
        args.tag = "snJsBridge";
        args.mothedName = mothedName;
        prompt(JSON.stringify(args));
    }
    window.snJsBridge = {
        onPushPageData: function (webviewKey, pageUrl, timingData) {
            call("onPushPageData", {webviewKey: webviewKey, pageUrl: pageUrl, timingData: timingData});
        },
        onPushResData: function (webviewKey, pageUrl, timingData) {
            call("onPushResData", {webviewKey: webviewKey, pageUrl: pageUrl, timingData: timingData});
        },
        onPushAjaxData: function (webviewKey, pageUrl, timingData, isSampling) {
            call("onPushAjaxData", {webviewKey: webviewKey, pageUrl: pageUrl, timingData: timingData, isSampling: isSampling});
        },
        onSaveResult: function (webviewKey) {
            call("onSaveResult", {webviewKey: webviewKey});
        },
        onCollectJsError: function (webviewKey, filename, msg, lineno, colno, href, stacks) {
            call("onCollectJsError", {webviewKey: webviewKey, filename: filename, msg: msg, lineno: lineno,
                colno: colno, href: href, stacks: stacks});
        },
        logDebug: function (debug) {
            call("logDebug", {debug: debug});
        }
    };
})();
