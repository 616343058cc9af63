/*
 * Holds an int ID and an equipment string for one pallet jack; the constructor sets both, and the
 * setters can replace either later.
 */
package com.velvonix.app.model;

public class PalletJack {


    public PalletJack(int ID, String equipment) {
        this.ID = ID;
        Equipment = equipment;
    }

    private int ID;
    private String Equipment;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getEquipment() {
        return Equipment;
    }

    public void setEquipment(String Equipment) {
        this.Equipment = Equipment;
    }


}
