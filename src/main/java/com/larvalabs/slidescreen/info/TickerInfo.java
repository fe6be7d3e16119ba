/*
 * Pairs a stock symbol with its exchange and a display name.
 */
package com.larvalabs.slidescreen.info;

public class TickerInfo {

    public String ticker;
    public String displayTicker;
    public String name;

    public TickerInfo(String symbol, String exchange, String nameWithSpaces) {
        // Exchange and symbol are joined with no separator, so exchange "A" and symbol "B" give
        // "AB".
        this.ticker = exchange + symbol;
        this.displayTicker = symbol;
        this.name = nameWithSpaces;
    }

    public String toString() {
        return ticker + ", " + displayTicker + ", " + name;
    }
}
