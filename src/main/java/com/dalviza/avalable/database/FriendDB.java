/*
 * Declares an empty class with no fields or methods.
 */
package com.dalviza.avalable.database;

public class FriendDB {
}
