/*
 * Produces a repeatable sequence of colours by stepping the hue by a fixed amount and drawing
 * saturation and value from a seed chain. nextColor advances the hue, then calls nextValue and
 * then nextSaturation. Each of these consumes the current seed and replaces it, so the order of
 * the two calls decides which number each gets. reset restores the starting seed and colour so the
 * same sequence repeats, and setColor moves the hue start to an existing colour.
 */
package com.fennevel.ssgen.commonobjc.utils;

import android.graphics.Color;

import java.util.Random;

public class ColorGenerator {
    private int seed;
    private float hue;
    private float valueMin;
    private float saturationRange;
    private float saturationMin;
    private float saturation;
    private float value;
    private float valueRange;
    private Random random;
    public ColorGenerator() {
        reset();
        setSaturationMin(0.25f);
        setSaturationRange(0.5f);
        setValueMin(0.5f);
        setValueRange(0.5f);
    }

    public void reset() {
        setSeed(222);
        random = new Random(getSeed());
        hue = -0.04f;
        saturation = 0.8f;
        value = 0.8f;
    }

    // Each call reseeds from the previous result, so the sequence is deterministic.
    public float nextSaturation() {
        random = new Random(getSeed());
        seed = Math.abs(random.nextInt());
        // The seed modulo 1000000 gives a fraction in [0, 1), which is scaled into the range. With
        // the constructor's defaults, saturation lies in [0.25, 0.75).
        return (seed % 1000000) / 1000000.0f * getSaturationRange() + getSaturationMin();
    }

    public float nextValue() {
        random = new Random(getSeed());
        seed = Math.abs(random.nextInt());
        // With the constructor's defaults, value lies in [0.5, 1.0).
        return (seed % 1000000) / 1000000.0f * getValueRange() + getValueMin();
    }

    public int nextColor() {
        // Starting from reset's -0.04, hues run 0.13, 0.30, 0.47 and so on, and the seventh step,
        // 1.15, wraps to 0.15.
        hue += 0.17;
        hue %= 1.0f;
        value = nextValue();
        saturation = nextSaturation();
        return toColor();
    }

    public int toColor() {
        return Color.HSVToColor(255, new float[]{hue * 360, saturation, value});
    }

    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Hue is kept as a fraction of a full turn, so degrees are divided by 360 here and
        // multiplied back in toColor.
        hue = hsv[0] / 360.0f;
        saturation = hsv[1];
        value = hsv[2];

    }

    public float getSaturationRange() {
        return saturationRange;
    }

    public void setSaturationRange(float saturationRange) {
        this.saturationRange = saturationRange;
    }

    public int getSeed() {
        return seed;
    }

    public void setSeed(int seed) {
        this.seed = seed;
    }


    public float getSaturationMin() {
        return saturationMin;
    }

    public void setSaturationMin(float saturationMin) {
        this.saturationMin = saturationMin;
    }


    public float getValueMin() {
        return valueMin;
    }

    public void setValueMin(float valueMin) {
        this.valueMin = valueMin;
    }


    public float getValueRange() {
        return valueRange;
    }

    public void setValueRange(float valueRange) {
        this.valueRange = valueRange;
    }
}
