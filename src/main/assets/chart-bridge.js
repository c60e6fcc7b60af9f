// The TZB bridge that the app injects into the site's chart page (ui/chart/ChartWeb.kt). The page
// exposes its chart as window.tzChart; TZB answers the app's calls from it and keeps what the app
// reads: state, toasts, paper snapshot, frames and one-shot job results.
(function () {
  if (window.TZB) return;
  var theme = "%THEME%", jobs = {}, toasts = [];
  function chart() { return window.tzChart || null; }
  function call(name, args) { var c = chart(); return c && typeof c[name] === "function" ? c[name].apply(c, args || []) : null; }
  if (window.tzChart && window.tzChart.setTheme) window.tzChart.setTheme(theme);
  window.addEventListener("tz-toast", function (e) { toasts.push({ type: e.detail.type || "info", msg: String(e.detail.msg || "") }); });
  window.TZB = {
    state: function () {
      var c = chart(), s = c && c.state ? c.state() : {};
      var out = { t: "state", ready: !!c, signedIn: !!s.uid, sym: s.sym || "", tf: s.tf || "", last: s.last == null ? null : s.last,
        paper: !!s.paper, pos: s.pos || null, uid: s.uid || "", toasts: toasts };
      toasts = [];
      return out;
    },
    paper: function () { return call("paper") || { t: "paper", ready: false }; },
    frame: function (full) { return call("frame", [!!full]); },
    run: function (id, kind, arg) {
      Promise.resolve(call("job", [kind, arg])).then(function (v) { jobs[id] = JSON.stringify({ ok: v != null, v: v }); },
        function () { jobs[id] = JSON.stringify({ ok: false }); });
    },
    take: function (id) { var r = jobs[id] || null; delete jobs[id]; return r; },
    signIn: function (token) { call("signIn", [token]); },
    signOut: function () { call("signOut"); },
    setSymbol: function (id, ticker) { call("setSymbol", [id, ticker]); },
    setTf: function (tf) { call("setTf", [tf]); },
    search: function () { call("openSearch"); },
    indicators: function () { call("openIndicators"); },
    drawings: function () { call("openDrawings"); },
    alerts: function () { call("openAlerts"); },
    addDrawing: function (type, points) { call("addDrawing", [type, points]); },
    clearDrawings: function () { call("clearDrawings"); },
    page: function () { call("loadOlder"); },
    paperOn: function () { call("paperOn"); },
    paperOrder: function (side, qty) { call("order", [{ side: side, type: "market", qty: qty }]); },
    order: function (o) { call("order", [o]); },
    flatten: function () { call("flatten"); },
    close: function (sym) { call("close", [sym]); },
    cancel: function (id) { call("cancel", [id]); }
  };
})();
