/*
 * Plain data holder for one child entry: four public string fields.
 */
package com.garrera.sdk;

public class SGChild {
    public String Name;
    public String Sex;
    public String Face;
    public String Birthday;
}
