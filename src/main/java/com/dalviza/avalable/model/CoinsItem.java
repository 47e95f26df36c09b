/*
 * Holder filled through setters. productId, price and description have getters, while coins and
 * reNew are only written. Nothing links price to coins; each one is set on its own.
 */
package com.dalviza.avalable.model;

/**
 * Coin product of the shop. price is the text shown for it.
 */
public class CoinsItem {

    private String productId;
    private int coins;
    private String price;
    private String description;
    private boolean reNew;


    public String getProductId() { return productId; }

    public void setProductId(String productId) { this.productId = productId; }

    public void setCoins(int coins) { this.coins = coins; }

    public String getPrice() { return price; }

    public void setPrice(String price) { this.price = price; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public void setReNew(boolean reNew) { this.reNew = reNew; }
}
