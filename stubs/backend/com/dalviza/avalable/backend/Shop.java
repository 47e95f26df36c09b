/*
 * Local backend replacement: coins, coin packs, stickers, unlimited messages, mutual friends, invites and purchases.
 */
package com.dalviza.avalable.backend;

public class Shop {

	Shop(final Backend backend) {
	}
}
