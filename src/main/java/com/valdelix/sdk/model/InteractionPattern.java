/*
 * Records a gesture as six parallel lists that add appends to together, so index i of each list
 * belongs to one sample, and size reports the sample count from x. toArray returns the six lists
 * as arrays in the order x, y, t, fa, fp, m, which differs from the field order.
 */
package com.valdelix.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

final public class InteractionPattern implements Serializable {
    @SerializedName("t")
    private List<Long> t;//time series

    @SerializedName("fa")
    private List<Float> fa;//time series

    @SerializedName("fp")
    private List<Float> fp;//time series

    @SerializedName("x")
    private List<Float> x;//time series

    @SerializedName("y")
    private List<Float> y;//time series

    /**
     * ArrayList.add stores each float[] reference as passed, so reusing one array for several
     * samples changes all of them.
     */
    @SerializedName("m")
    private List<float[]> m;//time series

    public InteractionPattern() {
        this.t = new ArrayList<>();
        this.fa = new ArrayList<>();
        this.fp = new ArrayList<>();
        this.x = new ArrayList<>();
        this.y = new ArrayList<>();
        this.m = new ArrayList<>();
    }

    public List<Float> getX(){
        return x;
    }

    public List<Float> getY(){
        return y;
    }

    public List<Long> getT(){
        return t;
    }

    public List<Float> getFA(){
        return fa;
    }

    public List<Float> getFP(){
        return fp;
    }

    public List<float[]> getM(){
        return m;
    }

    public int size(){ return x.size();}

    public void add(long t, float x, float y, float fa, float fp, float[] m) {
        this.t.add(t);
        this.fa.add(fa);
        this.fp.add(fp);
        this.x.add(x);
        this.y.add(y);
        this.m.add(m);
    }

    /**
     * Each entry comes from List.toArray, so numbers come back boxed and the m entry holds the
     * float arrays themselves.
     */
    public Object[] toArray() {
        return new Object[]{
                this.x.toArray(),
                this.y.toArray(),
                this.t.toArray(),
                this.fa.toArray(),
                this.fp.toArray(),
                this.m.toArray()
        };
    }
}
