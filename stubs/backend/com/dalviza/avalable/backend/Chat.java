/*
 * Local backend replacement: notifications, chat, stickers, friends lists and user search, and the live messages sent through the PubNub replacement.
 */
package com.dalviza.avalable.backend;

public class Chat {

	Chat(final Backend backend) {
	}
}
