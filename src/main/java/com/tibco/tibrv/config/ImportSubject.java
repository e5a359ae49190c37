package com.tibco.tibrv.config;

/**
 * A subject imported by a local network interface, with its weight.
 */
public class ImportSubject {
    private String subject;
    private int weight;

    /**
     * Only code in this package creates instances, and nothing here changes the fields afterwards.
     */
    ImportSubject(String subject, int weight) {
        this.subject = subject;
        this.weight = weight;
    }

    public String getSubject() { return subject; }

    public int getWeight() { return weight; }
}
