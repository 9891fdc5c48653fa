// Sends the page's commands to the app through the interOp bridge.
document.getElementById("camera").addEventListener("click", () => {
    window.interOp.onReceiveUiMessage(JSON.stringify({ command: "openCamera" }));
});
