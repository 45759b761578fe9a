package com.nortazo.mango.utils;

import com.nortazo.mango.R;

import java.util.Random;

/**
 * Lottie animations (raw resources) played over the avatar on the account screen.
 */
public final class BubbleAnimationUtils {

    public static final int[] animationList = new int[]{R.raw.bubble_animation};

    private static final Random RANDOM = new Random();

    public static int random() {
        return animationList[RANDOM.nextInt(animationList.length)];
    }
}
