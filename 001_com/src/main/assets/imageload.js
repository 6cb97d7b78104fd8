// Injected when the page's title arrives: reports each image of the page to the SDK's bridge as a
// resource "src,img,loadTime,width x height" once it has loaded.
(function () {
    var bridge = window.snJsBridge;
    if (!bridge) {
        return;
    }
    var key = window._snWebviewKey;
    var start = Date.now();
    var images = document.getElementsByTagName("img");
    for (var i = 0; i < images.length; i++) {
        (function (img) {
            function done() {
                bridge.onPushResData(key, location.href,
                    [img.src, "img", Date.now() - start, img.naturalWidth + "x" + img.naturalHeight].join(","));
            }
            if (img.complete) {
                done();
            } else {
                img.addEventListener("load", done);
            }
        })(images[i]);
    }
})();
