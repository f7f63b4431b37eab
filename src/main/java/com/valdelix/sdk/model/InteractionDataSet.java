package com.valdelix.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * type and typeDetail hold int codes from InteractionType and InteractionTypeDetail.
 */
final public class InteractionDataSet implements Serializable {

    public InteractionDataSet(int type, int typeDetail, List<InteractionPattern> pattern, String view){
        this.type = type;
        this.typeDetail = typeDetail;
        this.pattern = pattern;
        this.viewId = view;
    }

    @SerializedName("type")
    private int type;

    // each view / window can hold different types of interactions
    @SerializedName("view")
    private String viewId;

    // has information about pattern alteration
    @SerializedName("type_detail")
    private int typeDetail;

    // contains the main pattern constructed in time series
    @SerializedName("pattern")
    private List<InteractionPattern> pattern;

    /**
     * Gets interaction type code, see InteractionType
     *
     * @return interaction type code
     */
    public int getType(){
        return type;
    }

    public List<InteractionPattern> getPattern(){
        return pattern;
    }

    /**
     * Codes are explicit, so reordering constants does not change the values sent. Changing a
     * number does.
     */
    public enum InteractionTypeDetail {
        none(0), // null state
        single(1), // any touch
        doubleTap(2),
        left(3), // ->
        right(4), // <-
        up(5), // \/
        down(6), // /\
        inWard(7), // >-<
        outWard(8), // <->
        clockwise(9), // c
        counterClockwise(10); // c inverted

        private int type;

        private InteractionTypeDetail(int i) {
            type = i;
        }

        public int getInteractionTypeDetail() {
            return this.type;
        }
    }

    /**
     * Stored as the int from getInteractionType(), not the enum, so these codes must stay stable.
     */
    public enum InteractionType {
        unknown(0), // null state
        tap(1), // any touch
        swipe(2),
        scroll(3),
        pinch(4), // dual finger zoom
        pan(5),
        rotate(6), // dual finger turn
        refresh(7),
        deviceRotate(8); // device rotation

        private int type;

        private InteractionType(int i) {
            type = i;
        }

        public int getInteractionType() {
            return this.type;
        }
    }
}
