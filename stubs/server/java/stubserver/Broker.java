package stubserver;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The chat's MQTT broker (moquette) on 127.0.0.1. A client logs in with its user id as user name and
 * its access token as password, and may read only couplete/couple/<its user id>/#. The server
 * publishes chat messages and read marks there.
 */
class Broker {
    private final Store store;
    private final int port;
    private final Server server = new Server();
    private final ExecutorService publisher = Executors.newSingleThreadExecutor();

    Broker(Store store, int port) {
        this.store = store;
        this.port = port;
    }

    void start() throws IOException {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "false");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("netty.epoll", "false");
        IAuthenticator authenticator = new IAuthenticator() {
            @Override
            public boolean checkValid(String clientId, String username, byte[] password) {
                if (username == null || password == null) return false;
                synchronized (store) {
                    return username.equals(store.tokens.get(new String(password, StandardCharsets.UTF_8)));
                }
            }
        };
        IAuthorizatorPolicy policy = new IAuthorizatorPolicy() {
            @Override
            public boolean canWrite(Topic topic, String user, String client) {
                return !topic.toString().startsWith("couplete/");
            }

            @Override
            public boolean canRead(Topic topic, String user, String client) {
                return topic.toString().startsWith("couplete/couple/" + user + "/");
            }
        };
        server.startServer(new MemoryConfig(p), Collections.emptyList(), null, authenticator, policy);
    }

    void stop() {
        publisher.shutdownNow();
        server.stopServer();
    }

    /** Publishes at QoS 0, not retained, off the caller's thread. */
    void publish(final String topic, final String payload) {
        publisher.execute(new Runnable() {
            @Override
            public void run() {
                server.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.AT_MOST_ONCE)
                        .payload(Unpooled.copiedBuffer(payload.getBytes(StandardCharsets.UTF_8))).build(), "stubserver");
            }
        });
    }
}
