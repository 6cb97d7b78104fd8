// Page monitoring injected on page finish. It reports to the SDK's bridge (window.snJsBridge):
// page timing "navigationStart,dns,connect,request,response,domReady,load" in ms; resources
// "name,initiatorType,duration,size" joined by "$^$"; each ajax call "url,method,status,duration";
// JS errors; and onSaveResult once the page's data is sent. The SDK declares _snWebviewKey,
// _snapmLogEnable and _sn_perfpercent before this runs.
(function () {
    var bridge = window.snJsBridge;
    if (!bridge || window._snWebviewInstalled) {
        return;
    }
    window._snWebviewInstalled = true;
    var key = window._snWebviewKey;
    var sampled = Math.random() * 100 < (typeof _sn_perfpercent == "number" ? _sn_perfpercent : 100);

    function log(text) {
        if (window._snapmLogEnable) {
            bridge.logDebug(text);
        }
    }

    window.addEventListener("error", function (e) {
        bridge.onCollectJsError(key, e.filename || "", e.message || "", String(e.lineno || 0), String(e.colno || 0),
            location.href, e.error && e.error.stack ? e.error.stack : "");
    });

    var open = XMLHttpRequest.prototype.open;
    var send = XMLHttpRequest.prototype.send;
    XMLHttpRequest.prototype.open = function (method, url) {
        this._snMethod = method;
        this._snUrl = url;
        return open.apply(this, arguments);
    };
    XMLHttpRequest.prototype.send = function () {
        var xhr = this;
        var start = Date.now();
        xhr.addEventListener("loadend", function () {
            bridge.onPushAjaxData(key, location.href, [xhr._snUrl, xhr._snMethod, xhr.status, Date.now() - start].join(","), sampled);
        });
        return send.apply(this, arguments);
    };

    function report() {
        var t = performance.timing;
        var page = [t.navigationStart, t.domainLookupEnd - t.domainLookupStart, t.connectEnd - t.connectStart,
            t.responseStart - t.requestStart, t.responseEnd - t.responseStart,
            t.domContentLoadedEventEnd - t.navigationStart, t.loadEventEnd - t.navigationStart].join(",");
        bridge.onPushPageData(key, location.href, page);
        var res = performance.getEntriesByType("resource").map(function (r) {
            return [r.name, r.initiatorType, Math.round(r.duration), r.transferSize || 0].join(",");
        });
        if (res.length > 0) {
            bridge.onPushResData(key, location.href, res.join("$^$"));
        }
        bridge.onSaveResult(key);
        log("sn_webview reported " + location.href);
    }

    if (document.readyState == "complete") {
        setTimeout(report, 0);
    } else {
        window.addEventListener("load", function () {
            setTimeout(report, 0);
        });
    }
})();
