// Stand-in for the Flutter engine's io.flutter.plugin.common.BinaryMessenger (the engine is a host
// program that no registry serves). No codec: handlers are kept by channel name, and a call "from
// Dart" is handed to the handler of its channel as it is.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers (or, with null, removes) the handler that answers calls on this channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Delivers a call as Dart would send it; the reply comes back through result. */
    void send(String channel, MethodCall call, MethodChannel.Result result);
}
