/*
 * Lazily builds one XMPP connection that every caller shares, and hands it out from a synchronized
 * getter so that concurrent first calls dial only once. The connection is set to send no presence
 * of its own and not to reconnect. An interceptor adjusts offline-message requests on their way
 * out. closeConnection disconnects and clears the static field, so the next getConnection dials
 * afresh.
 */
package com.cydetra.v5game.utils;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.OfflineMessageRequest;

/** One shared XMPP connection to the chat service chat.example; the host it dials is the JVM setting xmpp.host. */
public class XmppTool {

	private static XMPPConnection con = null;

	/** The shared connection, connected and not logged in at first (callers log in and send presence), or null. */
	public static synchronized XMPPConnection getConnection() {
		// A failed connect leaves con null, so every later call tries a new connection until one
		// succeeds.
		if (con == null) {
			ConnectionConfiguration config = new ConnectionConfiguration(System.getProperty("xmpp.host", "chat.example"), 5222, "chat.example");
			config.setSendPresence(false);
			config.setReconnectionAllowed(false);
			final XMPPConnection connection = new XMPPConnection(config);
			// ejabberd delivers fetched offline messages only to an available session and refuses a purge of type get.
			connection.addPacketInterceptor(new PacketInterceptor() {
				public void interceptPacket(Packet packet) {
					// The cast holds because the filter below passes only OfflineMessageRequest
					// packets to this interceptor.
					OfflineMessageRequest request = (OfflineMessageRequest) packet;
					if (request.isFetch())
						connection.sendPacket(new Presence(Presence.Type.available));
					if (request.isPurge())
						request.setType(IQ.Type.SET);
				}
			}, new PacketTypeFilter(OfflineMessageRequest.class));
			try {
				connection.connect();
				con = connection;
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}
		return con;
	}

	public static synchronized void closeConnection() {
		if (con != null) {
			con.disconnect();
			con = null;
		}
	}
}
