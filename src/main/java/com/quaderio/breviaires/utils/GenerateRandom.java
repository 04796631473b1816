package com.quaderio.breviaires.utils;

import java.util.Random;

/**
 * Random values for the pages: letter strings for HTML ids and CSS class names, and
 * non-negative ints for picking a random choice.
 */
public class GenerateRandom {

    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final Random random = new Random();

    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        }
        return builder.toString();
    }

    public static int randomInt() {
        return random.nextInt(Integer.MAX_VALUE);
    }
}
