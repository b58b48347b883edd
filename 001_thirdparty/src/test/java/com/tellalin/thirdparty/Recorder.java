/*
 * Collects every success and failure answer in one list in arrival order, so a test compares the
 * whole sequence with a single assertEquals.
 */
package com.tellalin.thirdparty;

import com.tellalin.sdk.listeners.Callbacks;

import java.util.ArrayList;
import java.util.List;

/** Test helper: a host callback that records each answer as "onSuccess X" or "onFailure Y". */
public class Recorder<S> implements Callbacks.WithSuccessAndFailure<S, String> {

    public final List<String> results = new ArrayList<>();

    @Override
    public void onSuccess(S success) {
        results.add("onSuccess " + success);
    }

    @Override
    public void onFailure(String failure) {
        results.add("onFailure " + failure);
    }
}
