/*
 * Holds one gift entry: its IDs, date, shop item, description, links, buyer, priority and price,
 * all kept as strings. An image and a loading flag are the only fields with setters. Because it is
 * Serializable and no field is transient, serializing an instance writes every field, the image
 * included.
 */
package dk.pririnex.wishnote;

import android.graphics.Bitmap;

import java.io.Serializable;

public class sSingleGiftData implements Serializable {

    String giftID;
    String giftUserID;
    String giftDate;
    String giftShopItem;
    String giftDescription;
    String giftImageLink;
    String giftBoughtBy;
    /**
     * Priority and price stay as the text received; any numeric sorting or arithmetic must parse
     * them first.
     */
    String giftPrio;
    String giftUrlLink;
    String giftPrice;
    Bitmap giftImage;
    boolean loading;

    /**
     * Twelve arguments are assigned in order without checks, so swapping two adjacent string
     * arguments still compiles.
     */
    public sSingleGiftData(String giftID, String giftUserID, String giftDate, String giftShopItem, String giftDescription, String giftImageLink, String giftBoughtBy, String giftPrio, String giftUrlLink, String giftPrice, Bitmap giftImage, boolean loading) {
        this.giftID = giftID;
        this.giftUserID = giftUserID;
        this.giftDate = giftDate;
        this.giftShopItem = giftShopItem;
        this.giftDescription = giftDescription;
        this.giftImageLink = giftImageLink;
        this.giftBoughtBy = giftBoughtBy;
        this.giftPrio = giftPrio;
        this.giftUrlLink = giftUrlLink;
        this.giftPrice = giftPrice;
        this.giftImage = giftImage;
        this.loading = loading;
    }

    public String getGiftID() {
        return giftID;
    }

    public String getGiftUserID() {
        return giftUserID;
    }

    public String getGiftDate() {
        return giftDate;
    }

    public String getGiftShopItem() {
        return giftShopItem;
    }

    public String getGiftDescription() {
        return giftDescription;
    }

    public String getGiftImageLink() {
        return giftImageLink;
    }

    public String getGiftBoughtBy() {
        return giftBoughtBy;
    }

    public String getGiftPrio() {
        return giftPrio;
    }

    public String getGiftUrlLink() {
        return giftUrlLink;
    }

    public String getGiftPrice() {
        return giftPrice;
    }

    public Bitmap getGiftImage() {
        return giftImage;
    }

    /**
     * Replaces the picture without touching loading; setLoading changes that flag on its own.
     */
    public void setGiftImage(Bitmap pic) {
        giftImage = pic;
    }

    public boolean getLoading() {
        return loading;
    }

    public void setLoading(boolean bool) {
        loading = bool;
    }

}
