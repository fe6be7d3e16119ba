/*
 * Holds one stock's quote snapshot (ticker, price series, opening and current price, last update
 * time) as an InfoData item. makeItemView hands it to StockItemView for drawing, and the two
 * extras methods move the same fields through a Parcel in matching order.
 */
package com.larvalabs.slidescreen.info;

import android.content.Context;
import android.os.Parcel;

import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.item.StockItemView;

import java.util.Date;
import java.util.List;

public class StockInfo extends InfoData {

    public Date lastUpdate;
    public String ticker;
    public List<StockItemView.StockPriceData> priceData;
    public float todayOpen;
    public float currentPrice;

    public StockInfo() {
    }

    /**
     * Two snapshots count as the same when their lastUpdate times are equal, whatever the prices.
     * otherData must be a StockInfo or the cast fails, and lastUpdate must not be null.
     */
    public boolean identical(InfoData otherData) {
        StockInfo otherStockInfo = (StockInfo) otherData;
        return lastUpdate.equals(otherStockInfo.lastUpdate);
    }

    public StockInfo(String id, long priority, String intentID, Date lastUpdate, String ticker, List<StockItemView.StockPriceData> priceData, float todayOpen, float currentPrice) {
        super(id, priority, intentID);
        this.lastUpdate = lastUpdate;
        this.ticker = ticker;
        this.priceData = priceData;
        this.todayOpen = todayOpen;
        this.currentPrice = currentPrice;
    }

    public ItemView makeItemView(Context context) {
        return new StockItemView(context, this);
    }

    public void writeExtrasToParcel(Parcel parcel, int flags) {
        // The write order (time in epoch millis, ticker, typed list, open, current) must match
        // readExtrasFromParcel step for step, or later fields are read from the wrong bytes.
        parcel.writeLong(lastUpdate.getTime());
        parcel.writeString(ticker);
        parcel.writeTypedList(priceData);
        parcel.writeFloat(todayOpen);
        parcel.writeFloat(currentPrice);
    }

    public void readExtrasFromParcel(Parcel parcel) {
        lastUpdate = new Date(parcel.readLong());
        ticker = parcel.readString();
        priceData = parcel.createTypedArrayList(StockItemView.StockPriceData.CREATOR);
        todayOpen = parcel.readFloat();
        currentPrice = parcel.readFloat();
    }
}
