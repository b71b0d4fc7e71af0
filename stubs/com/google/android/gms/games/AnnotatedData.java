package com.google.android.gms.games;

/**
 * Stand-in for Play Games' AnnotatedData: the data a load answers with, null when there is none.
 */
public class AnnotatedData<T> {

    private final T data;

    public AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
