package com.nortazo.mango.model.event;

/**
 * Posted by CategoryFilterDialog when the chosen category filter is applied.
 */
public class OnApplyCategoryFilterEvent {
}
