// The page side of the square's wallet bridge (DappWallet.kt): an EIP-1193 provider at
// window.ethereum. The app injects this script at document start with __TT_CHANNEL__ and
// __TT_PLATFORM__ filled in, then posts a message whose data is the channel token and whose first
// port is the channel. Requests go over that port as JSON {id, method, params}; replies come back
// as {id, result} where result is JSON text, or {id, error: {code, message}}; events as
// {event, data}. Only the top frame is given a port, so only it gets a provider.
(function () {
  "use strict";
  if (window.top !== window || window.ethereum) return;
  var CHANNEL = "__TT_CHANNEL__";
  var port = null;
  var nextId = 1;
  var pending = {};
  var queue = [];
  var listeners = {};

  function emit(event, data) {
    (listeners[event] || []).slice().forEach(function (fn) {
      try { fn(data); } catch (e) { setTimeout(function () { throw e; }); }
    });
  }

  function onMessage(e) {
    var msg;
    try { msg = JSON.parse(e.data); } catch (err) { return; }
    if (msg.event) {
      if (msg.event === "chainChanged") provider.chainId = msg.data;
      if (msg.event === "accountsChanged") provider.selectedAddress = (msg.data && msg.data[0]) || null;
      emit(msg.event, msg.data);
      return;
    }
    var p = pending[msg.id];
    if (!p) return;
    delete pending[msg.id];
    if (msg.error) {
      var error = new Error(msg.error.message);
      error.code = msg.error.code;
      p.reject(error);
      return;
    }
    var result;
    try { result = JSON.parse(msg.result); } catch (err) { p.reject(err); return; }
    if (p.method === "eth_chainId") provider.chainId = result;
    if (p.method === "eth_requestAccounts" || p.method === "eth_accounts") provider.selectedAddress = result[0] || null;
    p.resolve(result);
  }

  // The app's handshake: caught before any page script can see it. A new port replaces the old one.
  window.addEventListener("message", function (e) {
    if (e.data !== CHANNEL || !e.ports || !e.ports[0]) return;
    e.stopImmediatePropagation();
    if (port) port.close();
    port = e.ports[0];
    port.onmessage = onMessage;
    var waiting = queue;
    queue = [];
    waiting.forEach(function (text) { port.postMessage(text); });
    emit("connect", { chainId: provider.chainId });
  }, true);

  function request(args) {
    if (!args || typeof args.method !== "string") {
      return Promise.reject(Object.assign(new Error("Invalid request."), { code: -32600 }));
    }
    return new Promise(function (resolve, reject) {
      var id = String(nextId++);
      pending[id] = { resolve: resolve, reject: reject, method: args.method };
      var params = args.params === undefined ? [] : args.params;
      var text = JSON.stringify({ id: id, method: args.method, params: Array.isArray(params) ? params : [params] });
      if (port) port.postMessage(text); else queue.push(text);
    });
  }

  var provider = {
    isRalteno: true,
    platform: "__TT_PLATFORM__",
    chainId: null,
    selectedAddress: null,
    request: request,
    enable: function () { return request({ method: "eth_requestAccounts" }); },
    on: function (event, fn) {
      (listeners[event] = listeners[event] || []).push(fn);
      return provider;
    },
    removeListener: function (event, fn) {
      listeners[event] = (listeners[event] || []).filter(function (f) { return f !== fn; });
      return provider;
    },
  };
  window.ethereum = provider;
  window.dispatchEvent(new Event("ethereum#initialized"));
})();
