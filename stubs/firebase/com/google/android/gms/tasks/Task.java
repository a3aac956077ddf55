// Stand-in for Play services' Task: one already finished.
package com.google.android.gms.tasks;

public final class Task<T> {
  private final T result;

  public Task(T result) { this.result = result; }

  public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
    listener.onSuccess(result);
    return this;
  }
}
