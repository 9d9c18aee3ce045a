/*
 * WebSocket client that connects to the given URI using the RFC 6455 protocol draft. Each of its
 * four lifecycle callbacks only writes a fixed error-level log line and drops the message text,
 * close code, reason and exception it receives.
 */
package evsaVan.wxzhibo.scoket;

import android.util.Log;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

public class JWebSocketClient extends WebSocketClient {
    public JWebSocketClient(URI serverUri) {
        super(serverUri, new Draft_6455());
    }
    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.e("JWebSocketClient", "onOpen()");
    }
    @Override
    public void onMessage(String message) {
        Log.e("JWebSocketClient", "onMessage()");
    }
    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.e("JWebSocketClient", "onClose()");
    }
    @Override
    public void onError(Exception ex) {
        Log.e("JWebSocketClient", "onError()");
    }
}
