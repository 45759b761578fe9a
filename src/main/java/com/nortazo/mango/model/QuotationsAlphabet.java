/*
 * Plain holder for one index letter, pairing an id with the name shown for it, with only getters
 * and setters and no checks.
 */
package com.nortazo.mango.model;

/**
 * A letter of the quotation index (collection "quotations_alphabet").
 */
public class QuotationsAlphabet {

    private String id;
    private String name;

    public QuotationsAlphabet() {
    }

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
}
