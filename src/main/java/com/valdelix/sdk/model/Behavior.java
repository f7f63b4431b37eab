/*
 * Packages one chunk of collected behaviour for upload: app and device ids, the technical context,
 * motion data, and touch and input interactions, serialized by Gson under snake_case keys. The
 * constructor copies uids out of the App and Device it is given and folds touches and inputs into
 * one interaction JsonObject. markSample may then tag the record as a training sample with an
 * expected label. uid, created, updated and the predicted fields are not assigned here, so they
 * carry values only when filled from JSON.
 */
package com.valdelix.sdk.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.valdelix.sdk.BuildConfig;

import java.util.ArrayList;
import java.util.Date;

public final class Behavior extends ServerObject {

    public Behavior(App app, Device device, String userId, JsonObject tech,
                    String sessionId, int chunk,
                    MotionDataSet motion, ArrayList<InteractionDataSet> touches,
                    Object[] inputs) {
        // app and device must be non-null; only their uids are kept, so later changes to those
        // objects do not reach this record.
        this.appUid = app.getUid();
        this.context = tech;
        this.deviceUid = device.getUid();
        this.sessionId = sessionId;
        this.userId = userId;
        this.chunk = chunk;
        this.interaction = new JsonObject();

        Gson gson = new Gson();
        // Each key is added only for a non-null, non-empty source, so with no touches and no
        // inputs the interaction field serializes as an empty object.
        if (null != touches)
            if (touches.size() > 0) interaction.add("touches", gson.toJsonTree(touches));
        if (null != inputs)
            if (inputs.length > 0) interaction.add("inputs", gson.toJsonTree(inputs));
        this.motion = motion;
    }

    /**
     * Stores training as 1 or 0 so it serializes as a number; for example, markSample(true, 1)
     * gives training 1 and expected_result 1.
     */
    public void markSample(boolean isTraining, int label) {
        this.training = isTraining ? 1 : 0;
        this.expectedResult = label;
    }

    public String getUid() {
        return uid;
    }

    public Date getCreated() {
        return created;
    }

    public Date getUpdated() {
        return updated;
    }

    public JsonObject getInteraction() {
        return interaction;
    }

    public JsonObject getContext() {
        return context;
    }

    public String getDeviceUid() {
        return deviceUid;
    }

    public String getAppUid() {
        return appUid;
    }

    public int getSdk() {
        return sdk;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getChunk() {
        return chunk;
    }

    public Integer getTraining() {
        return training;
    }

    public Integer getPredictedResult() {
        return predictedResult;
    }

    public Float getPredictedScore() {
        return predictedScore;
    }

    public MotionDataSet getMotion() {
        return motion;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @SerializedName("uid")
    private String uid;
    @SerializedName("created")
    private Date created;

    @SerializedName("updated")
    private Date updated;
    @SerializedName("interaction")
    private JsonObject interaction;
    @SerializedName("context")
    private JsonObject context;
    @SerializedName("motion")
    private MotionDataSet motion;

    @SerializedName("device_uid")
    private String deviceUid;
    @SerializedName("app_uid")
    private String appUid;
    @SerializedName("sdk")
    private int sdk = BuildConfig.VERSION_CODE;
    @SerializedName("platform")
    private String platform = "android";
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("user_id")
    public String userId = "";
    @SerializedName("chunk")
    private int chunk;

    /**
     * Boxed types stay null until set, and Gson skips null fields by default, so these keys are
     * absent from unmarked records.
     */
    @SerializedName("training")
    private Integer training;
    @SerializedName("predicted_result")
    private Integer predictedResult;
    @SerializedName("predicted_score")
    private Float predictedScore;
    @SerializedName("expected_result")
    private Integer expectedResult;
}
