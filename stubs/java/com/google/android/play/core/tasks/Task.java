package com.google.android.play.core.tasks;

/** Stand-in for a Play Core task that has already completed with its result. */
public class Task<ResultT> {
    private final ResultT result;

    public Task(ResultT result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public ResultT getResult() {
        return result;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        listener.onComplete(this);
        return this;
    }

    public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
