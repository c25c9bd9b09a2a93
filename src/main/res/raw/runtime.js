// The plainest runtime bundle: every message given to the runtime is answered to the main side.
function postMessageToRuntime(message) {
  postMessageToMain(message);
}
