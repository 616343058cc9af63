/*
 * Mutable holder for one delivery: identifiers, store and drop data, pallet, return and count
 * fields kept as strings, a few flags, and the JSON it may have been built from. It has only the
 * default constructor and plain getters and setters with no validation, so callers fill it field
 * by field and read values back exactly as stored. Unset String and JSONObject fields stay null,
 * the ints stay 0 and the primitive booleans stay false.
 */
package com.velvonix.app.model;

import org.json.JSONObject;

public class Delivery {

    /**
     * Kept as a String even though sourceID and xDockLocationID are ints, so comparisons must use
     * equals, not ==.
     */
    private String id;
    private String pallet;
    private String store;
    private String SDSP;
    private String delType;
    private String name;
    private String chilledChep;
    private String returnChep;
    private String returnLoscam;
    /**
     * Stored as text, so arithmetic needs an explicit parse, and a blank or non-numeric value must
     * be handled by the caller.
     */
    private String noPallets;
    private String noTotes;
    private String whyNoreturn;
    private String storeNo;
    private String drop;
    /**
     * Primitive, so it defaults to false; it is read with isDelivery() and written with
     * setDelivery().
     */
    private boolean isDelivery;
    /**
     * Holds the very object the setter received, without copying, so later changes to that
     * JSONObject show through here.
     */
    private JSONObject deliveryJson;
    /**
     * Boxed Boolean starting at false; setIsactyvity accepts null, after which getIsactyvity
     * returns null and unboxing that result throws NullPointerException.
     */
    private Boolean isactyvity = false;
    private String svs6;
    private String svs12;
    private String cont;
    /**
     * False until setXDock(true) is called; no other field changes along with it.
     */
    private boolean isXDock;
    /**
     * Both IDs default to 0 when unset, so 0 cannot be told apart from a missing value here.
     */
    private int sourceID;
    private int xDockLocationID;

    public String getCont() {
        return cont;
    }

    public int getxDockLocationID() {
        return xDockLocationID;
    }

    public void setxDockLocationID(int xDockLocationID) {
        this.xDockLocationID = xDockLocationID;
    }

    public int getSourceID() {
        return sourceID;
    }

    public void setSourceID(int sourceID) {
        this.sourceID = sourceID;
    }

    public boolean isXDock() {
        return isXDock;
    }

    public void setXDock(boolean XDock) {
        isXDock = XDock;
    }

    public void setCont(String cont) {
        this.cont = cont;
    }

    public String getSvs6() {
        return svs6;
    }

    public void setSvs6(String svs6) {
        this.svs6 = svs6;
    }

    public String getSvs12() {
        return svs12;
    }

    public void setSvs12(String svs12) {
        this.svs12 = svs12;
    }

    public Boolean getIsactyvity() {
        return isactyvity;
    }

    public void setIsactyvity(Boolean isactyvity) {
        this.isactyvity = isactyvity;
    }

    public JSONObject getDeliveryJson() {
        return deliveryJson;
    }

    public void setDeliveryJson(JSONObject deliveryJson) {
        this.deliveryJson = deliveryJson;
    }

    public String getDrop() {
        return drop;
    }

    public void setDrop(String drop) {
        this.drop = drop;
    }

    public String getStoreNo() {
        return storeNo;
    }

    public void setStoreNo(String storeNo) {
        this.storeNo = storeNo;
    }

    public String getReturnChep() {
        return returnChep;
    }

    public void setReturnChep(String returnChep) {
        this.returnChep = returnChep;
    }

    public String getReturnLoscam() {
        return returnLoscam;
    }

    public void setReturnLoscam(String returnLoscam) {
        this.returnLoscam = returnLoscam;
    }

    public String getNoPallets() {
        return noPallets;
    }

    public void setNoPallets(String noPallets) {
        this.noPallets = noPallets;
    }

    public String getNoTotes() {
        return noTotes;
    }

    public void setNoTotes(String noTotes) {
        this.noTotes = noTotes;
    }

    public String getWhyNoreturn() {
        return whyNoreturn;
    }

    public void setWhyNoreturn(String whyNoreturn) {
        this.whyNoreturn = whyNoreturn;
    }


    public boolean isDelivery() {
        return isDelivery;
    }

    public void setDelivery(boolean delivery) {
        isDelivery = delivery;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public String getPallet() {
        return pallet;
    }

    public void setPallet(String pallet) {
        this.pallet = pallet;
    }

    public String getSDSP() {
        return SDSP;
    }

    public void setSDSP(String SDSP) {
        this.SDSP = SDSP;
    }

    public String getDelType() {
        return delType;
    }

    public void setDelType(String delType) {
        this.delType = delType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getChilledChep() {
        return chilledChep;
    }

    public void setChilledChep(String chilledChep) {
        this.chilledChep = chilledChep;
    }
}
