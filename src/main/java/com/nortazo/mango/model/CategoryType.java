package com.nortazo.mango.model;

/**
 * Kind of quotation category: a subject or a topic. Stored by name() in the "type" field.
 */
public enum CategoryType {
    subject,
    topic
}
