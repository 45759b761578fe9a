/*
 * Layout constants: ScreenHeight lists screen heights in pixels, each read through getValue, and
 * BookDetailScreenWeight carries three layout weights for the book detail screen's info, tab view
 * and action sections.
 */
package com.nortazo.mango.utils;

public final class UIConst {
    public enum ScreenHeight {
        H1280(1280),
        H1920(1920),
        H2400(2400),
        H2560(2560),
        H2856(2856);

        private int value;

        private ScreenHeight(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class BookDetailScreenWeight {
        private float layoutInfoWeight;
        private float layoutTabviewWeight;
        private float layoutActionWeight;

        /**
         * Private, so from is the only way to build one; the fields have no setters, so a built
         * instance does not change.
         */
        private BookDetailScreenWeight(float layoutInfoWeight, float layoutTabviewWeight, float layoutActionWeight) {
            this.layoutInfoWeight = layoutInfoWeight;
            this.layoutTabviewWeight = layoutTabviewWeight;
            this.layoutActionWeight = layoutActionWeight;
        }

        public float getLayoutInfoWeight() {
            return layoutInfoWeight;
        }

        public float getLayoutTabviewWeight() {
            return layoutTabviewWeight;
        }

        public float getLayoutActionWeight() {
            return layoutActionWeight;
        }

        public static BookDetailScreenWeight from(float layoutInfoWeight, float layoutTabviewWeight, float layoutActionWeight) {
            return new BookDetailScreenWeight(layoutInfoWeight, layoutTabviewWeight, layoutActionWeight);
        }
    }
}
