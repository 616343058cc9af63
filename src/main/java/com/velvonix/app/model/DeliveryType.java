/*
 * Fixed once built: the constructor sets id, name and description, and only id and name can be
 * read back.
 */
package com.velvonix.app.model;

public class DeliveryType {

    public DeliveryType(int id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    private int id;
    private String name;
    private String description;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
