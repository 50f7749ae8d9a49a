// Prints the code of each key pressed in the image "keys" to the Log; Escape ends it.
newImage("keys", "8-bit black", 256, 256, 1);
k = call("keyDown.get");
while (k != "27") {
    if (k != "0") print(k);
    wait(10);
    k = call("keyDown.get");
}
k = call("keyDown.flush");
k = call("keyDown.restore", "0");
