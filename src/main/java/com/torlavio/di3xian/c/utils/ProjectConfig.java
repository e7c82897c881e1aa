package com.torlavio.di3xian.c.utils;

/**
 * Screen figures read by the paged and sized views. LocationApplication sets them at start.
 */
public class ProjectConfig {

    public static int screenWidth;

    public static float screenDensity;
}
