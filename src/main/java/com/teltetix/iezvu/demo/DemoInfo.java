/*
 * Plain holder of the demo device's id, name and model. Every field starts as null until it is
 * set. DemoDeviceInfo reads these fields for its name, its parameters and its parcel.
 */
package com.teltetix.iezvu.demo;

/**
 * Who the demo device is: its id, name and model.
 */
public class DemoInfo {
    private String id;
    private String name;
    private String model;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
