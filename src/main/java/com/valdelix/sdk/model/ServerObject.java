package com.valdelix.sdk.model;

import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ServerObject implements Serializable {


    public ServerObject() {

    }


    // ---------------------------------------------------------------------------------------------
    // Andoid JSON Stuff

    public String toJsonString() {
        String jsonString = null;
        try {
            Gson gson = new Gson();
            // Gson uses the runtime class, so subclass fields are serialized too. On failure only
            // a log line is written and null is returned.
            jsonString = gson.toJson(this);
        } catch (Exception e) {
            Log.e("SERVER", "Error while parsing json object");
        }

        return jsonString;
    }

    // ---------------------------------------------------------------------------------------------
    // Deep copy of a Java object through serialization to a byte array

    public static Object copy(Object orig) {
        // Returns null when writing or reading fails. Everything reachable from orig must be
        // Serializable, otherwise a NotSerializableException, which is an IOException, gives null.
        Object obj = null;
        try {

            // Write the object out to a byte array
            FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(fbos);
            out.writeObject(orig);
            out.flush();
            out.close();

            // Make an input stream from the byte array and read
            // a copy of the object back in.
            ObjectInputStream in = new ObjectInputStream(fbos.getInputStream());

            obj = in.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }
        return obj;
    }
}
