// Stand-in for the Tellalin ads SDK's callback types, through which adapters answer the host.
package com.tellalin.sdk.listeners;

public interface Callbacks {

    interface WithOnlyFailure<F> {
        void onFailure(F failure);
    }

    interface WithSuccessAndFailure<S, F> extends WithOnlyFailure<F> {
        void onSuccess(S success);
    }
}
